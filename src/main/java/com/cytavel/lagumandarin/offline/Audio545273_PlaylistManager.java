/*
 * An IntentService that loads, expands and saves playlists on its single worker thread, one queued
 * intent at a time, and reports each outcome through LocalBroadcastManager. Every phase goes
 * through setStatus, which keeps the value in a field and also writes it to private
 * SharedPreferences, so the static readStatus and is… helpers can poll progress without a
 * reference to the service. A loaded or expanded playlist is kept in the static currentPlaylist.
 * EXPAND and SAVE act on that playlist, so a load or setCurrentPlaylist must come first. Cancel
 * intents are handled in onStartCommand on the main thread: it sets a flag, cancels the active
 * loader and expander, and stops the service.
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
 * The playlist manager loads, expands and saves playlists in the
 * background and broadcasts the results back to the activity using
 * the Local Broadcast Manager.  <br/><br/>
 * 
 * @see android.app.IntentService
 * @see android.support.v4.content.LocalBroadcastManager
 */
public class Audio545273_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast copy
	 * it into EXTRA_STATUS. It is volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager 
		broadcastManager;
    private static final String PACKAGE = "com.cytavel.lagumandarin.offline.Audio545273";
    public static final String  PREFIX = PACKAGE + ".PlaylistManager." ;
    private static final String PREFERENCES_NAME = PACKAGE + ".PlaylistManager" ;    
    /**
     * Extras use their own prefix, not one built from PACKAGE, so receivers must match these
     * constants rather than PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.cytavel.lagumandarin.offline.PlaylistManager.extra." ;
    /**
     * Each load or save replaces the loader and each expand replaces the expander. They stay
     * reachable so that onStartCommand and onDestroy, on the main thread, can cancel whichever one
     * is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent. Once set, it stays true for the rest of this service instance,
     * so later loads and expands in the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a service instance, which ends once its queue is empty. It
     * is shared with getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
           
    // Actions
    public static final String 
    	ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String 
    	ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String 
		ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String 
		ACTION_CANCEL = PREFIX + "action.CANCEL";
    
    // Broadcasts
    public static final String 
    	BROADCAST_PLAYLIST_LOADED = 
    		PREFIX + "broadcast." + "PLAYLIST_LOADED" ;
    public static final String 
    	BROADCAST_PLAYLIST_NOT_LOADED = 
    		PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED" ;
    public static final String 
    	BROADCAST_ERROR = 
    		PREFIX + "broadcast." + "ERROR" ;
    public static final String 
		BROADCAST_PLAYLIST_SAVED = 
    		PREFIX + "broadcast." + "PLAYLIST_SAVED" ;
    public static final String 
		BROADCAST_PLAYLIST_EXPANDED = 
    		PREFIX + "broadcast." + "PLAYLIST_EXPANDED" ;
    
    // Extras
	public static final String 
	    EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String 
	    EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String 
	    EXTRA_MAX_AGE_IN_MILLISECS = 
	    	EXTRA_PREFIX + "MAX_AGE_MILLISECS";    
    public static final String 
		EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "PLAYLIST_ID" ; 
    public static final String
    	EXTRA_FILES_RES_ID = 
    		EXTRA_PREFIX + "FILES_RES_ID" ; 
    public static final String
		EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "TITLES_RES_ID" ; 
    public static final String
		EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID" ; 
    public static final String
		EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID" ; 
    public static final String 
		EXTRA_SAVE_AFTER_EXPANDING = 
	    	EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    // Default values
    private static final long 
    	ONE_DAY_IN_MILLISECS = 
	    	24 * 60 * 60 * 1000;

 	public Audio545273_PlaylistManager() {
		super( "Audio545273_PlaylistManager" );
	}
  
    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist, so the saved file
     * is used however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(
            ACTION_LOAD,
			null,
			ctx,
			Audio545273_PlaylistManager.class);
        intent.putExtra( 
    		EXTRA_FILENAME, filename );
        intent.putExtra( 
    		EXTRA_MAX_AGE_IN_MILLISECS, 0L );
        return intent;
    }

    /**
     * Returns the playlist only when the loader succeeds and the file is young enough; otherwise
     * it returns null. If the loader ends cancelled or failed without throwing, the status is left
     * unchanged, which is LOADING when called from onHandleIntent.
     */
    private Playlist loadPlaylist(
		String filename, long maxAgeInMillisecs) {
        Playlist thePlaylist = null ;

        loader = new Playlist.PlaylistLoader();
        if( loader == null ) return thePlaylist ;
        try {
        	// The time is taken before loading, so the time spent reading the file does not count
        	// toward its age.
        	long currentTime    = System.currentTimeMillis();
            loader.load( this, filename );
            if( !loader.isCancelled() &&
                !loader.isFailed()) {
                // Example: with a timestamp 90,000,000 ms before now and the one-day default, the
                // file is older than 86,400,000, so the status is STALE and the result is null. A
                // negative age, meaning a timestamp in the future, is also treated as stale.
                long fileAge = currentTime - loader.timestamp;
                if( maxAgeInMillisecs > 0 &&
                   ( fileAge < 0 || fileAge > maxAgeInMillisecs )) {
                    setStatus( PlaylistStatus.STALE );
                    thePlaylist = null;                    
				} else {
		            // Deserialize the Playlist
	                thePlaylist = loader.read( this );
	                setStatus( PlaylistStatus.FRESH );
	                AudioService.onPlaylistLoaded( thePlaylist );
				}
		    }
        } catch (FileNotFoundException fnf) {
        	setStatus( PlaylistStatus.NOT_FOUND );
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        	setStatus( PlaylistStatus.ERROR_LOADING );
        }
       
        return( thePlaylist );
    }
    
    /**
     * Reads the value written by saveStatus under the same key. Because saveStatus stores enum
     * names, valueOf maps them back. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus( ContextWrapper ctx ) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = ctx.getSharedPreferences(
    		PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if((preferences != null) &&
    	   (preferences.contains( "STATUS" ))) {
    		status = PlaylistStatus.valueOf(
    			preferences.getString(
    				"STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return( status );
    }

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Lets other code provide the playlist that EXPAND and SAVE act on without loading it here.
	 */
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
    
    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast before any file work. Used both for SAVE and after an expand.
     */
    private void savePlaylist(
		Playlist playlist, String filename ) {
        if((playlist == null) ||
           (filename == null) ||
           ("".equals( filename ))) {
        	setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return ;
        }

        setStatus( PlaylistStatus.SAVING );
        loader = new Playlist.PlaylistLoader( playlist );
        if( loader == null ) return ;
        try {
        	loader.save( this, filename );
      	    setStatus( PlaylistStatus.SAVED );
            broadcastPlaylistSaved( filename );
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        	setStatus( PlaylistStatus.ERROR_SAVING );
        	broadcastError( filename, null );
        }        
    }

	/**
	 * Callers set the status before broadcasting. commit() writes synchronously, so a receiver
	 * that calls readStatus() sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

    private void broadcastPlaylistSaved(String filename ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Signal that the save was successful
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( intent );
	}

    /**
     * The key is "STATUS" at every call site shown, which is the key readStatus looks up.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = 
        	this.getSharedPreferences( 
        		PREFERENCES_NAME, Context.MODE_PRIVATE );
        if( preferences != null ) {
	        SharedPreferences.Editor editor = 
	        	preferences.edit();
	        if( editor != null ) {
		        editor.putString( key, value.name() );
		        editor.commit();
	        }
        }
	}

	/**
	 * Includes the current status name so receivers can tell which phase failed. The filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(
		String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Report the status that caused the error
		intent.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}

	/**
     * Perform background processing based on the Intent passed in.
     * 
     * @param intent
     */
	@Override
	protected void onHandleIntent(Intent intent) {
    	// Runs on the IntentService worker thread, so intents are handled one after another and
    	// never overlap.
    	if(intent == null) {
    		return;
    	}
        final String action = intent.getAction() ;

        if( ACTION_LOAD.equals( action )) {
        	setStatus( PlaylistStatus.LOADING );
            // Retrieve the filename you want to load
            String fileName = 
            	intent.getStringExtra( EXTRA_FILENAME );
            // Get the max age in milliseconds for the cached
            // Playlist (0 = always use cached value)
            long maxAgeInMillisecs = 
            	intent.getLongExtra( 
            		EXTRA_MAX_AGE_IN_MILLISECS, 
            		ONE_DAY_IN_MILLISECS );
            if(( fileName == null ) || "".equals( fileName )) {
            	setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( fileName, null );
                return ;
            }
            
    		// Load the Playlist. Action!
        	Playlist playlist = loadPlaylist(
        		fileName, maxAgeInMillisecs );
	        // Checked after loading. Any of the three cancellation signals wins over the load
	        // result, even a successful one.
	        if( cancelled || 
	        	(loader != null && loader.isCancelled()) ||
	            (expander != null && expander.isCancelled())) {
	        	setStatus( PlaylistStatus.CANCELLED_LOADING );
	            broadcastError( fileName, null );
	            return ;
	        }
        
	        // On success, currentPlaylist is set before the broadcast is sent, so a receiver that
	        // calls getCurrentPlaylist gets the new playlist.
	        if( playlist != null ) {
		            Intent resultIntent = new Intent();
		            resultIntent.setAction( BROADCAST_PLAYLIST_LOADED );
		            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		              
		            // Save the loaded Playlist for Audio545273
		            currentPlaylist = playlist;
					resultIntent.putExtra( EXTRA_FILENAME, fileName );
          		    resultIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
		      		broadcastManager.sendBroadcast( resultIntent );
        	} else {
	            Intent resultIntent = new Intent();
	            resultIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
	            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	              
			    // Signal that the load was not successful
			    resultIntent.putExtra( EXTRA_STATUS, status.name() );
			    resultIntent.putExtra( EXTRA_FILENAME, fileName );
    		    broadcastManager.sendBroadcast( resultIntent );
        	}
        } else if( ACTION_EXPAND.equals( action )) {
        	setStatus( PlaylistStatus.EXPANDING );
    		// Expand the Playlist that is currently loaded
            Playlist sourcePlaylist = currentPlaylist;
            if( sourcePlaylist != null ) {
    			String playlistId = sourcePlaylist.id;
            	// Each resource id defaults to 0, which is not a valid resource, so getStringArray
            	// would throw Resources.NotFoundException. Callers must supply all four ids.
            	int filesResId = 
            		intent.getIntExtra( 
            			EXTRA_FILES_RES_ID, 
            			0 );
            	int titlesResId = 
            		intent.getIntExtra( 
            			EXTRA_TITLES_RES_ID, 
            			0 );
            	int descriptionsResId = 
            		intent.getIntExtra( 
            			EXTRA_DESCRIPTIONS_RES_ID, 
            			0 );
            	int trackTypesResId = 
            		intent.getIntExtra( 
            			EXTRA_TRACK_TYPES_RES_ID, 
            			0 );
	            String filename = 
	            	intent.getStringExtra( EXTRA_FILENAME );
            	// An empty filename turns saving off, but a null filename passes this check.
            	// savePlaylist then rejects it with ERROR_SAVING after the expand has already been
            	// broadcast.
            	boolean saveAfterExpanding =
	            	!"".equals(filename) && intent.getBooleanExtra( 
            			EXTRA_SAVE_AFTER_EXPANDING, false );
            	Playlist playlist = null;
 	            
    			// Expand the Playlist. Action!
            	if( cancelled ) {
    	        	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
    	            broadcastError( null, sourcePlaylist.id );
            		playlist = null;
            		return ;
    	        } else if ( sourcePlaylist != null ) {
    	            final Resources res = this.getResources() ;
    	            if( res != null ) {
		            	expander = 
		                	new Playlist.PlaylistExpander(
		            			sourcePlaylist.id, 
		            			sourcePlaylist.name );
    		            if( expander != null ) {
    	        			String[] files = 
    	                	     res.getStringArray( filesResId );
    	        			String[] titles = 
    	            	    	 res.getStringArray( titlesResId );
    	        			String[] descriptions = 
    	                	     res.getStringArray( descriptionsResId );
    	        			String[] trackTypes = 
    	                	     res.getStringArray( trackTypesResId );
    	        			
    	        			expander.author = sourcePlaylist.author;
    	        			expander.language = sourcePlaylist.language;
    	        			expander.category = sourcePlaylist.category;
    	        			expander.version = sourcePlaylist.version;
    	        			// The expander takes the source id and name, copies its author,
    	        			// language, category and version, adds the four resource arrays as
    	        			// tracks, and builds the new playlist.
    	        			playlist = 
    	        				(expander.addTracks( 
    	        					files, titles, descriptions, trackTypes))
    	        						.build();
    	        		}
    	            } 
    	        } 
    	        // Cancellation is checked after building, so a cancelled expand reports
    	        // CANCELLED_EXPANDING even if build returned a playlist.
    	        if(( expander != null ) &&
    		       ( expander.isCancelled())) {
    	        	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
    	            broadcastError( null, playlistId );
            		return ;
    		    }
				// On success, the expanded playlist replaces currentPlaylist before the broadcast.
				// If saving was requested, the status then moves on to SAVING and then SAVED or
				// ERROR_SAVING.
				if( playlist != null ) {
					setStatus( PlaylistStatus.EXPANDED );
			        // Notify the audio service with the Playlist that was expanded
			        AudioService.onPlaylistExpanded( sourcePlaylist );
			            Intent resultIntent = new Intent();
			            resultIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
			            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			              
			            // Save the expanded Playlist for Audio545273
			            currentPlaylist = playlist;
	          		    resultIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
			      		broadcastManager.sendBroadcast( resultIntent );
	        		if( saveAfterExpanding ) {
	        			savePlaylist( playlist, filename );
	        			return;
	        		}
				} else {
	 	        	setStatus( PlaylistStatus.ERROR_EXPANDING );
	 	            broadcastError( null, playlistId );
				}
            } else {
 	        	setStatus( PlaylistStatus.ERROR_EXPANDING );	        	
 	            broadcastError( null, null );
            }
        } else if( ACTION_SAVE.equals( action )) {
        	// Saves currentPlaylist. If none is loaded, savePlaylist reports ERROR_SAVING.
        	setStatus( PlaylistStatus.SAVING );	        	
            // Retrieve the filename to save to
            String filename = 
            	intent.getStringExtra( EXTRA_FILENAME );
    		
            // Retrieve the current Playlist for Audio545273
            Playlist playlist = currentPlaylist;
        	savePlaylist( playlist, filename );
        } else if( ACTION_CANCEL.equals( action )) {
        	// Cancelling is handled in onStartCommand()
        }
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled. Every broadcast helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	// The loader is left alone while a save is in progress. A pending or running expander is
    	// cancelled in every case.
    	if( status != PlaylistStatus.SAVING ) {
    		if(( loader != null ) &&
    		   ( loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if((expander != null) &&
    	   (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so any component with a
	 * context can call them while the service runs.
	 */
	static boolean isExpanding( ContextWrapper ctx ) {
		PlaylistStatus playlistStatus = readStatus(ctx);
		return (playlistStatus == PlaylistStatus.EXPANDING);		
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = readStatus(ctx);
		return ((playlistStatus == PlaylistStatus.LOADING) ||
				(playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = readStatus(ctx);
		return ((playlistStatus == PlaylistStatus.SAVING) ||
				(playlistStatus == PlaylistStatus.EXPANDING));
	}

	/* 
	 * Called each time startService( Intent ) is executed.
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(
		Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy. stopSelf then ends the service, which leads to onDestroy. super still
		// queues the cancel intent, and onHandleIntent does nothing with it.
		if(( null != intent ) &&
		   ( ACTION_CANCEL.equals( intent.getAction() ))) {
					cancelled = true;
					if( loader != null ) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if( expander != null ) {
						expander.cancel();
					}
					stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
