/*
 * Runs playlist requests one at a time on a background worker: LOAD reads a saved playlist file,
 * EXPAND builds a larger playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. Every step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static query helpers can report progress without
 * a service instance. Results go out as local broadcasts, and the static currentPlaylist is handed
 * from LOAD or EXPAND to later EXPAND and SAVE requests. A CANCEL intent is acted on in
 * onStartCommand, before it reaches the queue, by flagging the running loader or expander and
 * stopping the service.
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
 * Loads, expands, saves, and attempts to cancel playlists.
 *
 * Requests run one at a time; later ones wait in the queue.
 */
public class Audio621274_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load or save, so it refers to the most recent file operation;
     * onStartCommand and onDestroy read it from another thread to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Shared across instances because it is static; LOAD and EXPAND set it through their
     * broadcasts, and EXPAND and SAVE read it, so one of those (or setCurrentPlaylist) must run
     * before an EXPAND or SAVE has anything to work on.
     */
    private static Playlist currentPlaylist;


    public Audio621274_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super(Audio621274_PlaylistManager.class.getSimpleName());
    }


    /**
     * Creates an intent that asks this service to load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {

        String actionLoadName = "com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.action.LOAD";
        Intent intent = new Intent(actionLoadName, null, context, Audio621274_PlaylistManager.class);
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME", playlistFileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file opened through
        // this intent is accepted however old it is.
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from before the load starts, so time spent reading the file
                // does not count toward it.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                // A loader that ends cancelled or failed without throwing leaves the status at
                // LOADING and the result null; onHandleIntent then reports the cancellation, or
                // else sends a not-loaded broadcast carrying LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAgeMillis = nowMillis - loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example: max
                    // age 86,400,000 ms and a file stamped 90,000,000 ms ago gives an age above
                    // the limit, so STALE is set and null is returned.
                    if ((maxAgeMilliSecs > 0L) && ((playlistAgeMillis < 0L) || (playlistAgeMillis > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent broadcasts the load, so
                        // it sees the playlist first.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
     * Reads the status written by persistStatus, so it works from any component that has a
     * Context, even while no service instance is running. It returns UNKNOWN when nothing has been
     * stored yet, and valueOf throws IllegalArgumentException if the stored text matches no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }


    public static String getActionPrefix() {
        return "com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.";
    }



    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String playlistFileName) {

        // An empty or null name or a null playlist gives ERROR_SAVING without touching storage;
        // the error broadcast then carries no file name when the name was null.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        // SAVING is what onDestroy checks to leave a running save alone, so it must be set before
        // the write begins.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFileName, null);
            }
        }


    }



    /**
     * Always call this before a broadcast, because broadcastError and broadcastNotLoaded copy the
     * field into their STATUS extra.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        persistStatus("STATUS", status);
    }



    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }


    /**
     * These helpers read the persisted value rather than the field, so they reflect the last
     * status any instance wrote.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Audio621274_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING) ;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio621274_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio621274_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ;
    }


    @Override
    public void onCreate() {

        super.onCreate();
        // Must run before any broadcast helper, because every one of them sends through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    private void broadcastSaved(String playlistFileName) {
        Intent stateIntent = new Intent();
        stateIntent.setAction("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.broadcast.PLAYLIST_SAVED");
        stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stateIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME", playlistFileName);
        broadcastManager.sendBroadcast(stateIntent);
    }

    private void persistStatus(String name, PlaylistStatus status) {

        SharedPreferences prefs = this.getSharedPreferences("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the stored status is up to date before the next
                // step, at the cost of blocking the worker thread.
                editor.commit();
            }
        }
    }



    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                String playlistFileName = intent.getStringExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME");
                // Without the extra the limit defaults to 86,400,000 ms (24 hours);
                // createLoadIntent always passes 0, which disables the check.
                long maxAgeMilliSecs = intent.getLongExtra(
                    "com.cytavel.lagumandarin.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    playlist = loadPlaylist(playlistFileName, maxAgeMilliSecs);

                    // Any of these flags can be set by onStartCommand on the main thread while the
                    // load runs, so cancellation wins over a playlist that did load.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(playlist, playlistFileName);
                        } else {
                            broadcastNotLoaded(playlistFileName);
                        }
                    }
                }
            } else if ("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy so the whole expansion works from one base even if the static
                // field is replaced meanwhile.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String basePlaylistId = basePlaylist.id;
                    Playlist playlist = null;

                    int filesResourceId = intent.getIntExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFileName = intent.getStringExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME");

                    // "".equals(null) is false, so a missing name with the flag set still requests
                    // a save, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(playlistFileName)) && intent.getBooleanExtra(
                        "com.cytavel.lagumandarin.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked once before reading resources; a cancel that arrives later is caught
                    // only through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                    basePlaylist.name);
                            if (expander != null) {

                                // Load from resources
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // Seed the derived playlist with the base playlist's values.
                                expander.title = basePlaylist.title;
                                expander.version = basePlaylist.version;
                                expander.description = basePlaylist.description;
                                expander.timestamp = basePlaylist.timestamp;

                                Playlist expandedPlaylist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();

                                playlist = expandedPlaylist;
                            }
                        }
                    }

                    // Checked after building, so a cancel during addTracks or build discards the
                    // result even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the base playlist, while broadcastExpanded
                            // then makes the expanded one current.
                            AudioService.onPlaylistExpanded(basePlaylist);
                            if (playlist != null) {
                                broadcastExpanded(basePlaylist, playlist);
                            }
                            if (saveAfterExpanding) {
                                // Runs after the expanded broadcast has replaced currentPlaylist,
                                // and saves the expanded playlist passed in, not the base.
                                savePlaylist(playlist, playlistFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }
                }

            } else if ("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING right away if there is no
                // current playlist or no file name.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String playlistFileName = intent.getStringExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, playlistFileName);
            } else if ("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }

        }
    }


    /**
     * Either identifier may be null and is then left out of the intent; receivers always get the
     * STATUS extra.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent stateIntent = new Intent();
        stateIntent.setAction("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.broadcast.ERROR");
        stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stateIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null) {
            stateIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            stateIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(stateIntent);
    }


    private void broadcastLoaded(Playlist playlist, String playlistFileName) {
        Intent stateIntent = new Intent();
        stateIntent.setAction("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.broadcast.PLAYLIST_LOADED");
        stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers that call getCurrentPlaylist get the new playlist.
        currentPlaylist = playlist;
        stateIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME", playlistFileName);
        stateIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(stateIntent);
    }


    private void broadcastNotLoaded(String playlistFileName) {
        Intent stateIntent = new Intent();
        stateIntent.setAction("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stateIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.STATUS", status.name());
        stateIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME", playlistFileName);
        broadcastManager.sendBroadcast(stateIntent);
    }


    private void broadcastExpanded(Playlist basePlaylist, Playlist playlist) {
        Intent stateIntent = new Intent();
        stateIntent.setAction("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Makes the expanded playlist current before sending, so a later SAVE or EXPAND works on
        // it; the broadcast carries its id.
        currentPlaylist = playlist;
        stateIntent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(stateIntent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while an earlier request is still running instead of waiting behind it.
        if (intent != null && "com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // onDestroy also aborts a running load (unless saving) and expansion.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {

        // A save in progress is not cancelled, so the file write can finish; a pending or running
        // load is.
        if (status != (PlaylistStatus.SAVING) && loader != null &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
