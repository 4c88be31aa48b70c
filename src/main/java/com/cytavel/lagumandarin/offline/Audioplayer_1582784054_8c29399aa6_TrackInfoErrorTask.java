/*
 * Ends a failed track-info request by closing dialog 3 and showing a long toast; the info fields
 * and trackInfoLoaded are left as they were.
 */
package com.cytavel.lagumandarin.offline;

import android.widget.Toast;

/**
 * The anonymous runnable to show the "unable to get track info" message
 */	    
final class Audioplayer_1582784054_8c29399aa6_TrackInfoErrorTask implements Runnable {

	final Audioplayer_1582784054_8c29399aa6 owner;
	
    Audioplayer_1582784054_8c29399aa6_TrackInfoErrorTask(Audioplayer_1582784054_8c29399aa6 audioplayer) {
        owner = audioplayer;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first so it does not stay open behind the message.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
