/*
 * Shows dialog 2 for one item using only its playlist title and description, and clears the other
 * four fields.
 */
package com.cytavel.lagumandarin.offline;

/**
 * The anonymous runnable to show the current track info from the playlist
 */	    
final class Audioplayer_1582784054_8c29399aa6_TrackInfoFallback implements Runnable {

	final Audioplayer_1582784054_8c29399aa6 owner;
	final AudioItem item;
	
    Audioplayer_1582784054_8c29399aa6_TrackInfoFallback(Audioplayer_1582784054_8c29399aa6 audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        
        owner.endTrackInfoRequest();
        // In this handler the scroll reset runs before the fields are filled, not after.
        owner.resetTrackInfoScroll();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;

        // Dialog 2 is dropped so showDialog builds it again from these fields, and trackInfoLoaded
        // is set first so trackInfoFields returns them.
        owner.removeDialog(2);
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }

}
