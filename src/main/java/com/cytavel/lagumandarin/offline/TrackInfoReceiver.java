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
        Audio545291.dismissProgress(this.activity);
        this.activity.trackInfoTitle = this.item.title;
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
        Audio545291.updateTrackInfoView(this.activity);
        this.activity.showingTrackInfo = true;
        // Here resetTrackInfo runs after the view is updated.
        Audio545291.resetTrackInfo(this.activity);
        this.activity.showDialog(2);
    }
}
