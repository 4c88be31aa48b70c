package com.cytavel.lagumandarin.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import com.cytavel.lagumandarin.offline.Playlist.PlaylistExpander;
import com.cytavel.lagumandarin.offline.Playlist.PlaylistLoader;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audioplayer_1582784329_5ab2cb8707_PlaylistManager extends IntentService
{
	// Actions handled by this service.
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Parameters for the actions to be performed.
	private static final String EXTRA_FILENAME = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Parameters for the broadcasts generated.
	private static final String EXTRA_PLAYLIST_ID = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.STATUS";

	// Defines the broadcasts sent by this class.
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Playlist being worked on.
	private static Playlist currentPlaylist;
	// Used to load and save the playlists.
	private volatile PlaylistLoader loader;
	// Used to manage the expansion of the playlists.
	private volatile PlaylistExpander expander;
	// Whether 'cancel' has been requested.
	private volatile boolean cancelled;
	// Broadcasts any messages to interested parties.
	private LocalBroadcastManager broadcaster;
	// Status of the latest operation on a playlist.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audioplayer_1582784329_5ab2cb8707_PlaylistManager()
	{
		// IntentService queues each intent and handles them one at a time on a worker thread named
		// by this string.
		super("Audioplayer_1582784329_5ab2cb8707_PlaylistManager");
	}


	/**
	 * Loads a playlist.
	 *
	 * @param context         Calling context.
	 * @param filename        Name of the file for the playlist to be loaded.
	 * @return                The Intent to start the loading operation.
	 */
	static Intent loadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
								   Audioplayer_1582784329_5ab2cb8707_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero disables the check for stale copies.
		long maxAgeMillisecs = 0L;
		// Because the extra is always set here, the one-day default in onHandleIntent never
		// applies to intents from this method.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

		return intent;
	}


	/**
	 * Loads a playlist, unless the available copy of the playlist is older
	 * than a given maximum age.
	 *
	 * @param filename      Name of the file for the playlist to be loaded.
	 * @param maxAgeMillisecs
	 * 						Maximum age to consider a copy of the playlist
	 * 						to be fresh, in milliseconds. If it is zero or
	 * 						negative, the age is not checked.
	 * @return             	The loaded playlist, or null if it could not be
	 * 						loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new PlaylistLoader();

		if (loader == null)
			return playlist;

		try
		{
			// The time is taken before loading, so the time spent reading the file does not add to
			// the playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isFailed() || loader.isCancelled())
			{
				return playlist;
			}

			long lastModified = loader.timestamp;
			// With a one-day limit of 86,400,000 ms and a copy modified 36 hours earlier, elapsed
			// is 129,600,000 and the copy is stale. A negative elapsed, meaning a modification
			// time in the future, also counts as stale.
			long elapsed = now - lastModified;
			// Check whether the playlist is older than the maximum allowed age.
			if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// A stale copy returns before this point, so it is never built or passed to
			// AudioService.
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException exception)
		{
			// FileNotFoundException extends IOException, so this catch must stay before the
			// general one. Otherwise NOT_FOUND would never be set.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}


	/**
	 * Gets the last status of this service from the persistent data.
	 *
	 * @param context
	 *            Context to be used to read the shared data.
	 * @return Current status of the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This preferencesName and the "STATUS" key must match those in saveStatus, or the persisted status is
		// never read back.
		String preferencesName = "com.cytavel.lagumandarin.offline.Audioplayer_1582784329_5ab2cb8707.PlaylistManager";
		SharedPreferences preferences = context.getSharedPreferences(preferencesName,
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			String statusName = preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for any stored name that is not a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}


	/**
	 * Gets the string used as the getActionPrefix for the names of the actions
	 * handled and the broadcasts sent by this service.
	 *
	 * @return String with the getActionPrefix.
	 */
	public static String getActionPrefix()
	{
		return "com.cytavel.lagumandarin.offline.Audioplayer_1582784329_5ab2cb8707.PlaylistManager.";
	}


	/**
	 * Sets the current playlist.
	 *
	 * @param playlist
	 *            Playlist to be used as the current one.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * Saves the playlist.
	 *
	 * @param playlist
	 * 						Playlist to be saved.
	 * @param filename
	 * 						Name of the file where to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		IOException exception = null;

		// Null or empty input is rejected before any loader is created. When the file name is
		// null, the error broadcast carries no file name.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Create a loader that handles all the saving actions.
		loader = new PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}

		// Save the playlist and broadcast its status.
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		}
		catch (IOException e)
		{
			exception = e;
		}

		if (exception != null)
		{
			exception.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}



	/**
	 * Checks if the expansion of a playlist is currently in progress.
	 *
	 * @return 'true' if the playlist is being expanded; 'false' otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Checks if the loading of a playlist is currently in progress.
	 *
	 * @return 'true' if the playlist is being loaded; 'false' otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		// EXPANDING also counts as loading, so isLoading and isSaving are both true during an
		// expansion.
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Checks if the saving of a playlist is currently in progress.
	 *
	 * @return 'true' if the playlist is being saved; 'false' otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Sets the status of the current operation and saves it.
	 *
	 * @param status
	 * 						Status to be set.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The in-memory copy feeds the broadcasts. The persisted copy serves the static is*
		// checks, which run without a service instance.
		this.status = status;
		saveStatus("STATUS", status);
	}


	/**
	 * Sends a message after saving a playlist.
	 *
	 * @param filename
	 * 						Name of the file where the playlist has been saved.
	 */
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}


	/**
	 * Saves the name of a status to persistent storage.
	 *
	 * @param key		Key under which to save the value.
	 * @param value		Status to be saved.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		String preferencesName = "com.cytavel.lagumandarin.offline.Audioplayer_1582784329_5ab2cb8707.PlaylistManager";
		SharedPreferences preferences =
			getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		if (preferences == null)
			return;

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
			return;

		editor.putString(key, value.name());
		// commit writes synchronously, so readStatus sees the new value as soon as setStatus
		// returns.
		editor.commit();
	}


	/**
	 * Sends a message after an error during an operation on a playlist.
	 *
	 * @param filename         Name of the file of the playlist, or null.
	 * @param id                ID of the playlist, or null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the in-memory status, so callers must call setStatus before broadcastError
		// for the broadcast to report the right state.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(intent);
	}


	/**
	 * Gets the current playlist.
	 *
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}



	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * A loader that is saving is left running, so destroying the service does not interrupt a
	 * save. Loads and expansions are cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// Stop any operation in progress.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() ||
				expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent. Zero or negative values
			// disable the age check.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			Playlist playlist = null;

			// Check that a file name has been given.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMillisecs);
			// This is checked after loading, so a cancel that arrives while the file is read is
			// reported as CANCELLED_LOADING instead of a result.
			if (cancelled || (loader != null && loader.isCancelled()) ||
				(this.expander != null && this.expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Send a message to the registered receivers, either with the ID
			// of the loaded playlist or with the status of the operation.
			if (playlist != null)
			{
				Intent messageIntent = new Intent();
				messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is set before broadcasting so that receivers calling getCurrentPlaylist
				// see the new playlist.
				setCurrentPlaylist(playlist);
				messageIntent.putExtra(EXTRA_FILENAME, filename);
				messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(messageIntent);
			}
			else
			{
				Intent messageIntent = new Intent();
				messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				messageIntent.putExtra(EXTRA_STATUS, status.name());
				messageIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(messageIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist set by an earlier load. Without one it fails with
			// ERROR_EXPANDING.
			Playlist sourcePlaylist = getCurrentPlaylist();

			if (sourcePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = sourcePlaylist.id;
			// All four resource ids must be supplied, since the default 0 is not a valid resource
			// id.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId =
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name disables saving. A null file name with the flag set still reaches
			// savePlaylist, which rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;

			// Only the flag is checked before building. A cancel that arrives during the expansion
			// is caught by the expander check below.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else
			{
				Resources resources = getResources();
				if (resources != null)
				{
					this.expander = new PlaylistExpander(
							sourcePlaylist.id, sourcePlaylist.name);
					if (this.expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions =
							resources.getStringArray(descriptionsResId);
						String[] trackTypes =
							resources.getStringArray(trackTypesResId);

						// Start from the tracks of the original playlist.
						expander.files = sourcePlaylist.files;
						expander.titles = sourcePlaylist.titles;
						expander.descriptions = sourcePlaylist.descriptions;
						expander.trackTypes = sourcePlaylist.trackTypes;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel that landed while expanding wins over a built result, so nothing is
			// published or saved.
			if (this.expander != null && this.expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(sourcePlaylist);

			// Send a message to the registered receivers with the ID of
			// the expanded playlist.
			Intent messageIntent = new Intent();
			messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is replaced before broadcasting so that receivers reading getCurrentPlaylist
			// get the expanded playlist, not the old one.
			setCurrentPlaylist(expandedPlaylist);
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcaster.sendBroadcast(messageIntent);

			if (!saveAfterExpanding)
				return;

			// Saving runs only after the expanded broadcast, so receivers learn of the new
			// playlist even if the save fails.
			savePlaylist(expandedPlaylist, filename);
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// This saves whatever playlist was last set. If none was set, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because the IntentService queues intents,
			// so a CANCEL would otherwise wait behind the running operation. This is why the
			// fields shared with the worker thread are volatile.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
