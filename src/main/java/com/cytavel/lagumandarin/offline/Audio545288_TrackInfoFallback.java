package com.cytavel.lagumandarin.offline;

/**
 * Shows the info dialog for one item when no tags or status page are used. Only the item's title
 * and description are set, and every other field is blanked, so nothing carries over from an
 * earlier item. It takes the same steps, in the same order, as Audio545288_TrackInfoCallback does
 * with a null TrackInfo.
 */
final class Audio545288_TrackInfoFallback implements Runnable {

    final Audio545288 audio;
    final AudioItem item;

    Audio545288_TrackInfoFallback(Audio545288 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The waiting dialogs are closed before the info dialog opens.
        this.audio.removeDialog(3);
        // Stops the refresh indicator before the dialog opens.
        this.audio.stopRefreshSpinner();

        this.audio.trackInfoTitle = this.item.title;
        // Only title and description come from the item; the other fields are left blank.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackArt();

        this.audio.showingTrackInfo = true;
        // Called after every field is set, so the dialog is built from this item's values.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
