/*
 * Fills the activity's track info fields for one item. Artist, album and year come from the
 * result, or are empty strings when it is null. It then removes dialog 3, stops the spinner,
 * refreshes the views and shows dialog 2.
 */
package com.cytavel.lagumandarin.offline;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio545284 owner;
	final AudioItem item;

	TrackInfoCallback(Audio545284 activity, AudioItem item_Arg) {
		owner = activity;
		item = item_Arg;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		owner.stopRefreshSpinner();
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);
	}
}
