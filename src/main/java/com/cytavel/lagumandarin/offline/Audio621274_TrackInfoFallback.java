package com.cytavel.lagumandarin.offline;

final class Audio621274_TrackInfoFallback implements Runnable {

	final Audio621274	this$0;
	final AudioItem  item;

	Audio621274_TrackInfoFallback(Audio621274 this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows the info dialog with only the item's title and description. Artist, album, year
		// and shoutcast are left empty.
		this$0.removeDialog(3);
		this$0.hideRefreshProgress();
		this$0.clearTrackInfoState();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
