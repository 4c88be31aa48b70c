/*
 * Download listener for one activity and audio item. A result opens the track info dialog for that
 * item, and an error with code -3 or -1 stores the message as the activity's lastFailedUrl.
 */
package com.cytavel.lagumandarin.offline;

final class ItemProgressListener implements RemoteInfoTask.DownloadListener {
	final Audio545284 owner;
	final AudioItem item;

	ItemProgressListener(Audio545284 activity, AudioItem item_Arg) {
		owner = activity;
		item = item_Arg;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			owner.lastFailedUrl = message;
	}
}
