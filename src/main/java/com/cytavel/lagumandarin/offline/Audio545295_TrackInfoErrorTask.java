package com.cytavel.lagumandarin.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 on the Audio545295 screen and shows a long toast saying the track info could not
 * be fetched.
 */
final class Audio545295_TrackInfoErrorTask implements Runnable
{
	final Audio545295 outer;
	
	Audio545295_TrackInfoErrorTask(Audio545295 _outer)
	{
		outer = _outer;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Toast needs a Looper thread, so run this on the UI thread.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
