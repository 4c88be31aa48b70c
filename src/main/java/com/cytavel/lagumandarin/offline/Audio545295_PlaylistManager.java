/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks taken from string-array resources, and saves it. Each step records
 * a PlaylistStatus in a field and in private SharedPreferences, so the static status helpers can
 * report progress to other components. Outcomes go out as LocalBroadcastManager broadcasts that
 * carry filename, playlist id or status extras. The static currentPlaylist links the actions: a
 * successful load or expand replaces it, and expand and save read it, so both rely on an earlier
 * success. Cancel intents are handled in onStartCommand, which flags the running loader or
 * expander, and onDestroy does the same.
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

public class Audio545295_PlaylistManager extends IntentService {
	
	/**
	 * This is a compile-time constant, so getActionPrefix() already returns it while the static
	 * action names below are being initialised.
	 */
	private static final String ACTION_PREFIX = "com.cytavel.lagumandarin.offline.Audio545295.PlaylistManager.";
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	
	private static final String EXTRA_FILENAME = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	/**
	 * Names the preference file that keeps the status under PREF_KEY_STATUS, so readStatus can see
	 * it after this service instance is gone.
	 */
	private static final String PREFS_NAME = "com.cytavel.lagumandarin.offline.Audio545295.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	public  static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.STATUS";

	public  static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public  static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public  static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public  static final String EXTRA_PLAYLIST_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.PLAYLIST_ID";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the same value as the last setStatus call; broadcastError and the not-loaded broadcast
	 * copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so every instance of the service and every caller of
	 * getCurrentPlaylist/setCurrentPlaylist share one playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The loader and expander live in fields so that onStartCommand and onDestroy, which run on
	 * the main thread, can mark them cancelled while onHandleIntent is using them; that is why
	 * they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request; checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	
	public Audio545295_PlaylistManager() {
		super("Audio545295_PlaylistManager");
	}
	
	
	// Returns an Intent that loads the given playlist file
	// parameters:
	//   context - the caller's context
	//   filename - file containing the data that needs to be read
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio545295_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of 0 turns off the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	// Loads a playlist from the given file.
	// parameters:
	//  filename - the file to read
	//  maxAgeMillisecs - the maximum age, in milliseconds, for the data to count as fresh; 0 or less skips this check
	// Returns the Playlist, or null if it was not loaded.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		PlaylistStatus errorStatus = null;

		// Each call replaces the loader field, so a later cancel acts on this load and not on an
		// older one.
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
			
				// The time is taken before load(), so the file's age is measured from the start of
				// the load.
				long currentTimeMillis = System.currentTimeMillis();

