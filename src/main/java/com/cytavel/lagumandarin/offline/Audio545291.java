/*
 * A TrackInfoScreen bound to Audio545291_PlaylistManager's playlist and resource arrays. It holds
 * the six strings that the info dialog shows, and trackInfoFields exposes them only while
 * showingTrackInfo is set. The factory methods give the base class this screen's listener and
 * Runnable objects for a status page, a tag read, a fallback and a failure. showTrackInfo is where
 * a status-page download lands.
 */
package com.cytavel.lagumandarin.offline;

/** A screen that lists its playlist and shows each row's track info through its callback files. */
public class Audio545291 extends TrackInfoScreen {
    /**
     * volatile, so a value stored by a listener on another thread is seen by lastFailedAddress.
     */
    volatile String lastBadHtml;
    /**
     * Gates trackInfoFields; it is set true just before dialog 2 is shown.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    public Audio545291() {
        // The six label string ids follow the order of the six values that trackInfoFields
        // returns: title, artist, album, year, Shoutcast, description.
        super(Audio545291_PlaylistManager.getActionPrefix(), Audio545291_PlaylistManager.class,
                R.array.Audio545291_track_files, R.array.Audio545291_track_titles, R.array.Audio545291_track_descriptions, R.array.Audio545291_track_types,
                R.string.track_info_title, R.string.track_info_artist, R.string.track_info_album, R.string.track_info_year,
                R.string.track_info_shoutcast, R.string.track_info_description);
    }

    /** A live stream's status page arrived, or its track's own fields show without one. */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        // Closes the waiting dialog and ends the request before any field changes.
        removeDialog(3);
        endTrackInfoRequest();
        trackInfoTitle = statusPageTitle(item, result);
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The status page's lines go in the Shoutcast slot, while artist, album and year stay
        // blank.
        trackInfoShoutcast = statusPageLines(result);
        trackInfoDescription = item.description;
        // removeDialog discards the managed dialog, so the following showDialog builds it again
        // from the new fields instead of reusing the old one.
        removeDialog(2);
        showingTrackInfo = true;
        resetTrackInfoScroll();
        showDialog(2);
    }

    @Override
    String[] trackInfoFields() {
        // Returns null while no info is being shown; otherwise a new array on each call, in the
        // label order passed to the constructor.
        return showingTrackInfo ? new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription} : null;
    }

    @Override
    String lastFailedAddress() {
        // The last message that the status-page listener kept for error code -3 or -1.
        return lastBadHtml;
    }

    @Override
    RemoteInfoTask.DownloadListener newStatusPageListener(AudioItem item) {
        return new TrackDownloadListener(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new TrackInfoReceiver(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable newFailure() {
        return new UnableToGetTrackInfoToast(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio545291_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio545291_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
