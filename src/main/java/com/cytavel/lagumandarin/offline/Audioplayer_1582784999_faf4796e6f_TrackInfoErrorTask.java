/*
 * Runs when reading the current track's information fails. It closes the owner's progress dialog
 * and shows a long toast, leaving the owner's info fields as they were.
 */
package com.cytavel.lagumandarin.offline;

import android.widget.Toast;

/**
 * Task to handle the errors of the operation to get the information of the
 * current track.
 */
final class Audioplayer_1582784999_faf4796e6f_TrackInfoErrorTask implements Runnable
{
	/**
	 * The activity whose dialog is closed; it is also the toast's context.
	 */
	final Audioplayer_1582784999_faf4796e6f owner;


	/**
	 * Creates the task.
	 *
	 * @param activity
	 * 						Activity to be updated.
	 */
	Audioplayer_1582784999_faf4796e6f_TrackInfoErrorTask(Audioplayer_1582784999_faf4796e6f activity)
	{
		owner = activity;
	}


	@Override
	public final void run()
	{
		// Dialog 3 shows the progress.
		owner.removeDialog(3);
		// Only the progress dialog is closed. The information dialog is not shown, and infoReady
		// is left as it was.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
