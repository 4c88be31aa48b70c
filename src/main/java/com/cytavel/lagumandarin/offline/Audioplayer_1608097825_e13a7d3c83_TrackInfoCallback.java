/*
 * Fills the screen's info fields from the tags read for one item and opens its info dialog. A null
 * tags result gives blank artist, album and genre. Title and file name always come from the item.
 */
package com.cytavel.lagumandarin.offline;

final class Audioplayer_1608097825_e13a7d3c83_TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1608097825_e13a7d3c83 activity;
	private final AudioItem item;
	
	Audioplayer_1608097825_e13a7d3c83_TrackInfoCallback(Audioplayer_1608097825_e13a7d3c83 record, AudioItem audioItem) {
		activity = record;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideProgress();
		activity.infoTitle = item.title;
		
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		
		activity.infoComment = "";
		activity.infoFileName = item.fileName;
		// Drops the old dialog 2, so showDialog builds a new one from the fields just set.
		activity.saveTrackInfo();
		activity.trackInfoLoaded = true;
		activity.updateInfoViews();
		activity.showDialog(2);
	}
}
