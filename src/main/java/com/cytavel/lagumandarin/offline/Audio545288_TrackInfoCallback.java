package com.cytavel.lagumandarin.offline;

/**
 * Fills the Audio545288 screen's track-info fields after one item's tags have been read, then
 * opens dialog 2. The title and description always come from the AudioItem. Artist, album and year
 * come from the TrackInfo when there is one. Its steps mirror Audio545288_TrackInfoFallback, so
 * the callback and the fallback leave the screen in the same state.
 */
final class Audio545288_TrackInfoCallback implements TrackInfoListener {

    final Audio545288 audio;
    final AudioItem item;

    Audio545288_TrackInfoCallback(Audio545288 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Both waiting dialogs are closed before the info dialog opens, so none of them stays on
        // screen.
        this.audio.removeDialog(3);

        // Stops the refresh indicator before the result is shown, whether or not tags were found.
        this.audio.stopRefreshSpinner();
        // The title comes from the item even when the tags carry one.
        this.audio.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings, so the dialog never shows
        // null.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, whatever info contains.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackArt();

        this.audio.showingTrackInfo = true;
        // Called after every field is set, so the dialog is built from this item's values.
        this.audio.prepareTrackInfoDialog();

        // Dialog 2 is the info dialog, and dialog 3 is the one removed above; the fallback and the
        // error task use the same ids.
        this.audio.showDialog(2);
    }
}
