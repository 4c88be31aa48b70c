/*
 * Runs playlist work on the service's background worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND appends tracks from string-array resources to the
 * current playlist, and SAVE writes the current playlist to a file. Each outcome is sent as a
 * local broadcast carrying the filename, the playlist id or the status name. The loaded or
 * expanded playlist is kept in a static field, so EXPAND and SAVE only have something to work on
 * after a LOAD or a setCurrentPlaylist call. Every status change is also written to private shared
 * preferences, so other components can query progress through the static helpers without binding
 * to the service.
 */
package com.cytavel.lagumandarin.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread and reports the
 * results through local broadcasts.
 */
public class Audio545284_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
     * these while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent. Once set, later LOAD and EXPAND intents handled by this instance
     * report cancellation instead of a result.
     */
    private volatile boolean cancelled;

    /**
     * The in-memory copy of the status that setStatus also persists. Error broadcasts send its
     * name, so it must be set before broadcastError is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives this service instance and can be read by other classes
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio545284_PlaylistManager() {
        super("Audio545284_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built from this
     * intent is accepted however old the file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio545284_PlaylistManager.class);
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any load or expansion that is still running
        if (status != PlaylistStatus.SAVING) {
            // During a save, loader holds the saving loader, so it is deliberately left running.
            // Only a pending or running load is marked cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Either extra may be absent. Receivers must tell the failure apart by the STATUS extra, which
     * is the name of the current status.
     */
    private void broadcastError(String filename, String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME", filename);
        if (id != null) broadcastIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.PLAYLIST_ID", id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME");
            // Without the extra, the limit is 86400000 ms, which is 24 hours.
            final long maxAge = intent.getLongExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the null result, so a cancelled load reports
            // CANCELLED_LOADING even though loadPlaylist also returned null.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {
                // Covers STALE, NOT_FOUND and ERROR_LOADING. The STATUS extra carries whichever of
                // these loadPlaylist set.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast is sent, so a receiver can
                // call getCurrentPlaylist and get this playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured so the cancel and error broadcasts below can still name the playlist.
            final String playlistId = playlist.id;
            boolean saveAfterExpanding = false;
            Playlist expandedPlaylist = null;
            // The caller must supply all four array ids. A missing extra leaves 0, which is not a
            // valid resource id.
            final int filesResId = intent.getIntExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME");
            // A null filename still passes this test. In that case savePlaylist rejects it later
            // and broadcasts ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                saveAfterExpanding = true;
            }
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources res = getResources();
                if (res != null && (expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null) {
                    String[] filenames = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] types = res.getStringArray(trackTypesResId);
                    // The existing tags, titles, descriptions and types are handed to the
                    // expander, so the new tracks are added after the current ones rather than
                    // replacing them.
                    expander.tags = playlist.tags;
                    expander.titles = playlist.titles;
                    expander.descriptions = playlist.descriptions;
                    expander.types = playlist.types;
                    expandedPlaylist = expander.addTracks(filenames, titles, descriptions, types).build();
                }
            }
            // A CANCEL that arrives while addTracks runs flips the expander's state, and that
            // takes priority over reporting a built playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);
                // The save runs only after the EXPANDED broadcast, so receivers see the expansion
                // first and then a separate PLAYLIST_SAVED or ERROR broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current at the moment. If there is none or the filename
            // is missing, savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME"));
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancellation takes effect
        // while an earlier intent is still being processed on the worker thread.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // CANCEL intents are still queued and reach onHandleIntent, where they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field so that onDestroy and onStartCommand can cancel this load while it
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age means the timestamp lies in the future; that copy is also
                    // treated as STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // For example, with maxAge 86400000 and a timestamp 90000000 ms before
                        // now, the age exceeds the limit. No playlist is read, and null is
                        // returned with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The status is set to FRESH only after read returns. If read throws
                        // IOException, the status becomes ERROR_LOADING.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Each rejection path broadcasts an error, so a caller always receives either
        // PLAYLIST_SAVED or ERROR.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field, which is why onDestroy checks for SAVING before cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the stored preference are updated together, so the in-process status and
     * readStatus agree after each call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Uses commit rather than apply, so the value is written synchronously before setStatus
        // returns and a later readStatus sees it.
        final SharedPreferences sharedPreferences = getSharedPreferences("com.cytavel.lagumandarin.offline.Audio545284.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values only ever come from
     * PlaylistStatus names, so valueOf can parse them.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.cytavel.lagumandarin.offline.Audio545284.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null) {
            return status;
        }
        if (!sharedPreferences.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * These helpers read the persisted status, so they reflect the last state the service reached,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Prefix for every action and broadcast name. Receivers must register filters built from it.
     */
    public static String getActionPrefix() {
        return "com.cytavel.lagumandarin.offline.Audio545284.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other classes install a playlist for a later EXPAND or SAVE without running LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
