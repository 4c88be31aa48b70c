/*
 * Turns the tags read for one track into the owner's info dialog. It closes the progress dialog
 * and ends the owner's pending request, then copies the tag fields and the item's own fields into
 * the owner's info fields, and finally opens dialog 2. The owner supplies every dialog and field
 * used here; this callback keeps only the owner and the item it was made for.
 */
package com.cytavel.lagumandarin.offline;

/**
 * Callback for the operation to get the information of the current track.
 */
final class Audioplayer_1582784999_faf4796e6f_TrackInfoCallback implements TrackInfoListener
{
	final Audioplayer_1582784999_faf4796e6f owner;
	/**
	 * The track the request was started for, so a late answer still fills in this track's title
	 * and description.
	 */
	final AudioItem item;


	/**
	 * Creates the callback.
	 *
	 * @param player
	 * 						Activity to be notified.
	 * @param item
	 * 						Track whose information is requested.
	 */
	Audioplayer_1582784999_faf4796e6f_TrackInfoCallback(Audioplayer_1582784999_faf4796e6f player, AudioItem item)
	{
		owner = player;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 shows the progress, dialog 2 the track information.
		owner.removeDialog(3);
		// The request is ended before any field changes, so the owner no longer counts it as
		// pending while the dialog is rebuilt.
		owner.cancelTrackInfoRequest();
		owner.infoTitle = item.title;
		// A null result still shows the dialog, with artist, album and genre blank. The title and
		// description always come from the track item.
		if (trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		// Tags give no comment here, so a comment left from an earlier track is always cleared.
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfo();
		// The fields are filled and updated before infoReady is set and dialog 2 is shown, so the
		// dialog never opens with stale values.
		owner.infoReady = true;
		owner.resetTrackInfoDialog();
		owner.showDialog(2);
	}

}
