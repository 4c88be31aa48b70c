/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every status change goes through setStatus, which
 * keeps it in a volatile field and commits it to SharedPreferences so the static readStatus
 * helpers can report it to other components. The playlist last loaded or expanded lives in a
 * static field; expanding takes it as the source and saving writes it out. Cancel intents are
 * caught in onStartCommand on the main thread, which flags the running loader or expander so the
 * worker sees the cancellation when it checks.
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

public class PlaylistManager extends IntentService {
	final static String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";
	final static String EXTRA_FILENAME =
		"com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS =
		"com.cytavel.lagumandarin.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";
	final static String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";
	final static String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";
	final static String EXTRA_FILES_RES_ID =
		"com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID =
		"com.cytavel.lagumandarin.offline.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID =
		"com.cytavel.lagumandarin.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID =
		"com.cytavel.lagumandarin.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING =
		"com.cytavel.lagumandarin.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";
	/**
	 * Preference key under which storeStatus keeps the status name and readStatus reads it back.
	 */
	final static String KEY_STATUS = "STATUS";
	final static String EXTRA_STATUS =
		"com.cytavel.lagumandarin.offline.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST_ID =
		"com.cytavel.lagumandarin.offline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so the broadcast methods can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared through getCurrentPlaylist and setCurrentPlaylist; the loaded and expanded broadcasts
	 * replace it before sending so receivers see the new playlist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return "com.cytavel.lagumandarin.offline.Audioplayer_1582784054_8c29399aa6.PlaylistManager.";
	}
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
	 * intent is read whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFilename) {
		final Intent
		intent = new Intent(ACTION_LOAD, null, ctx, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status key is stored; because the status lives in a private
	 * preference file, any ContextWrapper can read it without a service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			ctx.getSharedPreferences("com.cytavel.lagumandarin.offline.Audioplayer_1582784054_8c29399aa6.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
			status =
				PlaylistStatus.valueOf(
					prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	/**
	 * Each helper reads the stored status afresh, so it reflects the last committed setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public PlaylistManager() {
		super("Audioplayer_1582784054_8c29399aa6_PlaylistManager");
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
				// passes 0, which disables the check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					// Cancellation is checked after loading returns, so a cancelled load is
					// reported as CANCELLED_LOADING even if a playlist came back.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, playlistFilename);
					} else {
						// The not-loaded broadcast carries the status loadPlaylist left, such as
						// STALE or NOT_FOUND.
						broadcastPlaylistNotLoaded(playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The source is the playlist last loaded or expanded; with none, expanding reports
				// ERROR_EXPANDING with no filename or id.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				String sourcePlaylistId = null;
				if (sourcePlaylist != null) {
					sourcePlaylistId = sourcePlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving whatever the flag says; a null filename
					// does not, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						"".equals(playlistFilename) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Only a cancel that arrived before this point stops here; one arriving during
					// addTracks is caught through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before the tracks are added so
							// onStartCommand and onDestroy can cancel it while it runs.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId), titles = resources.getStringArray(titlesResId), descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								expander.artwork = sourcePlaylist.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null  && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						// EXPANDED is set and broadcast before any save, so receivers learn of the
						// expansion even if the later save fails.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist; if none is set, or the filename is null or
				// empty, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// The loader's state is set directly; loadPlaylist and onHandleIntent see it
				// through isCancelled once load returns.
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
	public void onDestroy() {
		// While saving, loader holds the PlaylistLoader being written, so it is left alone to let the
		// write finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// A pending or running expansion is cancelled even while saving, unlike the loader.
		if (expander != null
				&& (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/*
	 * Loads the playlist stored in the given file; returns null and
	 * records the status when it is missing, stale or unreadable.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load so the age is measured from when loading started.
				final long
				nowMillis = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled()
						&& !loader.isFailed()) {
					final long
					ageMillis = nowMillis - loader.timestamp;
					// Example: with maxAgeMillis 86400000, a file stamped 90000000 ms before now
					// is STALE; a timestamp after now gives a negative age, also STALE; with
					// maxAgeMillis 0 the file is always read.
					if (maxAgeMillis > 0
							&& (ageMillis < 0
								|| ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						// If the loader ends cancelled or failed without throwing, no status is
						// set here and null is returned.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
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

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// errorSaving becomes false only after save returns without an IOException, so a null
		// playlist, a null or empty filename, or a failed write all end in ERROR_SAVING and an
		// error broadcast.
		boolean errorSaving = true;
		if (playlist != null
				&& playlistFilename != null
				&& !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; onDestroy leaves it
			// running while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(playlistFilename);
					errorSaving = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	private void storeStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs =
			getSharedPreferences("com.cytavel.lagumandarin.offline.Audioplayer_1582784054_8c29399aa6.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it is sent.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String playlistFilename) {
		// A null playlist sends nothing and leaves the current playlist unchanged.
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	private void broadcastPlaylistNotLoaded(String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	private void broadcastSaved(String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which step failed or was cancelled; filename and
		// id are added only when known, so receivers must allow for either being absent.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
