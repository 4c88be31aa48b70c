/*
 * Passes a status page result for one item to the screen, and keeps some error messages on the
 * screen as downloadError.
 */
package com.cytavel.lagumandarin.offline;

/**
 * The listener to handle the download events of a track
 */
final class Audioplayer_1582784054_8c29399aa6_StatusPageListener implements RemoteInfoTask.DownloadListener {

	final Audioplayer_1582784054_8c29399aa6 owner;
	final AudioItem item;
	
    Audioplayer_1582784054_8c29399aa6_StatusPageListener(Audioplayer_1582784054_8c29399aa6 audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    /**
     * Every result is passed on together with the track it belongs to.
     */
    @Override
    public final void onResult(DownloadResult status) {
		// The item fixed at construction is shown, not whatever the screen holds as current.
		owner.showTrackInfo(item, status);
	}

    @Override
	public final void onError(String message, int status) {
		// Only codes -3 and -1 store the message; other codes leave an earlier downloadError in
		// place.
		if (status == -3 || status == -1) {
			owner.downloadError = message;
        }
	}
    
}
