/*
 * A track-info screen tied to PlaylistManager. Its six fields are written by showTrackInfo here
 * and by the helper objects it creates, which set its package-private fields directly. Once any of
 * them has set trackInfoLoaded, trackInfoFields returns the fields in the order of the six labels
 * given to the constructor. The status page listener writes downloadError, which lastFailedAddress
 * reads back.
 */
package com.cytavel.lagumandarin.offline;

/** A screen that lists its playlist from PlaylistManager and shows each row's track info through its callback files. */
public class Audioplayer_1582784054_8c29399aa6 extends TrackInfoScreen {
    /**
     * Volatile, so a write from any thread is visible when lastFailedAddress reads it.
     */
    volatile String downloadError;
    boolean trackInfoLoaded;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;

    public Audioplayer_1582784054_8c29399aa6() {
        super(PlaylistManager.getActionPrefix(), PlaylistManager.class,
                R.array.Audioplayer_1582784054_8c29399aa6_track_files, R.array.Audioplayer_1582784054_8c29399aa6_track_titles,
                R.array.Audioplayer_1582784054_8c29399aa6_track_descriptions, R.array.Audioplayer_1582784054_8c29399aa6_track_types,
                R.string.track_info_title, R.string.track_info_artist, R.string.track_info_album, R.string.track_info_genre,
                R.string.track_info_comment, R.string.track_info_description);
    }

    /** A live stream's status page arrived, or its track's own fields show without one. */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        removeDialog(3);
        endTrackInfoRequest();
        // The title comes from statusPageTitle; artist, album and genre are cleared, and the
        // status lines go in the comment slot.
        trackTitle = statusPageTitle(item, result);
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackComment = statusPageLines(result);
        trackDescription = item.description;
        // Dropping dialog 2 first makes showDialog(2) build it again from these fields instead of
        // reusing the old dialog.
        removeDialog(2);
        trackInfoLoaded = true;
        resetTrackInfoScroll();
        showDialog(2);
    }

    @Override
    String[] trackInfoFields() {
        // Null until a result has been shown; after that, a new array each call.
        return trackInfoLoaded ? new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription} : null;
    }

    @Override
    String lastFailedAddress() {
        return downloadError;
    }

    @Override
    RemoteInfoTask.DownloadListener newStatusPageListener(AudioItem item) {
        return new Audioplayer_1582784054_8c29399aa6_StatusPageListener(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Audioplayer_1582784054_8c29399aa6_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new Audioplayer_1582784054_8c29399aa6_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audioplayer_1582784054_8c29399aa6_TrackInfoErrorTask(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        PlaylistManager.setCurrentPlaylist(playlist);
    }
}
