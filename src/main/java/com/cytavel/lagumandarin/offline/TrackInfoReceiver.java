/*
 * Handles the result of a track info lookup. It closes dialog 3, ends the request and fills the
 * fields for dialog 2: title and description come from the item, and artist, album and year come
 * from info.
 */
package com.cytavel.lagumandarin.offline;

final class TrackInfoReceiver implements TrackInfoListener {
    final Audio545291 activity;
    final AudioItem item;

    TrackInfoReceiver(Audio545291 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.endTrackInfoRequest();
        this.activity.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with empty strings instead of nulls for the fields
        // it would have supplied.
        if(info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.removeDialog(2);
        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoScroll();
        this.activity.showDialog(2);
    }
}
