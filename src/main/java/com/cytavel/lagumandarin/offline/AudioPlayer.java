/*
 * A track-info screen with no playlist manager. Each request for the manager's list builds one
 * from the screen's own arrays, and a list handed back is dropped. showTrackInfo fills the six
 * info fields, and trackInfoFields returns them to the base class in the order of the six label
 * ids passed to the constructor. The other hooks give the base class this screen's own listener
 * and runnable objects.
 */
package com.cytavel.lagumandarin.offline;

/**
 * A screen that lists its playlist and shows each row's track info through its callback files. No
 * manager of its own is in this code, so it builds its list from its own arrays, as a manager does.
 */
public class AudioPlayer extends TrackInfoScreen {
    volatile String lastDownloadMessage;
    boolean trackInfoReady;
    String trackTitle, trackArtist, trackAlbum, trackDetails, trackNotes, trackFileName;

    public AudioPlayer() {
        // Null takes the place where other screens pass a manager's action prefix and class. The
        // arrays give each row's file, title, description and type, and the six strings label the
        // info fields in the order trackInfoFields returns them.
        super(null, null, R.array.AudioPlayer_track_files, R.array.AudioPlayer_track_titles, R.array.AudioPlayer_track_descriptions, R.array.AudioPlayer_track_types,
                R.string.track_info_title, R.string.track_info_artist, R.string.track_info_album, R.string.track_info_genre,
                R.string.track_info_notes, R.string.track_info_file_name);
    }

    /** A live stream's status page arrived, or its track's own fields show without one. */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        removeDialog(3);
        endTrackInfoRequest();
        trackTitle = statusPageTitle(item, result);
        // Only the title, notes and file name come from a status page; the other three fields are
        // cleared so values from an earlier track do not show.
        trackArtist = trackAlbum = trackDetails = "";
        trackNotes = statusPageLines(result);
        trackFileName = item.fileName;
        // Removing dialog 2 before showing it makes it build again from the new fields instead of
        // being reused.
        removeDialog(2);
        trackInfoReady = true;
        resetTrackInfoScroll();
        showDialog(2);
    }

    @Override
    String[] trackInfoFields() {
        // Null until the first showTrackInfo; after that, a new array each call, whose fourth
        // entry, trackDetails, shows under the fourth label given to the constructor.
        return trackInfoReady ? new String[] {trackTitle, trackArtist, trackAlbum, trackDetails, trackNotes, trackFileName} : null;
    }

    @Override
    String lastFailedAddress() {
        return lastDownloadMessage;
    }

    @Override
    RemoteInfoTask.DownloadListener newStatusPageListener(AudioItem item) {
        return new AudioPlayerDownloadListener(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new AudioPlayerTrackInfoListener(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new AudioPlayerTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newFailure() {
        return new AudioPlayerTrackInfoFailure(this);
    }

    /** The list built from the screen's arrays. */
    @Override
    Playlist getManagerPlaylist() {
        return buildPlaylist();
    }

    /** There is no manager to hand a playlist to. */
    @Override
    void setManagerPlaylist(Playlist playlist) {
    }
}
