/*
 * Plays the current playlist through a single MediaPlayer, driven by intents sent to
 * onStartCommand. To play, it releases any old player, picks a source (a cached copy first, then a
 * packaged asset, then the uri itself) and prepares it asynchronously. onPrepared starts playback,
 * and onCompletion moves the playlist on. When a play names a playlist that is not loaded, the
 * service records the request and fires the caller's load intent; the static hooks finish the play
 * once a manager reports the list. Every state change is broadcast locally and drives both the
 * position broadcast and the foreground notification.
 */
package com.cytavel.lagumandarin.offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist through Android's MediaPlayer: packaged assets, downloaded copies in
 * the audio cache, and remote or live addresses. Commanded by intents, bound by the screens, and
 * telling them through local broadcasts; a notification shows while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared. Only Playing and Paused count as having a track,
     * so position and duration read -1 while a track prepares.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE = "com.cytavel.lagumandarin.offline.";
    private static final String ACTION = PACKAGE + "audio.action.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String BROADCAST = PACKAGE + "broadcast.";
    private static final String CHANNEL = "audio_playback";
    /**
     * Position broadcasts repeat every 1000 ms while Playing; setState stops them on any other
     * state.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running instance, for the playlist managers' hooks; set and read on the main thread. */
    private static AudioService instance;
    /**
     * Tied to the main looper, so the static hooks, which a worker calls, and the position timer
     * all run on the main thread, where instance and the playback fields are used.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The position in ms at which the next prepared track starts; the screens set it to 0 when they take control. */
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only when the source was set from the uri and the type is not FILE; isStreaming also
     * requires the state to be other than Stopped.
     */
    private boolean streaming;
    private String nowPlayingText;
    /** A play that waits for the playlist PLAYLIST_ID to be loaded: it starts on its arrival unless cleared. */
    private boolean autoResume;
    /**
     * Saved by waitForPlaylist. pendingTrackIndex may be -1, which play turns into the current
     * item or the first.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;

    /**
     * Reposts itself only while Playing, so the loop ends by itself after a pause or stop even if
     * a run was already queued.
     */
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
                mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** Called by a playlist manager's worker when a fresh playlist was loaded. */
    static void onPlaylistLoaded(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Ignores lists with other ids, and loads that arrive after the wait was cleared,
                // for example by setAutoResume(false) or a canceled load intent.
                if (service != null && service.waitsFor(playlist)) {
                    // Cleared before play so that a later load of the same id does not restart
                    // playback.
                    service.autoResume = false;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker when it expanded the given source playlist. A play that
     * waits for this playlist loads it again: the manager saves the expanded list before it reads
     * the next intent.
     */
    static void onPlaylistExpanded(final Playlist source) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.waitsFor(source)) {
                    // Only sends the load intent again; the play itself starts when
                    // onPlaylistLoaded later receives the list.
                    service.sendPendingLoad();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        nowPlayingText = getString(R.string.no_track);
        // Notification channels exist from API 26; on older systems CHANNEL is only passed to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder over this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        release();
        // Cleared only if it still points here, so an instance created before this one is
        // destroyed stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            // A named playlist other than the loaded one makes the service wait for that list.
            // With no id, or with the loaded id, the loaded list plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent);
            } else if (index < 0 && state == PlaybackState.Paused) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // previous() and advance() return false when there is nowhere to move, and then
            // nothing is played.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the system does not restart the service to deliver a command
        // again.
        return START_NOT_STICKY;
    }

    /** Whether a play waits for this playlist. */
    private boolean waitsFor(Playlist playlist) {
        // A null id on either side never matches.
        return autoResume && playlist != null && playlist.id != null && playlist.id.equals(pendingPlaylistId);
    }

    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // The load intent may be missing. Then sendPendingLoad does nothing, and the play starts
        // only if some other load of this id reaches onPlaylistLoaded.
        pendingLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        autoResume = true;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            // Shows the awaited list's title while the list loads.
            setNowPlayingText(title);
        }
        sendPendingLoad();
    }

    private void sendPendingLoad() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A canceled intent cannot load the list, so the wait is dropped instead of
                // starting playback at some later load.
                autoResume = false;
            }
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a play waiting for its playlist starts when the playlist arrives. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from a packaged or cached file. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    /** A track is loaded, so its duration and position are known. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms; -1 when no track is loaded. */
    public int getCurrentPosition() {
        // player is non-null whenever hasTrack is true, because release clears it and sets Stopped
        // together.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is loaded. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            // Broadcasts the requested position, not one read back from the player.
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the playlist's item at the index; a negative index plays the current item, or the first. */
    void play(int index) {
        // A missing or empty playlist only broadcasts an error; the current player and state stay
        // as they are.
        if (playlist == null || playlist.size() == 0) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // For example, a current index of -1 gives 0, and a current index of 3 gives 3.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            error(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Frees the previous player and broadcasts Stopped before building the new one, so at most
        // one MediaPlayer exists at a time.
        release();
        // The index is set before the source, so getCurrentItem in onError reports this track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            // The cache is checked first for every type, so a downloaded remote track plays from
            // disk and does not count as streaming.
            File cached = cachedFile(item);
            if (cached != null) {
                player.setDataSource(cached.getPath());
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "songs" and uri "a.mp3" open "songs/a.mp3"; a null or empty
                // folder opens the uri as given. The descriptor is closed once setDataSource has
                // returned.
                try (AssetFileDescriptor asset = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                // REMOTE, LIVE and PLAYLIST items count as streaming; a FILE item is opened from
                // its uri.
                streaming = item.trackType != AudioItem.TrackType.FILE;
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release();
            error(getString(R.string.unable_to_play, item.title));
            return;
        }
        // Listeners learn of the new track before the state becomes Preparing.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        // The text is set before setState so the notification built there shows the new title; the
        // uri is used when the title is null.
        setNowPlayingText(item.title != null ? item.title : item.uri);
        setState(PlaybackState.Preparing);
        // Playback starts in onPrepared; if preparation fails, onError runs instead.
        player.prepareAsync();
    }

    /** The downloaded copy of a remote track in the audio cache, if there is one. */
    private static File cachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri)) {
            File file = new File(cache.getFilePath(item.uri));
            // An entry whose file is gone counts as not cached, so play falls back to the asset or
            // the uri.
            return file.exists() ? file : null;
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The start position applies to one track only; it is reset to 0 once used, so the next
        // track starts at its beginning.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // On the last track with shuffle and repeat-all on, the order is reshuffled before
        // wrapping. For example, with 5 tracks at index 4, the next round gets a new order.
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS
                && playlist.getCurrentIndex() == playlist.size() - 1) {
            playlist.shuffle();
        }
        if (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            // With no next track, stop clears the player and the now-playing text.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = getCurrentItem();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
        // it.
        release();
        error(getString(R.string.unable_to_play, item != null ? item.title : ""));
        return true;
    }

    void pause() {
        // Works only from Playing; a pause while Preparing or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Called only from onStartCommand while Paused, so a player exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    void stop() {
        release();
        setNowPlayingText(getString(R.string.no_track));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Always ends in Stopped, which stops the position timer and removes the foreground
        // notification.
        setState(PlaybackState.Stopped);
    }

    private void error(String message) {
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        // Listeners get an empty string in place of the no-track text, while getNowPlayingText
        // keeps the text itself.
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT",
                text.equals(getString(R.string.no_track)) ? "" : text));
    }

    private void setState(PlaybackState newState) {
        // A repeated state sends nothing, so the timer and the notification are not rebuilt when
        // nothing changed.
        if (state == newState) {
            return;
        }
        state = newState;
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
        // Any state change drops a queued position update; only Playing starts the loop again, at
        // once.
        mainHandler.removeCallbacks(positionUpdate);
        if (newState == PlaybackState.Playing) {
            mainHandler.post(positionUpdate);
        }
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            // The notification is ongoing except while Paused, and its title is the now-playing
            // text at this moment.
            startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(nowPlayingText)
                    .setOngoing(newState != PlaybackState.Paused).build());
        }
    }

    private void send(Intent broadcast) {
        // Local broadcasts stay inside the app; the DEFAULT category is added to every one.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
