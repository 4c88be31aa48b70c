package com.cytavel.lagumandarin.offline;

/** A screen that lists its playlist and shows each row's track info through its callback files. */
public class Audio545295 extends TrackInfoScreen {
    volatile String lastFailedId;
    boolean infoDialogVisible;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName;

    public Audio545295() {
        super(Audio545295_PlaylistManager.getActionPrefix(), Audio545295_PlaylistManager.class,
                R.array.Audio545295_track_files, R.array.Audio545295_track_titles, R.array.Audio545295_track_descriptions, R.array.Audio545295_track_types,
                R.string.track_info_title, R.string.track_info_artist, R.string.track_info_album, R.string.track_info_genre,
                R.string.track_info_comment, R.string.track_info_file_name);
    }

    /** A live stream's status page arrived, or its track's own fields show without one. */
    static void access$3300(Audio545295 activity, AudioItem item, DownloadResult result) {
        activity.removeDialog(3);
        access$5300(activity);
        activity.infoTitle = activity.statusPageTitle(item, result);
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = activity.statusPageLines(result);
        activity.infoFileName = item.fileName;
        access$5100(activity);
        activity.infoDialogVisible = true;
        access$5500(activity);
        activity.showDialog(2);
    }

    static void access$5300(Audio545295 activity) {
        activity.endTrackInfoRequest();
    }

    /** Drops the info dialog built for an earlier item, so the next one is built from the new fields. */
    static void access$5100(Audio545295 activity) {
        activity.removeDialog(2);
    }

    static void access$5500(Audio545295 activity) {
        activity.resetTrackInfoScroll();
    }

    @Override
    String[] trackInfoFields() {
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