				this.loader.load(this, filename);
				// If isCancelled() or isFailed() right after load(), null is returned and no status is
				// set here. onHandleIntent then reports isCancelled() as a cancelled load.
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					playlist = null;
				} else {
					
					// For example, now = 10,000 and timestamp = 4,000 give fileAge = 6,000.
					// With maxAgeMillisecs = 5,000 that counts as stale.
					long fileAge = currentTimeMillis - this.loader.timestamp;
		
					// data older than maxAgeMillisecs (or dated in the future) is stale
					if ((maxAgeMillisecs > 0) && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						playlist = null;
						this.setStatus(PlaylistStatus.STALE);
					} 
					else {
						playlist = this.loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is notified only when fresh data was actually read.
						AudioService.onPlaylistLoaded(playlist);
					}
					
				} 
				
			} catch (FileNotFoundException e) {
				playlist = null;
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Error statuses are applied after the try, so each failed load writes its status
			// once.
			if (errorStatus != null) {
				this.setStatus(errorStatus);
			}
		}
		return playlist;
		 
	}
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf needs the stored string to be a
	 * PlaylistStatus constant name, and saveStatus writes exactly that.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist ) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist (for example, nothing loaded yet) or a null or empty filename with
	 * ERROR_SAVING. Otherwise it wraps the playlist in a new loader held in the loader field;
	 * onDestroy leaves that loader alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		

		setStatus(PlaylistStatus.SAVING);

		this.loader = new Playlist.PlaylistLoader(playlist);
		
		if (this.loader != null) {
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		
	}
	
	
	/**
	 * Every status change goes through here, so the field and the stored preference stay the same.
	 */
	private void setStatus(PlaylistStatus status ) {
		this.status = status;
		this.saveStatus(PREF_KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
		
	}


	private void saveStatus(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				prefsEditor.commit();
			}
		}
		
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast path can use it; the broadcasts
		// stay inside this app's process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		
		// An unfinished load is marked cancelled, but a save in progress is not, so destroying the
		// service does not cancel a save.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
		
	}
	
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	
            	this.setStatus(PlaylistStatus.LOADING);

        		Playlist playlist = null;
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// If the extra is missing, the maximum age defaults to 86,400,000 ms, which is one
        		// day. createLoadIntent always puts 0, which turns the check off.
        		final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        		if (filename == null || "".equals(filename)) {
        			this.setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		} else {
        			playlist = this.loadPlaylist(filename, maxAgeMillisecs);
        			// Cancellation is tested before the null result, so a cancelled load is
        			// reported as CANCELLED_LOADING and not as PLAYLIST_NOT_LOADED.
        			if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			} else if (playlist == null) {
        				
        				Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// The status here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING
        				// when the loader failed, because loadPlaylist sets no status in that
        				// case.
        				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        				
        				this.broadcastManager.sendBroadcast(broadcastIntent);
        				
        			} else {
            		
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                		// currentPlaylist is set before the broadcast, so receivers that call
                		// getCurrentPlaylist already get the new playlist.
                		currentPlaylist = playlist;
            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			
                		this.broadcastManager.sendBroadcast(broadcastIntent);
        			}
        			
        		}
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	
            	this.setStatus(PlaylistStatus.EXPANDING);

        		// only expand currentPlaylist if it exists
            	Playlist sourcePlaylist = currentPlaylist;
        		// stays null unless the build succeeds; null leads to ERROR_EXPANDING further
        		// down.
        		Playlist expandedPlaylist = null;
            	
            	if (sourcePlaylist != null) {
            		
            		String sourcePlaylistId = sourcePlaylist.id;
            		
            		// The four resource ids must name string-array resources; the arrays are
            		// passed to addTracks together.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// An empty filename turns off saving after expansion, even if
            		// EXTRA_SAVE_AFTER_EXPANDING is true.
            		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		

            		// A cancel that came earlier stops the expansion before any resources are
            		// read; the error broadcast carries the source playlist id.
            		if (this.cancelled) {
            			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, sourcePlaylistId);
            			expandedPlaylist = null;
            			return;
            		} else {
            			
	            		// retrieve the supplemental collections of data that complement the original playlist data
	            		Resources res = getResources();
	            		if (sourcePlaylist != null && res != null) {
	            			
	            			// The expander takes the source playlist's id, name, folder and source
	            			// fields, so the expanded playlist keeps the same identity and
	            			// location data.
	            			this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
	            			if (this.expander != null) {
	            				
		            			final String[] files = res.getStringArray(filesResId);
		            			final String[] titles = res.getStringArray(titlesResId);
		            			final String[] descriptions = res.getStringArray(descriptionsResId);
		            			final String[] trackTypes = res.getStringArray(trackTypesResId);
		
		            			this.expander.folderPath = sourcePlaylist.folderPath;
		            			this.expander.source = sourcePlaylist.source;
		            			this.expander.sourceType = sourcePlaylist.sourceType;
		            			this.expander.sourceId = sourcePlaylist.sourceId;
		            			
		            			expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
	            			}
	            		}
            		}
            			
            		// Catches a cancel from onStartCommand or onDestroy that arrived while
            		// addTracks or build was running.
            		if (this.expander != null && this.expander.isCancelled()) {
            			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, sourcePlaylistId);
            		} else {
            			
	            		if (expandedPlaylist != null) {
	            			this.setStatus(PlaylistStatus.EXPANDED);

	            			// AudioService is passed the source playlist, before currentPlaylist
	            			// is replaced by the expanded one.
	            			AudioService.onPlaylistExpanded(sourcePlaylist);
	
	                		Intent broadcastIntent = new Intent();
	                		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
	                		currentPlaylist = expandedPlaylist;
	                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                		
	                		this.broadcastManager.sendBroadcast(broadcastIntent);
	            			
	            			// Saving starts only after the EXPANDED broadcast, so the status moves
	            			// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
	            			if (saveAfterExpanding) {
	            				savePlaylist(expandedPlaylist, filename);
	            			}
	            		} else {
	            			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                		broadcastError(null, sourcePlaylistId);
	            		}
            		}
            	} else {
            		// With no current playlist there is nothing to expand, so the error broadcast
            		// carries neither a filename nor an id.
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// The save uses currentPlaylist, so it needs a successful load or expansion first;
            	// if there is none, savePlaylist reports ERROR_SAVING.
            	this.setStatus(PlaylistStatus.SAVING);

            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

	/**
	 * EXTRA_STATUS is read from the status field, so callers set the status before they call this.
	 * Filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
		
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Reads the stored status, not the field, so it works from any component without a running
	 * service. It returns the last status written, even one left behind by a destroyed service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
    
	/**
	 * Runs on the main thread before the intent joins the worker queue, so a cancel affects the
	 * job already running instead of waiting behind it. After flagging cancellation it calls
	 * stopSelf. super still queues the cancel intent, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
	        final String action = intent.getAction();
	        
	        if (ACTION_CANCEL.equals(action)) {
	        	this.cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	stopSelf();
	        }
		}
		
		return super.onStartCommand(intent, flags, startId);
		
	}
}
