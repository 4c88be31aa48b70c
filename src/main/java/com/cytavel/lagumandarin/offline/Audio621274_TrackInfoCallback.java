package com.cytavel.lagumandarin.offline;

/**
 * Sets the Audio621274 screen's info fields for one item after a tag read and opens dialog 2.
 * Title and description come from the item, and artist, album and year from the tags when present.
 * Unlike the fallback, it calls clearTrackInfoState after filling the fields and calling
 * updateTrackInfoDialog.
 */
final class Audio621274_TrackInfoCallback implements TrackInfoListener {

	final Audio621274 activity;
	final AudioItem  item;

	Audio621274_TrackInfoCallback(Audio621274 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the track info.
		activity.removeDialog(3);
		// Hides the refresh indicator before the result is shown.
		activity.hideRefreshProgress();
		activity.trackInfoTitle = item.title;
		// Fields are blanked when trackInfo is null so the dialog does not show values left from
		// an earlier item.
		if(trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path, whatever the tags hold.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDialog();
		activity.showingTrackInfo = true;
		// Called after updateTrackInfoDialog here, whereas Audio621274_TrackInfoFallback calls it before filling
		// the fields.
		activity.clearTrackInfoState();
		activity.showDialog(2);
	}
}
