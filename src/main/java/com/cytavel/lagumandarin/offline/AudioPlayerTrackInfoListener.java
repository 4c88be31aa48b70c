/*
 * Fills the player's track fields when a TrackInfo arrives, then reopens dialog 2 to show them;
 * the title and file name always come from the AudioItem, and a null info blanks artist, album and
 * details.
 */
package com.cytavel.lagumandarin.offline;

final class AudioPlayerTrackInfoListener
	implements TrackInfoListener
{
	final AudioPlayer player;
	final AudioItem item;

	AudioPlayerTrackInfoListener(AudioPlayer player, AudioItem item) {
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		player.removeDialog(3);
		player.endTrackInfoRequest();
		player.trackTitle = item.title;
		if (info != null) {
			player.trackArtist = info.artist;
			player.trackAlbum = info.album;
			player.trackDetails = info.genre;
		} else {
			player.trackArtist = player.trackAlbum = player.trackDetails = "";
		}
		player.trackNotes = "";
		player.trackFileName = item.fileName;
		// Dialog 2 is removed before being shown so the activity creates it afresh from the new
		// fields instead of reusing a cached instance.
		player.removeDialog(2);
		player.trackInfoReady = true;
		player.resetTrackInfoScroll();
		player.showDialog(2);
	}
}
