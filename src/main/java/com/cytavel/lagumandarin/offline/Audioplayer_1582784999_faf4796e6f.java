/*
 * A track-info screen tied to its own playlist manager, with the result steps split into small
 * wrappers. handlePlaylistResult fills the six info fields and calls cancelTrackInfoRequest,
 * updateTrackInfo and resetTrackInfoDialog, which forward to endTrackInfoRequest, removeDialog(2)
 * and resetTrackInfoScroll. trackInfoFields returns the fields once infoReady is set. The factory
 * hooks give the base class PlaylistLoadCallback, ShowTrackInfoTask and this screen's own callback
 * and error task.
 */
package com.cytavel.lagumandarin.offline;

/** A screen that lists its playlist and shows each row's track info through its callback files. */
public class Audioplayer_1582784999_faf4796e6f extends TrackInfoScreen {
    /**
     * Volatile, so a write from any thread is visible when lastFailedAddress returns it.
     */
    volatile String errorMessage;
    boolean infoReady;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;

    public Audioplayer_1582784999_faf4796e6f() {
        super(Audioplayer_1582784999_faf4796e6f_PlaylistManager.getActionPrefix(), Audioplayer_1582784999_faf4796e6f_PlaylistManager.class,
                R.array.Audioplayer_1582784999_faf4796e6f_track_files, R.array.Audioplayer_1582784999_faf4796e6f_track_titles,
                R.array.Audioplayer_1582784999_faf4796e6f_track_descriptions, R.array.Audioplayer_1582784999_faf4796e6f_track_types,
                R.string.track_info_title, R.string.track_info_artist, R.string.track_info_album, R.string.track_info_genre,
                R.string.track_info_comment, R.string.track_info_description);
    }

    /** A live stream's status page arrived, or its track's own fields show without one. */
    void handlePlaylistResult(AudioItem item, DownloadResult result) {
        removeDialog(3);
        cancelTrackInfoRequest();
        infoTitle = statusPageTitle(item, result);
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        // Status lines go to the comment slot and the item's description to the last one; artist,
        // album and genre are cleared.
        infoComment = statusPageLines(result);
        infoDescription = item.description;
        // Must come before showDialog(2); otherwise the dialog built for an earlier item would be
        // shown again.
        updateTrackInfo();
        // Set before showDialog so that trackInfoFields no longer returns null.
        infoReady = true;
        resetTrackInfoDialog();
        showDialog(2);
    }

    void cancelTrackInfoRequest() {
        endTrackInfoRequest();
    }

    /** Drops the info dialog built for an earlier item, so the next one is built from the new fields. */
    void updateTrackInfo() {
        removeDialog(2);
    }

    void resetTrackInfoDialog() {
        resetTrackInfoScroll();
    }

    @Override
    String[] trackInfoFields() {
        // Null until the first result; after that, a new array each call.
        return infoReady ? new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription} : null;
    }

    @Override
    String lastFailedAddress() {
        return errorMessage;
    }

    @Override
    RemoteInfoTask.DownloadListener newStatusPageListener(AudioItem item) {
        return new PlaylistLoadCallback(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Audioplayer_1582784999_faf4796e6f_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audioplayer_1582784999_faf4796e6f_TrackInfoErrorTask(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1582784999_faf4796e6f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1582784999_faf4796e6f_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
