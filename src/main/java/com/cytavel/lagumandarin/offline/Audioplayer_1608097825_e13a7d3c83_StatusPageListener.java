/*
 * Ties RemoteInfoTask's download callbacks for one item to the screen. A result is passed to
 * onDownloadResult together with the item, while only some errors leave their message for
 * lastFailedAddress.
 */
package com.cytavel.lagumandarin.offline;

/**
 * Ties each download's callbacks to the item it was started for.
 */
final class Audioplayer_1608097825_e13a7d3c83_StatusPageListener implements RemoteInfoTask.DownloadListener {
	final Audioplayer_1608097825_e13a7d3c83 activity;
	private final AudioItem item;
	
	Audioplayer_1608097825_e13a7d3c83_StatusPageListener(Audioplayer_1608097825_e13a7d3c83 record, AudioItem audioItem) {
		activity = record;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		// There is no null check here: onDownloadResult runs for every result passed in.
		activity.onDownloadResult(item, result);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep their message in downloadMessage; all other codes are dropped.
		if (code == -3 || code == -1) {
			activity.downloadMessage = message;
		}
	}
}
