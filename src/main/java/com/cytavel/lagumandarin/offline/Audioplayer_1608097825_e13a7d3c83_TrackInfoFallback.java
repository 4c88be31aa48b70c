/*
 * Shows the info dialog for an item with only its title and file name and every tag field blank.
 * It uses the same steps and order as the tags callback, so the dialog is rebuilt in the same way.
 */
package com.cytavel.lagumandarin.offline;

final class Audioplayer_1608097825_e13a7d3c83_TrackInfoFallback implements Runnable {
	final Audioplayer_1608097825_e13a7d3c83 activity;
	private final AudioItem item;
	
	Audioplayer_1608097825_e13a7d3c83_TrackInfoFallback(Audioplayer_1608097825_e13a7d3c83 record, AudioItem audioItem) {
		activity = record;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideProgress();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoFileName = item.fileName;
		activity.saveTrackInfo();
		activity.trackInfoLoaded = true;
		activity.updateInfoViews();
		activity.showDialog(2);
	}
}
