/*
 * Runs when track info can't be read. It closes progress dialog 3 and shows a long toast, and
 * leaves the info fields and dialog 2 as they were.
 */
package com.cytavel.lagumandarin.offline;

import android.widget.Toast;

final class Audioplayer_1608097825_e13a7d3c83_TrackInfoErrorTask implements Runnable {
	final Audioplayer_1608097825_e13a7d3c83 activity;
	
	Audioplayer_1608097825_e13a7d3c83_TrackInfoErrorTask(Audioplayer_1608097825_e13a7d3c83 record) {
		activity = record;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
