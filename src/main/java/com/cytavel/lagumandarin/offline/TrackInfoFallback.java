/*
 * Shows the track info dialog using only the item's title and description, with artist, album,
 * year and shoutcast set to empty strings. It first closes dialog 3 and ends the pending request.
 */
package com.cytavel.lagumandarin.offline;

final class TrackInfoFallback implements Runnable {
    final Audio545291 activity;
    final AudioItem item;

    TrackInfoFallback(Audio545291 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.endTrackInfoRequest();
        this.activity.resetTrackInfoScroll();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Removing dialog 2 before showDialog makes the activity build it again from the fields
        // just set, instead of reusing an earlier one.
        this.activity.removeDialog(2);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
