package com.cytavel.lagumandarin.offline;

final class Audio621274_TrackInfoCallback implements TrackInfoListener {

	final Audio621274 this$0;
	final AudioItem  item;

	Audio621274_TrackInfoCallback(Audio621274 this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the track info.
		this$0.removeDialog(3);
		this$0.hideRefreshProgress();
		this$0.trackInfoTitle = item.title;
		// Fields are blanked when trackInfo is null so the dialog does not show values left from
		// an earlier item.
		if(trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoDialog();
		this$0.showingTrackInfo = true;
		// Called after updateTrackInfoDialog here, whereas Audio621274_TrackInfoFallback calls it before filling
		// the fields.
		this$0.clearTrackInfoState();
		this$0.showDialog(2);
	}
}
