package com.cytavel.lagumandarin.offline;

final class TrackInfoReceiver implements TrackInfoListener {
    final Audio545291 this$0;
    final AudioItem val$item;

    TrackInfoReceiver(Audio545291 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio545291.dismissProgress(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if(info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio545291.updateTrackInfoView(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Here resetTrackInfo runs after the view is updated.
        Audio545291.resetTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
