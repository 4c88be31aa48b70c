/*
 * Runs playlist load, expand and save requests one after another on a background worker and
 * reports each result as a local broadcast. onHandleIntent picks the branch by action. LOAD reads
 * a file through a PlaylistLoader and rejects it if it is too old. EXPAND builds a larger playlist
 * from string-array resources with a PlaylistExpander. SAVE writes the playlist through a loader.
 * The loaded or expanded playlist is kept in the static currentPlaylist, so LOAD (or
 * setCurrentPlaylist) must come before EXPAND or SAVE. CANCEL is handled on the main thread in
 * onStartCommand by setting the shared cancelled, loader and expander fields that the worker
 * checks.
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
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each step's
 * status is kept in shared preferences so other components can read it through readStatus without
 * binding to the service.
 */
public class Audioplayer_1582784999_faf4796e6f_PlaylistManager extends IntentService {
	/**
	 * Set in the static block; actions and broadcasts share this long prefix, and other classes
	 * get it through getActionPrefix.
	 */
	private static final String ACTION_PREFIX;
	
	private static final String EXTRA_PREFIX;
	private static final String ACTION_LOAD;
	private static final String EXTRA_FILENAME;
	private static final String EXTRA_MAX_AGE_MILLISECS;
	private static final String ACTION_SAVE;
	private static final String ACTION_EXPAND;
	private static final String EXTRA_FILES_RES_ID;
	private static final String EXTRA_TITLES_RES_ID;
	private static final String EXTRA_DESCRIPTIONS_RES_ID;
	private static final String EXTRA_TRACK_TYPES_RES_ID;
	private static final String EXTRA_SAVE_AFTER_EXPANDING;
	private static final String ACTION_CANCEL;

	private static final String STATUS_PREFS_FILE;
	private static final String STATUS_PREFS_KEY;

	private static final String BROADCAST_PREFIX;
	private static final String BROADCAST_PLAYLIST_LOADED;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED;
	private static final String BROADCAST_PLAYLIST_SAVED;
	private static final String BROADCAST_PLAYLIST_EXPANDED;
	private static final String BROADCAST_ERROR;
	private static final String EXTRA_PLAYLIST_ID;
	private static final String EXTRA_STATUS;
	
	/**
	 * Set in onCreate; every result goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process hear them.
	 */
	private LocalBroadcastManager broadcastManager;

	static {
		String prefix = "com.cytavel.lagumandarin.offline." + "Audioplayer_1582784999_faf4796e6f" + "." + "PlaylistManager.";
		
		ACTION_PREFIX = prefix;
		
		// extras use a shorter prefix than actions and broadcasts
		EXTRA_PREFIX = "com.cytavel.lagumandarin.offline." + "PlaylistManager."; ACTION_LOAD = prefix + "action.LOAD";
		ACTION_SAVE = prefix + "action.SAVE";
		
		ACTION_CANCEL = prefix + "action.CANCEL";
		ACTION_EXPAND = prefix + "action.EXPAND";
		
		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
		
		// readStatus reads this file, so renaming it loses the stored status and callers see
		// UNKNOWN.
		STATUS_PREFS_FILE = "com.cytavel.lagumandarin.offline." + "Audioplayer_1582784999_faf4796e6f" + "." + "PlaylistManager";
		STATUS_PREFS_KEY = "STATUS";

		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
		
		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

		BROADCAST_PREFIX = prefix;
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	}
	
