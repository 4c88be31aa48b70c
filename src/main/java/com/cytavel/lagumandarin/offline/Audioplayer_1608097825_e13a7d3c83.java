/*
 * A playlist screen whose track-info dialog takes its text from six fields, which the callbacks it
 * creates set for it. The overridden factory methods supply a listener for a stream's status page,
 * one for a file's tags, a fallback that shows only the item's own fields, and an error task. Each
 * of the first three fills the fields, sets trackInfoLoaded and opens dialog 2 through the same
 * steps. The playlist is read and written through static calls on the manager class.
 */
package com.cytavel.lagumandarin.offline;

/** A screen that lists its playlist and shows each row's track info through its callback files. */
public class Audioplayer_1608097825_e13a7d3c83 extends TrackInfoScreen {
    /**
     * Written by the status page listener's error callback; volatile, so a write from another
     * thread is seen by the next read.
     */
    volatile String downloadMessage;
    /**
     * Stays true once any result has been shown; until then trackInfoFields returns null.
     */
    boolean trackInfoLoaded;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName;

    public Audioplayer_1608097825_e13a7d3c83() {
        // The six label strings come last, in the same order as the array built by
        // trackInfoFields: title, artist, album, genre, comment, file name.
        super(Audioplayer_1608097825_e13a7d3c83_PlaylistManager.getActionPrefix(), Audioplayer_1608097825_e13a7d3c83_PlaylistManager.class,
                R.array.Audioplayer_1608097825_e13a7d3c83_track_files, R.array.Audioplayer_1608097825_e13a7d3c83_track_titles,
                R.array.Audioplayer_1608097825_e13a7d3c83_track_descriptions, R.array.Audioplayer_1608097825_e13a7d3c83_track_types,
                R.string.track_info_title, R.string.track_info_artist, R.string.track_info_album, R.string.track_info_genre,
                R.string.track_info_comment, R.string.track_info_file_name);
    }

    /** A live stream's status page arrived, or its track's own fields show without one. */
    void onDownloadResult(AudioItem item, DownloadResult result) {
        // removeDialog(3) closes the progress dialog, and hideProgress then calls
        // endTrackInfoRequest.
        removeDialog(3);
        hideProgress();
        // Title and comment come from the status page. A status page has no tags, so artist, album
        // and genre stay blank.
        infoTitle = statusPageTitle(item, result);
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = statusPageLines(result);
        infoFileName = item.fileName;
        // Drops the old dialog 2 before showDialog runs, so the dialog is created again from the
        // new fields rather than reused with stale text.
        saveTrackInfo();
        trackInfoLoaded = true;
        updateInfoViews();
        showDialog(2);
    }

    void hideProgress() {
        endTrackInfoRequest();
    }

    /** Drops the info dialog built for an earlier item, so the next one is built from the new fields. */
    void saveTrackInfo() {
        removeDialog(2);
    }

    void updateInfoViews() {
        resetTrackInfoScroll();
    }

    @Override
    String[] trackInfoFields() {
        // Builds a new array on each call, in the labels' order. It gives null before the first
        // result arrives.
        return trackInfoLoaded ? new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName} : null;
    }

    @Override
    String lastFailedAddress() {
        // The message of the last error with code -3 or -1, or null if none has arrived.
        return downloadMessage;
    }

    @Override
    RemoteInfoTask.DownloadListener newStatusPageListener(AudioItem item) {
        // Each listener holds the item it was created for, so the answer is shown with that item's
        // file name and title.
        return new Audioplayer_1608097825_e13a7d3c83_StatusPageListener(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Audioplayer_1608097825_e13a7d3c83_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new Audioplayer_1608097825_e13a7d3c83_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audioplayer_1608097825_e13a7d3c83_TrackInfoErrorTask(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Reached through a static call on the manager class, not through this instance.
        return Audioplayer_1608097825_e13a7d3c83_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1608097825_e13a7d3c83_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
