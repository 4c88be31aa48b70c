/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.cytavel.lagumandarin.offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio545284 owner;

	TrackInfoErrorTask(Audio545284 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
