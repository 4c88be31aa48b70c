package com.cytavel.lagumandarin.offline;

/**
 * Opens dialog 2 on the Audio621274 screen with only the item's title and description. It calls
 * clearTrackInfoState before the fields are set, then updateTrackInfoDialog, and only then marks
 * the info as showing.
 */
final class Audio621274_TrackInfoFallback implements Runnable {

	final Audio621274	activity;
	final AudioItem  item;

	Audio621274_TrackInfoFallback(Audio621274 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows the info dialog with only the item's title and description. Artist, album, year
		// and shoutcast are left empty.
		activity.removeDialog(3);
		activity.hideRefreshProgress();
		// Runs before the fields are filled, so whatever it resets does not undo the values set
		// below.
		activity.clearTrackInfoState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
