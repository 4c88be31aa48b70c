/*
 * Loads, expands and saves one shared playlist on request, and reports each outcome through local
 * broadcasts. Intents reach onHandleIntent one at a time on the service's worker thread.
 * onStartCommand sees each intent first on the main thread, so a cancel request can flag the
 * running loader or expander while earlier work is still going. Each step records a PlaylistStatus
 * both in a field and in private preferences, and other components poll it through the static
 * readStatus helpers. A successful load or expansion becomes the static current playlist, which
 * later expand and save requests take as their input.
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

public class Audioplayer_1582778751_1a0c6072ec_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate, so every broadcast helper relies on onCreate having run; the broadcasts
	 * stay inside this app's process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist outlives each service instance; it is set by successful loads and
	 * expansions and by setCurrentPlaylist, and read as the source for expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a cancel request; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; the error and not-loaded broadcasts send its name
	 * as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Audioplayer_1582778751_1a0c6072ec_PlaylistManager() {
        super("Audioplayer_1582778751_1a0c6072ec_PlaylistManager");
    }
    
    /**
     * Shared prefix for the action and broadcast names, which the static constants below build
     * when the class is initialized.
     */
    public static String getActionPrefix() {
    	return "com.cytavel.lagumandarin.offline.Audioplayer_1582778751_1a0c6072ec.PlaylistManager.";
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// During a save, the loader field holds the saving loader, so destruction leaves it alone
    	// and only marks a load as cancelled; the expander is cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isPending() || loader.isRunning())) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
    	
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra, a file older than one day counts as stale; createLoadIntent
            // passes 0 so that any age is accepted.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            Playlist playlist = null;
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            
            playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked only after loading ends, so a cancel that arrived meanwhile
            // wins over a playlist that was read: the status becomes CANCELLED_LOADING and an
            // error is sent instead of the loaded broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            } else if (playlist != null) {
            	broadcastPlaylistLoaded(playlist, filename);
            } else {
            	// The status left by loadPlaylist travels with this broadcast: NOT_FOUND, STALE,
            	// ERROR_LOADING, or still LOADING when the loader reports failure.
            	broadcastPlaylistNotLoaded(filename);
            }
            
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is stored first so the static helpers report it while the resource arrays
            // are processed.
            setStatus(PlaylistStatus.EXPANDING);
            
			Playlist playlist = null;
			Resources resources = null;
			// Works on whatever the last load, expansion or setCurrentPlaylist left; with nothing
			// there, it fails with ERROR_EXPANDING and an error broadcast carrying neither
			// filename nor id.
			Playlist sourcePlaylist = getCurrentPlaylist();
			if (sourcePlaylist != null) {
				final String playlistId = sourcePlaylist.id;
				
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saving needs both a non-empty name and the flag; a null filename passes this
				// test, and savePlaylist then turns it into ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	            // A cancel that arrived before expansion started stops here, before any resource
	            // array is read.
	            if (cancelled) {
	            	playlist = null;
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, sourcePlaylist.id);
	            	return;
	            } else if (sourcePlaylist != null && (resources = getResources()) != null) {
		        	// The expander is given the source's id, name, author, genre, description and
		        	// cover image, and addTracks receives the four string arrays named by the
		        	// resource extras.
		        	expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
		        	if (expander != null) {
		        		String[] files = resources.getStringArray(filesResId);
		        		
		        		String[] titles = resources.getStringArray(titlesResId);
		        		String[] descriptions = resources.getStringArray(descriptionsResId);
		        		
		        		String[] trackTypes = resources.getStringArray(trackTypesResId);
		        		
		        		expander.author = sourcePlaylist.author;
		        		expander.genre = sourcePlaylist.genre;
		        		
		        		expander.description = sourcePlaylist.description;
		        		expander.coverImage = sourcePlaylist.coverImage;
		        		
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		        	}
	            }
	            
	            // A cancel from onStartCommand during addTracks or build is seen here, and it
	            // takes precedence over a playlist that was built.
	            if (expander != null && expander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);
	            } else if (playlist != null) {
	            	setStatus(PlaylistStatus.EXPANDED);
	            	// AudioService is told about the source playlist, and then
	            	// broadcastPlaylistExpanded makes the expanded one current, which is also the
	            	// one saved. When saving is on, the stored status ends at SAVED or
	            	// ERROR_SAVING rather than EXPANDED.
	            	AudioService.onPlaylistExpanded(sourcePlaylist);
	            	broadcastPlaylistExpanded(playlist);
	            	if (saveAfterExpanding) {
	            		savePlaylist(playlist, filename);
	            	}
		        } else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, playlistId);
		        }
			} else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);
			}
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // savePlaylist turns a missing current playlist or filename into ERROR_SAVING and an
            // error broadcast.
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand.
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
	    	// Runs before the intent is queued, so the cancel takes effect even while
	    	// onHandleIntent is busy with an earlier request.
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	this.stopSelf();
	    	}
    	}
    	
    	// The superclass queues every intent, a cancel included, for onHandleIntent, where a
    	// cancel does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
        // Kept in the field so that a cancel request or onDestroy can mark it cancelled while load
        // runs.
        loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			try {
                // Taken before load, so the age compares the file timestamp with when loading
                // began.
                long loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
	                long fileAgeMillisecs = loadStartTime - loader.timestamp;
	                // A limit of zero or less accepts any file; otherwise the file must not be
	                // dated after the start and must be no older than the limit. Example: a limit
	                // of 86,400,000 and a timestamp 90,000,000 ms before the start give STALE and
	                // a null result.
	                if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
	                	playlist = loader.read(this);
	                	// FRESH is stored and AudioService notified before onHandleIntent checks
	                	// for cancellation.
	                	setStatus(PlaylistStatus.FRESH);
	                	AudioService.onPlaylistLoaded(playlist);
	                	return playlist;
	                } else {
	                	setStatus(PlaylistStatus.STALE);
	                }
                }
			} catch (FileNotFoundException nfe) {
            	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	
    	// Null unless returned above, that is on a stale, missing, failed, cancelled or unreadable
    	// file.
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
	        // Replaces the loader field, so a cancel request marks this saving loader cancelled,
	        // while onDestroy leaves it alone because the status is SAVING.
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) {
	            return;
	        }
	        try {
	            loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            broadcastPlaylistSaved(filename);
	        } catch (IOException ioe) {
                ioe.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_SAVING);
	        	broadcastError(filename, null);
	        }
        }
    }
    
    /**
     * Carries the status name so receivers can tell cancelled, missing and failed cases apart;
     * filename and playlist id are added only when not null.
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
        
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
	        Intent intent = new Intent();
	
	        intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        
			// Makes the loaded playlist the input for later expand and save requests.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        
	        broadcaster.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
	        Intent intent = new Intent();
	
	        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        
	        broadcaster.sendBroadcast(intent);
        }
    }
    
    /**
     * The field feeds this instance's broadcasts, and the preference copy feeds the static readers
     * in other components.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus("STATUS", status);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
	        editor = preferences.edit();
	        if (editor != null) {
		        editor.putString(key, status.name());
		        // commit writes synchronously on the worker thread, so the stored status is
		        // updated before the service goes on to the next step.
		        editor.commit();
	        }
        }
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 tells loadPlaylist to accept the file however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582778751_1a0c6072ec_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Returns the status last stored under "STATUS", or UNKNOWN when none is stored; onDestroy
     * does not reset it, so it stays after the service stops.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
        	// putStatus stores enum names, so valueOf maps the stored string back to its constant.
        	status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Like the two helpers below, this reflects the last stored status, not whether a worker
     * thread is actually running.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING
    		|| status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING
    		|| status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Name of the preferences file holding the status.
     */
    private static final String PREFERENCES_NAME = "com.cytavel.lagumandarin.offline.Audioplayer_1582778751_1a0c6072ec.PlaylistManager";
    
    /**
     * Intent action to load a playlist file.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    
    /**
     * Intent action to save a playlist file.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    
    /**
     * Intent action to cancel a playlist operation.
     */
    protected static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Intent action to expand a playlist.
     */
    protected static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    
    /**
     * Broadcast sent when a playlist has been loaded.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    /**
     * Broadcast sent when a playlist has not been loaded.
     */
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Broadcast sent when a playlist has been expanded.
     */
    protected static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Broadcast sent when a playlist has been saved.
     */
    protected static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Broadcast sent when an operation failed or was cancelled.
     */
    protected static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * Extra with the playlist ID.
     */
    protected static final String EXTRA_PLAYLIST_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Extra with the status.
     */
    protected static final String EXTRA_STATUS = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.STATUS";

    /**
     * Extra with a playlist file name.
     */
    protected static final String EXTRA_FILENAME = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME";
    /**
     * Extra with the largest accepted age of a loaded playlist file, in milliseconds; zero or less
     * means no limit.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the product fits in int arithmetic before it
     * is widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 *24;

    /**
     * Extras with resource indexes for building a new playlist.
     */
    protected static final String EXTRA_FILES_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra with a flag to save after expanding.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
