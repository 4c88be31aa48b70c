/*
 * A TrackInfoScreen bound to Audio545295_PlaylistManager, whose info dialog shows title, artist,
 * album, genre, comment and file name. infoDialogVisible gates trackInfoFields. The factory
 * methods give the base class this screen's status-page listener, tag listener, fallback and
 * failure Runnable. In showTrackInfo, the status page's lines go in the comment slot and the file
 * name comes from the item.
 */
package com.cytavel.lagumandarin.offline;

/** A screen that lists its playlist and shows each row's track info through its callback files. */
public class Audio545295 extends TrackInfoScreen {
    /**
     * volatile, so a value set on another thread is seen by lastFailedAddress.
     */
    volatile String lastFailedId;
    /**
     * Set true just before dialog 2 opens; while it is false, trackInfoFields returns null.
     */
    boolean infoDialogVisible;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName;

    public Audio545295() {
        // The six label ids match, in order, the six values that trackInfoFields returns.
        super(Audio545295_PlaylistManager.getActionPrefix(), Audio545295_PlaylistManager.class,
                R.array.Audio545295_track_files, R.array.Audio545295_track_titles, R.array.Audio545295_track_descriptions, R.array.Audio545295_track_types,
                R.string.track_info_title, R.string.track_info_artist, R.string.track_info_album, R.string.track_info_genre,
                R.string.track_info_comment, R.string.track_info_file_name);
    }

    /** A live stream's status page arrived, or its track's own fields show without one. */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        // The waiting dialog is closed and the request ended before the fields are rewritten.
        removeDialog(3);
        endTrackInfoRequest();
        infoTitle = statusPageTitle(item, result);
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = statusPageLines(result);
        // The file name comes from the item itself, not from the download result.
        infoFileName = item.fileName;
        // Removed first so that showDialog(2) builds the dialog afresh from these values.
        removeDialog(2);
        infoDialogVisible = true;
        resetTrackInfoScroll();
        showDialog(2);
    }

    @Override
    String[] trackInfoFields() {
        // null when no dialog is visible; otherwise a new array in label order.
        return infoDialogVisible ? new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName} : null;
    }

    @Override
    String lastFailedAddress() {
        return lastFailedId;
    }

    @Override
    RemoteInfoTask.DownloadListener newStatusPageListener(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Audio545295_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new ResetTrackDialogTask(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audio545295_TrackInfoErrorTask(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio545295_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio545295_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
