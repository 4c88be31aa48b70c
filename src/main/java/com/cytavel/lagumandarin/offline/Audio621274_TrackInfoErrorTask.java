package com.cytavel.lagumandarin.offline;

import android.widget.Toast;

final class Audio621274_TrackInfoErrorTask implements Runnable {

	final Audio621274 this$0;

	Audio621274_TrackInfoErrorTask(Audio621274 this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
