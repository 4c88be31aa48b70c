package com.cytavel.lagumandarin.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 on the Audio621274 screen and shows a long toast that the track info could not
 * be fetched.
 */
final class Audio621274_TrackInfoErrorTask implements Runnable {

	final Audio621274 activity;

	Audio621274_TrackInfoErrorTask(Audio621274 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
