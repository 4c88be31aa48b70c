package com.cytavel.lagumandarin.offline;

/**
 * The anonymous runnable to show the current track info from the playlist
 */	    
final class Audioplayer_1582784054_8c29399aa6$18 implements Runnable {

	final Audioplayer_1582784054_8c29399aa6 owner;
	final AudioItem item;
	
    Audioplayer_1582784054_8c29399aa6$18(Audioplayer_1582784054_8c29399aa6 audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        
        Audioplayer_1582784054_8c29399aa6.access$5300(owner);
        Audioplayer_1582784054_8c29399aa6.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;

        Audioplayer_1582784054_8c29399aa6.access$5100(owner);
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }

}
