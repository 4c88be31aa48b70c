/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action, and reports each outcome by local broadcast. Every step
 * records a PlaylistStatus in the status field and also in private shared preferences, so the
 * static helpers can read the last state from any context without a running service. A successful
 * load or expand publishes its result in the static currentPlaylist before broadcasting, and a
 * save request writes whatever currentPlaylist holds at that moment. A cancel intent is handled in
 * onStartCommand rather than in the queue: it flags the loader or expander that is running and
 * stops the service.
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
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 * </p>
 */
public class Audio545291_PlaylistManager extends IntentService
{
    /**
     * All action and broadcast names begin with ACTION_PREFIX followed by a dot, so the value from
     * getActionPrefix matches every one of them.
     */
    private static final String ACTION_PREFIX = "com.cytavel.lagumandarin.offline.Audio545291.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    /**
     * Extra keys use their own prefix, which differs from ACTION_PREFIX, so getActionPrefix does
     * not match them.
     */
    private static final String EXTRA_PREFIX = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.";

    /**
     * Static, so it outlives any one service instance within the process. It is replaced on load,
     * on expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It applies only when a load intent carries no
     * max-age extra, and it fits in int arithmetic.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    private static final String PREF_NAME = "com.cytavel.lagumandarin.offline.Audio545291.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread. It
     * belongs to one instance; the persisted copy is what the static helpers see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so that onStartCommand and onDestroy, on the main thread, see the object the worker
     * is using at that moment and can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel intent and never cleared in this class, so it holds for the rest of
     * this service instance.
     */
    private volatile boolean cancelled = false;

    /**
     * Creates an IntentService.
     */
    public Audio545291_PlaylistManager()
    {
        super("Audio545291_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp. Without
     * the extra, onHandleIntent would apply the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio545291_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the read playlist, or null when the copy is stale, missing, unreadable, or the
     * loader reports it was cancelled or failed. In that last case no status is set here, so the
     * caller's LOADING remains. Example: maxAgeMillis 86,400,000 and a timestamp two hours old
     * give an age of 7,200,000, which is FRESH. A timestamp later than now gives a negative age,
     * which is STALE unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Stored in the field before loading, so a cancel arriving during load can mark this
        // loader.
        loader = new Playlist.PlaylistLoader();

        if(loader != null)
        {
            try
            {
                // Captured before the load, so the age is measured from when the request began,
                // not from when reading finished.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.isFailed())
                {
                    long age = now - loader.timestamp;

                    if((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before onHandleIntent checks for
                        // cancellation, so it can get a playlist that is later reported as
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                playlist = null;

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if((prefs != null) && prefs.contains(PREF_STATUS))
        {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }

        return playlistStatus;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, ends in ERROR_SAVING and an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING if the write throws. The loader field is replaced, so onDestroy sees this
     * loader while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if(loader != null)
        {
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            }
            catch(IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * broadcastError reads the in-memory status, so a call here must come before broadcastError
     * for the broadcast to carry the new state.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        saveStatus(PREF_STATUS, value);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString(key, value.name());
                // commit() writes synchronously, so readStatus sees the new value once this
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the state just set, for example CANCELLED_LOADING or ERROR_EXPANDING, so
        // receivers can tell the failures apart.
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they answer from any context even
     * when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);

        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);

        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate runs before any intent is delivered, so every broadcast path finds the manager
        // already set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is not marked CANCELLED, so an ongoing save is not
        // flagged. A pending or running expander is cancelled regardless.
        if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0 here, so the one-day default applies only to
                // load intents built elsewhere.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if((filename != null) && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // The result is discarded if a cancel arrived, shown by the service flag or by
                    // the loader or expander state. The expander checked here is whatever an
                    // earlier expand in this instance left behind.
                    if(!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers can fetch the playlist
                                // through getCurrentPlaylist.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // The status extra shows why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                // Builds a new playlist that keeps the base's id, name and metadata and adds
                // tracks from four string-array resources whose ids arrive as int extras.
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot, so a concurrent setCurrentPlaylist cannot change the base
                // mid-expansion.
                Playlist basePlaylist = currentPlaylist;

                if(basePlaylist != null)
                {
                    String basePlaylistId = basePlaylist.id;
                    Playlist expandedPlaylist = null;
                    // A missing resource-id extra reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than "". A null filename passes
                    // this test when the flag is set, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion started ends the request before any
                    // resources are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if(basePlaylist != null)
                    {
                        Resources resources = getResources();

                        if(resources != null)
                        {
                            // Stored in the field before building, so a cancel delivered to
                            // onStartCommand during addTracks can reach it.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

                            if(expander != null)
                            {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                expander.description = basePlaylist.description;
                                expander.author = basePlaylist.author;
                                expander.category = basePlaylist.category;
                                expander.artwork = basePlaylist.artwork;

                                expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a cancelled expander is reported
                    // as CANCELLED_EXPANDING even if build returned a playlist.
                    if((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the base playlist. The expanded one is published
                        // through currentPlaylist and the broadcast.
                        AudioService.onPlaylistExpanded(basePlaylist);

                        if(expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saves the expanded playlist directly, after the EXPANDED broadcast, so
                        // the final stored status becomes SAVED or ERROR_SAVING rather than
                        // EXPANDED.
                        if(saveAfterExpanding == true)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when its input
                // is rejected.
                setStatus(PlaylistStatus.SAVING);

                // currentPlaylist may be null, in which case savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread for every start request, before the intent joins the worker queue,
     * so a cancel reaches a request that is already running. The cancel intent is still passed to
     * super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if(loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(expander != null)
            {
                expander.cancel();
            }

            // stopSelf stops the service, which leads to onDestroy cancelling any pending or
            // running loader and expander again.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
