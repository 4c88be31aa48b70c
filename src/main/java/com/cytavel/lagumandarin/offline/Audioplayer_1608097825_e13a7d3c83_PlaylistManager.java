/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. The progress status is held in a volatile
 * field and also written to shared preferences under "STATUS", so the static
 * isLoading/isSaving/isExpanding helpers can read it from any component without a service
 * instance. Loading reads a file through Playlist.PlaylistLoader and rejects it as stale past a
 * maximum age. Expanding builds a new playlist from the static current playlist plus four
 * string-array resources, and can then save it. The static currentPlaylist is the handoff between
 * the three actions: load and expand set it, expand and save read it. A cancel request sets flags
 * from onStartCommand on the main thread, and the worker checks them after each step.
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

/**
 * An {@link IntentService} subclass for managing a {@link Playlist}.
 */
public class Audioplayer_1608097825_e13a7d3c83_PlaylistManager extends IntentService {
    
    /**
     * Action strings that onHandleIntent and onStartCommand dispatch on; an intent with any other
     * action does nothing.
     */
    public static final String ACTION_LOAD = "com.cytavel.lagumandarin.offline.Audioplayer_1608097825_e13a7d3c83.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.cytavel.lagumandarin.offline.Audioplayer_1608097825_e13a7d3c83.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.cytavel.lagumandarin.offline.Audioplayer_1608097825_e13a7d3c83.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.cytavel.lagumandarin.offline.Audioplayer_1608097825_e13a7d3c83.PlaylistManager.action.CANCEL";
    
    /**
     * Sent for every failure and cancellation, always with EXTRA_STATUS, plus the filename or
     * playlist id when the caller had one.
     */
    public static final String BROADCAST_ERROR = "com.cytavel.lagumandarin.offline.Audioplayer_1608097825_e13a7d3c83.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.cytavel.lagumandarin.offline.Audioplayer_1608097825_e13a7d3c83.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cytavel.lagumandarin.offline.Audioplayer_1608097825_e13a7d3c83.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cytavel.lagumandarin.offline.Audioplayer_1608097825_e13a7d3c83.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.cytavel.lagumandarin.offline.Audioplayer_1608097825_e13a7d3c83.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Same prefix as the action and broadcast strings, handed out through getActionPrefix.
     */
    static final String PACKAGE_PREFIX = "com.cytavel.lagumandarin.offline.Audioplayer_1608097825_e13a7d3c83.PlaylistManager.";

    /**
     * Extra keys use a shorter prefix than the actions, so they do not start with PACKAGE_PREFIX.
     */
    public static final String EXTRA_FILES_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_FILENAME = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_TITLES_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Zero or less accepts a file of any age; when the extra is absent, a load uses one day
     * (86400000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Static, so it lives beyond this service instance; getCurrentPlaylist reads it from elsewhere.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives, later loads and expands on this instance
     * report cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Replaced on every load and save; cancellation marks whichever instance is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1608097825_e13a7d3c83_PlaylistManager() {
        super("Audioplayer_1608097825_e13a7d3c83_PlaylistManager");
    }
    
    /**
     * Passes a max age of 0, so a load started from this intent accepts the file however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608097825_e13a7d3c83_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for cancel, loader failure, stale file, missing file or IO error; the status
     * set here tells those cases apart, except on cancel or failure, where the status is left as
     * the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                // Age is measured from the start of the load. For example, with a max age of
                // 86400000 and a file saved 3600000 ms earlier, age is 3600000 and the file is
                // FRESH. A timestamp after the start gives a negative age, which is rejected
                // unless max age is zero or less.
                long age = start - loader.timestamp;
                if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the new playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // No playlist is returned, so onHandleIntent sends PLAYLIST_NOT_LOADED
                    // carrying STALE.
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance. It gives
     * UNKNOWN when nothing is stored. valueOf throws if the stored text is not a PlaylistStatus
     * name, but saveStatus only ever writes enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs = context.getSharedPreferences(
                "com.cytavel.lagumandarin.offline.Audioplayer_1608097825_e13a7d3c83.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status =
                PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }
    
    /**
     * Lets other classes set the playlist that a later EXPAND or SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty filename is rejected like null, with ERROR_SAVING and an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // While the status is SAVING, onDestroy leaves the loader running, so the write is not cut
        // off.
        setStatus(PlaylistStatus.SAVING);

        // A loader wrapping the given playlist does the write.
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
     * The field and the stored value change together; broadcastError reads the field, so callers
     * set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // The preferences name must match the one in readStatus, or the static helpers would never
        // see these writes.
        android.content.SharedPreferences prefs = getSharedPreferences(
                "com.cytavel.lagumandarin.offline.Audioplayer_1608097825_e13a7d3c83.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current field, so the broadcast carries whatever status was set
     * just before the call.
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
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Each of these helpers reads the persisted status, not the field of a running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so they all depend on onCreate having run
        // first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but a save in progress is not; an
        // expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, so a bad request still passes through
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation wins over any result and the loaded playlist is dropped. A
                // cancelled expander left from an earlier EXPAND also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist get this
                        // playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Receivers get the playlist id and filename; the playlist object itself
                        // comes from getCurrentPlaylist.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // Reached with no playlist and no cancellation. The status is STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING if the loader reported failure.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion needs a playlist already loaded or set; without one, the request ends
                // in ERROR_EXPANDING with no playlist id.
                Playlist sourcePlaylist = getCurrentPlaylist();
                String id = null;
                if (sourcePlaylist != null) {
                    id = sourcePlaylist.id;
                    // All four ids must name string-array resources, because getStringArray throws
                    // Resources.NotFoundException for an id it cannot find, including the default
                    // 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // gives true, and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                                             false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the source id and name, and the four copied
                            // fields below carry over the remaining metadata.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.description = sourcePlaylist.description;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                // The four arrays describe the tracks to add, and build produces
                                // the expanded playlist.
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after building, so a cancel during expansion discards the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as on load, so receivers read the
                            // expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // With saving on, the status moves on from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        // build returned null without a cancel.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever getCurrentPlaylist holds at the time this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * flags while another intent is still in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader state is set directly, and the running load checks it through
                    // isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which cancels anything still pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
