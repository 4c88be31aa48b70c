/*
 * Runnable that shows an item's track info with only its title and description, leaving the other
 * fields blank, after removing dialog 3 and stopping the spinner. Unlike TrackInfoCallback, it
 * refreshes the dialog before setting the fields.
 */
package com.cytavel.lagumandarin.offline;

final class TrackInfoFallbackTask implements Runnable {
	final Audio545284 owner;
	final AudioItem item;

	TrackInfoFallbackTask(Audio545284 activity, AudioItem item_Arg) {
		owner = activity;
		item = item_Arg;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshSpinner();
		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
