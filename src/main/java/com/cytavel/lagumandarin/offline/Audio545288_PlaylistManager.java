/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by an action string built from ACTION_PREFIX. Each step records its progress
 * as a PlaylistStatus, both in the status field and in private SharedPreferences, so static
 * helpers such as readStatus can answer other components without a service instance. Results go
 * out as local broadcasts. Loaded and expanded playlists are also stored in the static
 * currentPlaylist, which later expand and save requests read. Cancel intents are caught in
 * onStartCommand on the main thread, which sets a flag and cancels the loader or expander that the
 * worker checks.
 */
package com.cytavel.lagumandarin.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545288_PlaylistManager extends IntentService {
    public Audio545288_PlaylistManager() {
        super("Audio545288_PlaylistManager");
    }

    /**
     * Prepended to every action and broadcast name. onHandleIntent and onStartCommand compare the
     * full prefixed string, so an intent carrying a bare action such as action.LOAD matches
     * nothing.
     */
    private static final String ACTION_PREFIX = "com.cytavel.lagumandarin.offline.Audio545288.PlaylistManager.";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this instance: an IntentService stops itself once its queue
     * is empty, and the next expand or save request runs on a new instance that still needs it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only set to true, never cleared, so after a cancel every later load or expand handled by the
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the expiry check in loadPlaylist, so a file of any age is accepted.
     * Intents without the extra fall back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_PREFIX+ACTION_LOAD, null, context, Audio545288_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist only when the loader finished without being cancelled or failing and
     * its timestamp is within maxAgeMillis, otherwise null. now is read before load, so age is
     * measured from the start of the request. A failed or cancelled load leaves status at LOADING,
     * and onHandleIntent decides what to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Make sure that the playlist has not expired.
                    long age = now-loader.timestamp;
                    // With the one-day default of 86,400,000 ms, a file stamped two days earlier
                    // has age 172,800,000 and is STALE. A timestamp later than now gives a
                    // negative age and is also STALE, unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        newPlaylist = loader.read(Audio545288_PlaylistManager.this);
                        updateStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and broadcasts the result.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // A missing file is recorded as NOT_FOUND rather than as an error, and the later
                // PLAYLIST_NOT_LOADED broadcast carries that status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Every status change goes through here, so the field and the persisted value stay equal.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PERSISTED_STATUS, newStatus);
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus call made after this
     * returns sees the new value.
     */
    private void persistStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, newStatus.name());
                edit.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the value persisted by updateStatus, so callers need only a context and not the
     * running service. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PERSISTED_STATUS)) {
                String statusName = prefs.getString(PERSISTED_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Anything else, or an IOException from
     * save, ends as ERROR_SAVING with an error broadcast. The loader is kept in the shared field
     * so a cancel intent can reach it, while onDestroy leaves it alone because status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the shared failure path below, which every other route
                    // reaches.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled on destroy only when no save is in progress, so a save that is
        // still writing can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker, so
        // cancelling must happen here. A cancel handled only through the queue would run after the
        // work it targets. The intent is still passed to super and reaches onHandleIntent, where
        // it does nothing.
        if (intent != null && (ACTION_PREFIX+ACTION_CANCEL).equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX+ACTION_LOAD).equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always sets it to 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLI_SECS_PER_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation can come from the flag, the loader or a leftover expander, and
                    // any of them discards the result. currentPlaylist then stays unchanged,
                    // because only broadcastPlaylistLoaded sets it.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            broadcastPlaylistLoaded(newPlaylist, filename);
                        } else {
                            // A null result without cancellation covers a missing file, a stale
                            // file, a read error and a failed load. The broadcast carries status
                            // so receivers can tell them apart; a failed load still reports
                            // LOADING.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX+ACTION_EXPAND).equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist last loaded or expanded, not on one named by the
                // intent. Without one it ends in ERROR_EXPANDING with no playlist id.
                Playlist playlistToExpand = Audio545288_PlaylistManager.getCurrentPlaylist();
                String playlistToExpandId = null;
                if (playlistToExpand != null) {
                    playlistToExpandId = playlistToExpand.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the extra set to true and a filename other than
                    // the empty string.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point stops the request before any
                    // expander is created.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        // Don't continue, we don't want to do anything with this cancelled loader.
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the source id and name. The fields copied
                            // below carry over the description, category, author and version of
                            // the source playlist.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expander.author = playlistToExpand.author;
                                expander.version = playlistToExpand.version;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build shows up as a cancelled expander and is
                    // reported as CANCELLED_EXPANDING. Otherwise a null result is reported as
                    // ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist, while the broadcast below
                            // stores and announces the expanded one.
                            AudioService.onPlaylistExpanded(playlistToExpand);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            // The save runs after the broadcast, so currentPlaylist already holds
                            // the expanded playlist when it is written.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistToExpand.id);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
            } else if ((ACTION_PREFIX+ACTION_SAVE).equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                // Save writes whatever currentPlaylist holds. If it holds nothing, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = Audio545288_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if ((ACTION_PREFIX+ACTION_CANCEL).equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
            // Exactly one action should have been performed.
        }
    }

    /**
     * updateStatus and readStatus both use this preferences name with the PERSISTED_STATUS key.
     */
    private static String STATUS_PREFS_NAME = "com.cytavel.lagumandarin.offline.Audio545288.PlaylistManager";
    private static String PERSISTED_STATUS = "STATUS";
    private static String ACTION_EXPAND = "action.EXPAND";
    private static String ACTION_LOAD = "action.LOAD";
    private static String ACTION_SAVE = "action.SAVE";
    private static String ACTION_CANCEL = "action.CANCEL";

    private static String EXTRA_FILENAME = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME";
    private static String EXTRA_SAVE_AFTER_EXPANDING = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static String EXTRA_FILES_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILES_RES_ID";
    private static String EXTRA_TITLES_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static String EXTRA_DESCRIPTIONS_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static String EXTRA_TRACK_TYPES_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static String EXTRA_MAX_AGE_MILLISECS = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static String EXTRA_PLAYLIST_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static String EXTRA_STATUS = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.STATUS";
    private static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    private static int MILLISECS_PER_SEC = 1000;
    private static int SECS_PER_MIN = 60;
    private static int MINS_PER_HOUR = 60;
    private static int HOURS_PER_DAY = 24;
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int and widens to long as the
     * getLongExtra default.
     */
    private static int MILLI_SECS_PER_DAY = MILLISECS_PER_SEC*SECS_PER_MIN*MINS_PER_HOUR*HOURS_PER_DAY;

    /**
     * currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist sees the
     * new playlist. A null playlist sends nothing and leaves currentPlaylist unchanged.
     */
    private void broadcastPlaylistLoaded(Playlist newPlaylist, String filename) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(newPlaylist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the current status name, so receivers can tell a missing file from a stale or
     * unreadable one.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(newPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Status is always included. Filename and playlist id are added only when non-null, so
     * receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