	/**
	 * Static so it outlives each service instance; LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent sets it on the
	 * worker thread; broadcastError copies it into each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel whatever job the worker is
	 * running; savePlaylist reuses this field for its own loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once a CANCEL sets it, it stays true for this instance, so any later LOAD or EXPAND in the
	 * same queue ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1582784999_faf4796e6f_PlaylistManager() {
		super("Audioplayer_1582784999_faf4796e6f_PlaylistManager");
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf with no start id stops the service whatever later requests were
				// started.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) { 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, so a file with any timestamp is
	 * read; only an intent without this extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582784999_faf4796e6f_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Each branch sets its status first, so readStatus reports the step while it runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A missing or empty name fails before any loader is made; a null name also leaves
				// the filename extra out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading because a mid-load CANCEL only flips flags; an expander
				// cancelled during an earlier EXPAND also makes this load count as cancelled.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The broadcast carries the status loadPlaylist left, so receivers can tell STALE
				// from NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a loaded playlist replaces currentPlaylist; a failed load keeps the
						// previous one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}

				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on whatever LOAD or setCurrentPlaylist left; with none it fails as
				// ERROR_EXPANDING.
				Playlist playlistToExpand = currentPlaylist;
				
				Playlist expandedPlaylist;
				
				String playlistId;
				
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// All four ids must be supplied; a missing one becomes 0, and getStringArray
				// throws Resources.NotFoundException for an id that names no array.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Needs the flag and a non-empty name; a null name passes this test, and
				// savePlaylist then ends with ERROR_SAVING.
				boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					expandedPlaylist = null;
					return;
				} else {
					expandedPlaylist = playlistToExpand;
					
					if (expandedPlaylist != null) {
						Resources resources = getResources();
	
						if (resources != null) {
							// A new expander for each request copies the id, name, album, genre,
							// artist and artwork, and build() returns a new playlist that adds
							// tracks from the four arrays.
							expander = new Playlist.PlaylistExpander(expandedPlaylist.id, expandedPlaylist.name);
							
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.album = expandedPlaylist.album;
								expander.genre = expandedPlaylist.genre;
								expander.artist = expandedPlaylist.artist;
								expander.artwork = expandedPlaylist.artwork;
								
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					}
				}

				// Catches a cancel that arrived during addTracks or build, since the cancelled
				// field is only checked before expansion starts.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlistToExpand);
				
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// From here a later SAVE writes the expanded playlist.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				if (shouldSave) {
					// Runs in the same request, so the status goes from EXPANDED to SAVING, then
					// to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
				
				return;
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// savePlaylist reports ERROR_SAVING if no playlist is set or the filename is null
				// or empty.
				Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough. Otherwise it returns null with the status set, or left at LOADING when the
	 * loader fails without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return playlist;
		}

		try {
			// Taken before load so the time spent loading does not add to the file's age.
			long now = System.currentTimeMillis();

			loader.load(this, filename);

			if (loader.isCancelled() || loader.isFailed()) {
				// nothing to read
			} else {
				// Example: a file stamped 1,000, loaded at 90,001,000 with the default limit of
				// 86,400,000, is 90,000,000 old and so STALE. A negative age (a timestamp in the
				// future) is stale too, and a limit of 0 or less skips the check.
				long timestampMilliSecs = now - loader.timestamp;

				if (maxAgeMilliSecs > 0 && (timestampMilliSecs < 0 || timestampMilliSecs > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					
					return playlist;
				}

				playlist = loader.read(this);
			
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Puts a loader built from the playlist into the loader field, so onDestroy's SAVING check is
	 * what keeps this write from being cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			// SAVED and its broadcast follow only a save that returned without an IOException.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field and the stored preference are kept in step. commit() writes before returning,
		// so readStatus sees the new value at once.
		status = newStatus;
		putStatus(STATUS_PREFS_KEY, newStatus);
	}
	
	/**
	 * Mode 0 is Context.MODE_PRIVATE; the enum is stored by name so readStatus can restore it with
	 * valueOf.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(STATUS_PREFS_FILE, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries only the filename; receivers read the saved playlist from getCurrentPlaylist if they
	 * need it.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * One ERROR action covers both failures and cancels, and the status extra tells them apart;
	 * the filename and id extras are added only when known.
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
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Static and takes any ContextWrapper, so other components can read the last step with no
	 * running instance; it gives UNKNOWN until a status is stored, and valueOf throws on a stored
	 * name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(STATUS_PREFS_FILE, 0);
		
		if (settings != null && settings.contains(STATUS_PREFS_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Stored status survives the process, so a run that stopped mid-step keeps this true until the
	 * next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * SAVING is also set while an EXPAND request that asked to save after expanding writes its
	 * file.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
