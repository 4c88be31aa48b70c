/*
 * Fills the screen's track-info fields from a tag lookup for one item and shows dialog 2 again.
 * Artist, album and genre come from the TrackInfo, while title and description come from the item.
 */
package com.cytavel.lagumandarin.offline;

/**
 * The anonymous class to handle the trackinfo event
 */
final class Audioplayer_1582784054_8c29399aa6_TrackInfoCallback implements TrackInfoListener {

	final Audioplayer_1582784054_8c29399aa6 owner;
	final AudioItem item;
	
    Audioplayer_1582784054_8c29399aa6_TrackInfoCallback(Audioplayer_1582784054_8c29399aa6 audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);

        owner.endTrackInfoRequest();
        // Title and description always come from the playlist item, whatever the track info holds.
        owner.trackTitle = item.title;
        // A null result leaves these three as empty strings rather than null.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        // The comment slot is always cleared here, so status lines from an earlier item do not
        // stay.
        owner.trackComment = "";
        owner.trackDescription = item.description;

        // Dialog 2 is dropped so showDialog builds it from the new fields, and trackInfoLoaded is
        // set first so trackInfoFields returns them.
        owner.removeDialog(2);
        owner.trackInfoLoaded = true;
        owner.resetTrackInfoScroll();
        owner.showDialog(2);
	}

}
