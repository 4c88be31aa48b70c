package com.cytavel.lagumandarin.offline;

/** A screen that lists its playlist from PlaylistManager and shows each row's track info through its callback files. */
public class Audioplayer_1582784054_8c29399aa6 extends TrackInfoScreen {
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
    static void access$3300(Audioplayer_1582784054_8c29399aa6 activity, AudioItem item, DownloadResult result) {
        activity.removeDialog(3);
        access$5300(activity);
        activity.trackTitle = activity.statusPageTitle(item, result);
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = activity.statusPageLines(result);
        activity.trackDescription = item.description;
        access$5100(activity);
        activity.trackInfoLoaded = true;
        access$5500(activity);
        activity.showDialog(2);
    }

    static void access$5300(Audioplayer_1582784054_8c29399aa6 activity) {
        activity.endTrackInfoRequest();
    }

    /** Drops the info dialog built for an earlier item, so the next one is built from the new fields. */
    static void access$5100(Audioplayer_1582784054_8c29399aa6 activity) {
        activity.removeDialog(2);
    }

    static void access$5500(Audioplayer_1582784054_8c29399aa6 activity) {
        activity.resetTrackInfoScroll();
    }

    @Override
    String[] trackInfoFields() {
        return trackInfoLoaded ? new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription} : null;
    }

    @Override
    String lastFailedAddress() {
        return downloadError;
    }

    @Override
    RemoteInfoTask.DownloadListener newStatusPageListener(AudioItem item) {
        return new Audioplayer_1582784054_8c29399aa6$16(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Audioplayer_1582784054_8c29399aa6$17(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new Audioplayer_1582784054_8c29399aa6$18(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audioplayer_1582784054_8c29399aa6$19(this);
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
