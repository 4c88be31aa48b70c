/*
 * Shows one audio playlist as a scrolling list with a player bar, and drives playback through a
 * bound player service and a bound cache service. The playlist comes from a playlist manager
 * service, which either loads a saved JSON copy or builds it from resource arrays.
 * PlaylistManagerReceiver takes the result, hands it to the player service and shows it through
 * refreshAdapter. onStart binds both services and registers three local broadcast receivers, and
 * onStop undoes all of it. The fields playlist, audioService and cacheService are shared by the
 * connection callbacks, the receivers, the click handlers and the CacheSyncTask, which reads them
 * on a background thread. Long-pressing a row opens a context menu that sets the track as a system
 * sound, manages its cache, shares it or shows its info (progress dialog 3, then info dialog 2).
 */
package com.cytavel.lagumandarin.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An Activity class that displays an audio collection.
 *
 */
public class Audio545284 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	static private boolean firstRun = true;

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable queries it
	 * with the "material" key.
	 */
	static private AndromoActivity.ParentChecker parentChecker =
		new AndromoActivity.ParentChecker();

	/**
	 * Background color of the music controls
	 */
	private int toolbarColor;

	/**
	 * Descriptive text of what's currently playing
	 */
	private String statusText;

	/**
	 * Player service
	 */
	private AudioService audioService;

	/**
	 * Cache service
	 */
	private AudioCacheService cacheService;

	/**
	 * Indicates whether or not the cache service is bound.
	 */
	private boolean cacheBound;

	/**
	 * This menu item is associated with updating the track list (service call)
	 */
	private MenuItem refreshMenuItem;

	/**
	 * When <code>true</code>, indicates when the action is properly initialized,
	 * the refresh item spinner should be started.
	 */
	private boolean refreshSpinning;

	/**
	 * When <code>true</code>, we will try to load or expand the playlist.
	 */
	private boolean playlistExpandable;

	/**
	 * When <code>true</code>, the refresh action is in the menus.
	 */
	private boolean needRefreshAction;

	/**
	 * When <code>true</code>, the first track is played once the playlist
	 * and the player service are ready.
	 */
	private boolean autoPlayPending;

	/**
	 * Track number to auto-play (0+), or -1 if no auto-play is pending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Content view of the track info dialog
	 */
	private View trackInfoView;

	/**
	 * Track info scroll position
	 */
	int trackInfoScrollY;

	/**
	 * Track info title
	 */
	String trackInfoTitle;

	/**
	 * Track info album
	 */
	String trackInfoAlbum;

	/**
	 * Track info artist
	 */
	String trackInfoArtist;

	/**
	 * Track info year
	 */
	String trackInfoYear;

	/**
	 * Track info shoutcast status
	 */
	String trackInfoShoutcast;

	/**
	 * Track info description
	 */
	String trackInfoDescription;

	/**
	 * Item we are currently getting information for.
	 */
	AudioItem pendingTrackInfo;

	/**
	 * Asynchronous task that loads the track info
	 */
	InfoLoadTask infoTask;

	/**
	 * Last URL for which the remote metadata lookup is skipped
	 */
	volatile String lastFailedUrl;

	/**
	 * <code>true</code> when the activity instance is being retained
	 * across a configuration change.
	 */
	private boolean retainingInstance;

	/**
	 * <code>true</code> while the track info dialog is showing.
	 */
	boolean showingTrackInfo;

	/**
	 * RecyclerView
	 */
	protected RecyclerView recyclerView;

	/**
	 * RecyclerView.LayoutManager
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Audio playlist
	 */
	private Playlist playlist;

	/**
	 * Cleared to null whenever the cache service disconnects.
	 */
	private PendingInfoHolder pendingLoad;

	/**
	 * <code>true</code> when the player service is bound.
	 */
	private boolean serviceBound = false;

	/**
	 * <code>true</code> when we have requested service to bind.
	 */
	private boolean bindRequested = false;

	/**
	 * Sound types and sharing offered in the track context menu
	 */
	private boolean ringtoneEnabled = true;
	/**
	 * Each of these flags is tested twice: once when onCreateContextMenu adds the item and again
	 * when onContextItemSelected handles it. The ringtone item also needs telephony before it is
	 * added.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * When <code>true</code>, the share action is shown in the toolbar.
	 */
	private boolean shareInActionBar = true;

	/**
	 * Main thread handler
	 */
	private final Handler handler = new Handler();

	/**
	 * Background task that syncs the cache states of the playlist items
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Runs when the player service binds. It takes the service from the binder and refreshes the
	 * controls. It then reconciles the activity's playlist with the service's and starts any
	 * pending auto-play. onStart and playTrackAt request the bind, and onStop releases it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The service is read through the binder's serviceReference. The null checks below
			// allow for that read yielding null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlayerControls();

			if (audioService != null) {
				// Shows the paused look at bind time: the time text starts blinking when the
				// service is paused on this activity's own playlist.
				if (isCurrentPlaylistPlaying() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			// Use the service playlist when we're already playing.
			// However, if playlist isn't ready, we keep what we have.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) &&
						(servicePlaylist.size() != 0)) {
					// When the service already holds the same playlist, the activity adopts the
					// service's instance and points the adapter at it, so both share one current
					// index and playback state. A different non-empty service list is left alone
					// here.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter =
							(PlaylistAdapter)
							recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// If the service has no list or an empty one, it gets the activity's list. Its
					// start position is reset to 0 and auto-resume is turned off.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// An explicit track from the launching intent wins over the generic pending flag,
				// which would play index 0. Both are cleared, so auto-play happens only once.
				// Example: AutoPlayTrack 4 plays index 4 and leaves autoPlayTrack at -1.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Runs even when no playlist has arrived yet, so the shuffle and repeat indicators
			// show the saved modes right after binding.
			setCurrentPlaylistModes();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag drops. audioService keeps its last value until onDestroy clears it, so
			// code checking audioService for null still sees the old service.
			serviceBound = false;
		}
	};

	/**
	 * Source id used to look up the share title
	 */
	int sourceId = -1;

	/**
	 * Binds the cache service and points it at the shared cache file. It then merges the
	 * per-activity file into it and only after that starts the cache sync, which needs
	 * cacheService set.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			// The merge runs after setCurrentFile so that the records of the per-activity file
			// land in the shared file.
			cacheService.mergeAndDelete("Audio545284_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoad = null;
		}
	};

	/**
	 * Blink state of the current time text
	 */
	private boolean titleVisible = false;

	/**
	 * This blinks the current time text while paused
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		// Each tick flips the time text between visible and invisible, and titleVisible holds the
		// value for the next tick, so successive ticks alternate. stopBlinking forces the text
		// visible again.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ?
					View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * This updates the progress bar/seek bar (When playing)
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself every 1000 ms while the service reports playing, and stops as soon as
		// it does not. updatePlayerControls posts the first run.
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int progress = audioService.getCurrentPosition();

				// A position of -1 from the service means no position yet, and the text then falls
				// back to 0:00.
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * @return the share text for the given item
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds "title (artist, album, year)", leaving out empty parts, and drops the parentheses
		// when all three are empty. A remote item gets its uri appended after a space, and an item
		// without a title falls back to its uri. Example: title "Song", album "B", year "2001" and
		// no artist give "Song (B, 2001)". The result is always wrapped in the listening_to
		// string, also for a null item.
		String nowPlayingText = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if ((title != null) && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasArtist || hasAlbum || hasYear) {
					String _title = title + " (";

					// With an artist, album and year follow it after commas: artist "A" turns the
					// example above into "Song (A, B, 2001)".
					if (hasArtist) {
						_title += artist;

						if (hasAlbum) {
							_title += ", " + album;
						}

						if (hasYear) {
							_title += ", " + year;
						}
					} else if (hasAlbum) {
						_title += album;

						if (hasYear) {
							_title += ", " + year;
						}
					} else if (hasYear) {
						_title += year;
					}

					_title += ")";
					title = _title;
				}

				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += audioItem.uri;
				}

				nowPlayingText = title;
			} else {
				String streamUrl = audioItem.uri;

				if ((streamUrl != null) && (streamUrl.length() > 0)) {
					nowPlayingText = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Pending permission request code, or -1
	 */
	private int permissionRequestCode = -1;

	/**
	 * Track waiting for a permission, or -1
	 */
	private int permissionTrackIndex = -1;

	/**
	 * Set sound with permission dialog box prompt if we don't have write access.
	 *
	 * @param type
	 * @param trackIndex
	 */
	private void setSoundWithPermission(final int type, final int trackIndex) {
		// The type 1, 2 or 3 (ringtone, notification, alarm) doubles as the permission request
		// code, so onRequestPermissionsResult can switch on it. The track index is kept in a field
		// because a grant arrives in a separate callback.
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;

		// We need write permission to set ringtone, notification, alarm sound
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// OK asks for the permission with the stored code. Any other button
							// clears the pending request, and so does cancelling the dialog.
							case DialogInterface.BUTTON_POSITIVE:
								// Prompt the user once explanation has been shown
								ActivityCompat.requestPermissions(Audio545284.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);

								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;

								break;
						}
					}
				},  new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
					this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			// With the permission already held, the type maps to its RingtoneManager constant and
			// the stored request is cleared at once. Any type other than 1, 2 or 3 does nothing.
			switch (type) {
				case 1:
					setTrackAsSound(trackIndex,
						RingtoneManager.TYPE_RINGTONE);

					break;
				case 2:
					setTrackAsSound(trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);

					break;
				case 3:
					setTrackAsSound(trackIndex,
						RingtoneManager.TYPE_ALARM);

					break;
				default:
					break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param maxAge
	 */
	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to load the saved JSON playlist, accepted only if it
		// is younger than maxAge milliseconds. The outcome arrives at PlaylistManagerReceiver as
		// PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
		Intent intent = new Intent(
			"com.cytavel.lagumandarin.offline.Audio545284.PlaylistManager.action.LOAD", null, this,
			Audio545284_PlaylistManager.class);

		intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME",
			"Audio545284_playlist.json");

		intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 *
	 * @param audioItem
	 * @param result
	 */
	void showTrackInfoDialog(final AudioItem audioItem,
			final DownloadResult result) {
		// Receives the result of the info load. The task and the pending item are cleared at once,
		// so cancelling the progress dialog afterwards no longer does anything. The dialog work
		// runs in a Runnable posted to the handler.
		final Handler _handler = handler;
		infoTask = null;
		pendingTrackInfo = null;

		if (_handler != null) {
			_handler.post(new Runnable() {
				@Override
				public final void run() {
					// dismiss progress dialog
					removeDialog(3);
					// str_3 is the platform line separator. With a stream title, the header
					// becomes the item title, a blank line, then the stream title. With an empty
					// or missing result, the header is the item title alone.
					String str_1 = "", str_2 = "",
						   str_3 = System.getProperty("line.separator");

					if ((result != null) &&
							(result != DownloadResult.empty())) {
						str_1 = result.getStreamTitle();

						if (str_1.length() > 0) {
							str_1 = audioItem.title + str_3 +
								str_3 + str_1;
						} else {
							str_1 = audioItem.title;
						}

						// A non-zero status selects the online text. The block then lists current
						// and unique listeners, peak listeners, max listeners and bitrate, one per
						// line.
						str_2 = getString((result.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline)) + str_3 +
							getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) + str_3 +
							getString(R.string.metadata_peak_listeners,
								result.peakListeners) + str_3 +
							getString(R.string.metadata_max_listeners,
								result.maxListeners) + str_3 +
							getString(R.string.metadata_bitrate,
								result.bitrate);
					} else {
						str_1 = audioItem.title;
					}

					trackInfoTitle = str_1;
					trackInfoShoutcast = str_2;
					// No tags are read on this path, so artist, album and year are blanked, and
					// onPrepareDialog hides those three rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					// showingTrackInfo must be true before showDialog(2), because onPrepareDialog
					// fills the view only while it is set. The scroll offset starts at the top for
					// a new dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastFailure(audioItem.uri);
				}
			});
		}
	}

	/** A new track info dialog starts at the top; only a restored one uses a saved offset. */
	void refreshTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/** Drops the info dialog built for an earlier item, so the next one is built from the new fields. */
	void updateTrackInfoViews() {
		removeDialog(2);
	}

	/**
	 * Sets the specified track to the specified sound type.
	 *
	 * @param trackIndex
	 * @param type
	 */
	private void setTrackAsSound(final int trackIndex, final int type) {
		// Checks, in order: external storage, a loaded playlist, a valid index, not a live stream,
		// and telephony for the ringtone type. Each failed check shows its own toast. Only when
		// all checks pass does it start SetRingtoneService with the item, the playlist folder and
		// the type; that service's broadcasts go to SetRingtoneReceiver.
		if (!isExternalStorageMounted()) {
			// No external storage
			String typeName = getSoundTypeName(type);
			typeName = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, typeName, Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

			if (audioItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			} else if (audioItem.trackType.isLiveStream()) {
				String msg = getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(type));

				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			} else if (!hasTelephony() &&
					(type == RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);

				intent.putExtra("com.cytavel.lagumandarin.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.cytavel.lagumandarin.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.cytavel.lagumandarin.offline.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		}
	}

	/**
	 * TextView for the total time
	 */
	private TextView totalTimeView;

	/**
	 * @param timeText
	 */
	private void setTotalTimeText(String timeText) {
		// The view is looked up once and then cached; onStop does not clear this cache.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * @param index
	 */
	private void playTrackAt(int index) {
		// Moves the playlist's current index first, then takes the item at that position from the
		// adapter. Nothing plays when the adapter has no item there or the service has not
		// connected yet; auto-play covers the second case through the connection callback.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}

		if (audioItem != null) {
			if (audioService != null) {
				// The service gets the activity's playlist each time, so a track chosen here plays
				// from this list even if the service held another.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());

				intent.putExtra("com.cytavel.lagumandarin.offline.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing titleView makes updatePlayerControls take the service's now-playing
				// text instead of keeping the old title.
				titleView = null;

				// Binds only when not bound yet, and the connection callback then refreshes the
				// controls. The direct refresh therefore runs only when already bound.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}
			}
		}
	}

	/**
	 * TextView for the current position
	 */
	private TextView currentTimeView;

	/**
	 * @param timeText
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * @return
	 */
	private static String buildEventName() {
		// Lower-cases the type name and appends the suffix, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * @param type
	 * @return
	 */
	private String getSoundTypeName(int type) {
		// Maps the three RingtoneManager types to their label strings, reusing the parameter to
		// hold the resource id. Any other value throws IllegalArgumentException, so callers must
		// pass one of the three.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				type = R.string.ringtone;

				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = R.string.notification_sound;

				break;
			case RingtoneManager.TYPE_ALARM:
				type = R.string.alarm_sound;

				break;
			default:
				throw new IllegalArgumentException("Invalid type: " +
					type);
		}

		return getString(type);
	}

	/**
	 * Current player status/track title
	 */
	private TextView titleView;

	/**
	 * @param title
	 */
	private void setTrackTitle(String title) {
		// statusText keeps the text even when the view is missing. It is saved with the instance
		// state and compared against no_track by the receivers and by updatePlayerControls.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Expands the playlist.
	 */
	private void expandPlaylist() {
		// Starts a fresh expansion. An empty playlist with the current modes and this class name
		// as id becomes the manager's current playlist. The EXPAND intent then carries the
		// resource arrays for files, titles, descriptions and track types, and asks for a save
		// afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING reaches
		// PlaylistManagerReceiver.
		Intent intent = new Intent(
			"com.cytavel.lagumandarin.offline.Audio545284.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio545284_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio545284/playlist_1";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio545284_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio545284_track_files);

		intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio545284_track_titles);

		intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio545284_track_descriptions);

		intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio545284_track_types);

		intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME",
			"Audio545284_playlist.json");

		intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Brings the cache records in line with the list, once both the list and the cache service
	 * are there.
	 */
	private void startCacheSync() {
		// Needs both the playlist and the cache service. It is called from refreshAdapter and from
		// the cache connection, so whichever of the two arrives second starts the task. A running
		// task is cancelled first, so only the newest task reports back.
		if ((playlist != null) && (cacheService != null)) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Shows the playlist in the list and handles a pending auto-play.
	 */
	private void refreshAdapter() {
		// Creates the adapter the first time and afterwards only swaps its playlist. It then
		// restores the saved scroll position and resyncs the cache states for the new list.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio545284));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();
		startCacheSync();

		// Auto-play needs both the playlist and the service. Until the service binds, the flags
		// stay set and the player connection handles them.
		if ((playlist == null) || (audioService == null)) {
			return;
		}

		// Plays only when the service is stopped, or paused on a different playlist, so a paused
		// track of this list is not restarted. Example: a service paused on this list with
		// autoPlayTrack 2 plays nothing, yet autoPlayTrack is still reset to -1.
		if (autoPlayTrack >= 0) {
			boolean serviceIsNewPlaylist = playlist.isSameAs(audioService.getPlaylist());

			if ((audioService.isStopped()) ||
					(audioService.isPaused() && !serviceIsNewPlaylist)) {
				playTrackAt(autoPlayTrack);
			}

			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean serviceIsNewPlaylist = playlist.isSameAs(audioService.getPlaylist());

			if ((audioService.isStopped()) ||
					(audioService.isPaused() && !serviceIsNewPlaylist)) {
				playTrackAt(0);
			}
		} else {
			// Nothing is pending, so return before clearing autoPlayPending.
			return;
		}

		autoPlayPending = false;
	}

	/**
	 * @return
	 */
	private SharedPreferences getPrefs() {
		// A named preferences file that holds the shuffle and repeat modes. It is separate from
		// the activity-private file that holds the scroll position.
		return getSharedPreferences(
			"com.cytavel.lagumandarin.offline.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Getter for repeat mode.
	 *
	 * @return
	 *
	 * @see Playlist.RepeatMode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Order of preference: the saved setting, then the playlist's mode, then the service's
		// mode, then OFF.
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Getter for shuffle mode.
	 *
	 * @return
	 *
	 * @see Playlist.ShuffleMode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode, ending in SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * @return
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		// A missing key yields OFF. A stored name that is not a RepeatMode constant makes valueOf
		// throw IllegalArgumentException.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String repeatModeName =
				prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		return repeatMode;
	}

	/**
	 * @return
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
		// A missing key yields SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
		// valueOf throw IllegalArgumentException.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String shuffleModeName =
				prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		return shuffleMode;
	}

	private void restoreScrollPosition() {
		// Reads the row index written by saveScrollPosition from the activity-private preferences,
		// defaulting to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int listIndex =
				prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when no row is fully visible (-1). It also
			// stores the playlist's playback state and current track. commit writes synchronously
			// before onPause returns.
			int listIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor =
					prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState",
							playlist.playbackState.name());

						int trackIndex =
							playlist.getCurrentIndex();

						editor.putInt("currentTrack",
							trackIndex);
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Display rotation when the activity was created.
	 */
	private int displayRotation = -1;

	/**
	 * Color of the player controls.
	 */
	private int accentColor = 0xdfffffff;

	/**
	 * Color of the shuffle and repeat indicators.
	 */
	private int iconColor = 0xdfffffff;

	/**
	 * Play button
	 */
	private ImageButton playButton;

	/**
	 * Pause button
	 */
	private ImageButton pauseButton;

	/**
	 * Progress indicator on the track position
	 */
	private SeekBar seekBar;

	/**
	 * Preferred player type
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 *
	 * @return
	 */
	private boolean isCurrentPlaylistPlaying() {
		// Compares playlists only. It is true when the service holds this activity's list, whether
		// or not audio is actually playing.
		return ((audioService != null) &&
			(playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * <code>true</code> when the minimum API required to modify
	 * <code>Settings.System</code> has not been met OR the app has access.
	 *
	 * @return <code>true</code> when this established.
	 */
	private boolean canWriteSettings() {
		// Before Android M there is no such check, and the answer is true.
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * Toast reused for status messages
	 */
	private Toast toast = null;

	/**
	 * @return
	 */
	private boolean hasTelephony() {
		// A device whose phone type is PHONE_TYPE_NONE counts as having no telephony. Such a
		// device neither offers nor accepts the ringtone option.
		TelephonyManager telMgr =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telMgr == null) {
			// Unclear, might just be a tablet, so return true, but it really
			// doesn't matter
			return true;
		}

		boolean hasTelephony =
			(telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return hasTelephony;
	}

	/**
	 * @return
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * When <code>refreshMenuItem</code> is null, the progress spinner has been
	 * requested and will start when the spinner is set.
	 */
	private void startRefreshSpinner() {
		// Expanding the refresh item's action view shows the spinner. Before the menu exists,
		// refreshSpinning records the request, and onCreateOptionsMenu calls this method again.
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Stops the refresh spinner and drops any pending start request.
	 */
	void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}

		refreshSpinning = false;
	}

	/**
	 * Brings the seek bar, the two time texts, the title, the play and pause buttons and the
	 * blinking in line with the service. The seek bar is looked up again on every call because
	 * onStop clears it.
	 */
	private void updatePlayerControls() {
		RecyclerView.Adapter adapter;
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			String currentTimeText, progress = "";

			// If the service is missing or plays another list, everything resets to no_track and
			// 0:00 and the rows are repainted.
			if ((audioService == null) ||
					(!isCurrentPlaylistPlaying())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when no view is cached, no text is set, or the text
				// shows no_track. Other text already on screen stays.
				if ((titleView == null) || (statusText == null)
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// A value of -1 from the service means no position or duration yet; both cases
				// fall back to progress 0 and "0:00".
				int to = audioService.getCurrentPosition();

				if (to != -1) {
					seekBar.setProgress(to);
					currentTimeText = TimeFormatter.format(to);
				} else {
					seekBar.setProgress(0);
					currentTimeText = "0:00";
				}

				setCurrentTimeText(currentTimeText);

				to = audioService.getDuration();

				if (to != -1) {
					progress = TimeFormatter.format(to);
				} else {
					progress = "0:00";
				}

				setTotalTimeText(progress);

				// Starts progressUpdater, which keeps itself going while the service plays.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A new listener replaces the previous one on every call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only drags by the user seek, and only on this activity's playlist. The time
					// text follows the drag in either case.
					if (fromUser) {
						if (audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed to the manager through its static current playlist before the SAVE
	 * intent with the JSON file name is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.cytavel.lagumandarin.offline.Audio545284.PlaylistManager.action.SAVE", null,
			this, Audio545284_PlaylistManager.class);

		intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME",
			"Audio545284_playlist.json");

		Audio545284_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Brings the cache states of the playlist items up to date.
	 */
	final class CacheSyncTask
			extends AsyncTask {
		/**
		 * The activity whose playlist and services the task reads from its background thread; it
		 * must be set before execute.
		 */
		Audio545284 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			// Repaints the rows only when some record changed and the task was not cancelled.
			Boolean isStateChanged = (Boolean) result;

			if (!isCancelled() && isStateChanged &&
					(activity.recyclerView != null)) {
				RecyclerView.Adapter adapter =
					activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Walks every playlist item that has a cache record and repairs the record against the
			// disk and the player. It returns whether any record changed.
			boolean isStateChanged = false;
			Playlist playlist = activity.playlist;

			if ((playlist != null) && (activity.cacheService != null)) {
				// When caching is not allowed, every fileExists test below is false, so downloaded
				// marks are cleared.
				boolean allowCache = CachePolicy.isCachingAllowed();
				boolean queueOnWifi = CachePolicy.canDownload();

				if (activity.audioService != null) {
					boolean isSamePlaylist =
						activity.playlist.isSameAs(
							activity.audioService.getPlaylist());

					// When the service plays another list, AudioItem.empty() stands in as the
					// current item that each row is compared with.
					AudioItem audioItem =
						(isSamePlaylist ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty());

					int count = activity.playlist.size();
					String filePath;
					boolean _isSamePlaylist, isCurrent;
					AudioItem _audioItem;

					for (int index = 0; ((index < count) && !isCancelled()); ++index) {
						_audioItem = activity.playlist.getItem(index);

						if (_audioItem == null) {
							continue;
						}

						filePath = _audioItem.uri;
						_isSamePlaylist = isSamePlaylist;
						isCurrent = _audioItem.isSameTrack(audioItem);

						// Items without a cache record skip the repair, but they can still be
						// marked as the current track further down.
						if (activity.cacheService.isItemAvailable(filePath)) {
							CacheItem dbItem =
								activity.cacheService.getItem(filePath);

							// Example: a record marked downloaded, with file name "x.mp3" but no
							// such file on disk, is marked not downloaded, and the rows are
							// repainted.
							if (dbItem.downloaded) {
								boolean fileExists = ((allowCache) &&
									(activity.cacheService != null) &&
									(dbItem.fileName != null) &&
									(dbItem.fileName.length() > 0) &&
									(new File(activity.cacheService.getItemFilePath(dbItem.fileName)).exists()));

								if (!fileExists) {
									activity.cacheService.setItemDownloaded(filePath, false);
									isStateChanged = true;
								}
							} else if (dbItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = ((allowCache) &&
									(activity.cacheService != null) &&
									(dbItem.fileName != null) &&
									(dbItem.fileName.length() > 0) &&
									(new File(activity.cacheService.getItemFilePath(dbItem.fileName)).exists()));

								if (fileExists) {
									activity.cacheService.setItemDownloaded(filePath, true);
								} else {
									activity.cacheService.setItemState(filePath,
										CacheItem.CacheState.NONE);
								}

								isStateChanged = true;
							}

							// state is the record as read before the writes above, not after them.
							CacheItem.CacheState state = dbItem.state;

							// Queued downloads start only when CachePolicy.canDownload allows
							// it. Live streams and items that are not downloadable stay queued.
							if (queueOnWifi && (state == CacheItem.CacheState.QUEUED)) {
								if ((_audioItem.isCacheable()) &&
										(!_audioItem.trackType.isLiveStream())) {
									// Start the queued download.
									activity.cacheService.downloadFile(_audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) {
								// A PLAYING or STREAMING record that is not the service's current
								// track on this list is set to STOPPED.
								if (!_isSamePlaylist || !isCurrent) {
									activity.cacheService.setItemState(filePath,
										CacheItem.CacheState.STOPPED);

									isStateChanged = true;
								}
							}
						}

						// The current track's record follows the service: STREAMING or PLAYING
						// while it plays, PAUSED while it is paused. Other service states leave
						// the record as it is.
						if (_isSamePlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemState(filePath,
										CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemState(filePath,
										CacheItem.CacheState.PLAYING);
								}

								isStateChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemState(filePath,
									CacheItem.CacheState.PAUSED);

								isStateChanged = true;
							}
						}
					}
				} else {
					// Without a player service, only the disk checks run.
					int count = activity.playlist.size();
					String filePath;
					AudioItem audioItem;
					boolean fileExists;

					for (int index = 0; ((index < count) && !isCancelled()); ++index) {
						audioItem = activity.playlist.getItem(index);

						if (audioItem == null) {
							continue;
						}

						filePath = audioItem.uri;

						if (activity.cacheService.isItemAvailable(filePath)) {
							CacheItem dbItem =
								activity.cacheService.getItem(filePath);

							if (dbItem.downloaded) {
								fileExists = ((allowCache) &&
									(activity.cacheService != null) &&
									(dbItem.fileName != null) &&
									(dbItem.fileName.length() > 0) &&
									(new File(activity.cacheService.getItemFilePath(dbItem.fileName)).exists()));

								if (!fileExists) {
									activity.cacheService.setItemDownloaded(filePath, false);
									isStateChanged = true;
								}
							} else if (dbItem.state == CacheItem.CacheState.DOWNLOADED) {
								fileExists = ((allowCache) &&
									(activity.cacheService != null) &&
									(dbItem.fileName != null) &&
									(dbItem.fileName.length() > 0) &&
									(new File(activity.cacheService.getItemFilePath(dbItem.fileName)).exists()));

								if (fileExists) {
									activity.cacheService.setItemDownloaded(filePath, true);
								} else {
									activity.cacheService.setItemState(filePath,
										CacheItem.CacheState.NONE);
								}

								isStateChanged = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService =
						activity.cacheService;
				}
			}

			return Boolean.valueOf(isStateChanged);
		}
	}

	/**
	 * Receives the player service broadcasts.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Receives the ringtone service broadcasts.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Receives the playlist manager broadcasts.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The local context's broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * This listens to AudioService broadcasts and handles them.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		/**
		 * Empty no-argument constructor
		 */
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored while the service plays another list, so this screen's
			// controls follow only its own playlist.
			if (!isCurrentPlaylistPlaying()) {
				// Another playlist is playing, not this one.
				return;
			}

			if ("com.cytavel.lagumandarin.offline.broadcast.STATE_CHANGED".equals(action)) {
				String stateText =
					intent.getStringExtra("com.cytavel.lagumandarin.offline.extra.STATE");

				intent.getIntExtra("com.cytavel.lagumandarin.offline.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state text is missing or not a known PlaybackState.
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateText);

				switch (state) {
					// Preparing already shows the pause button and a reset position before any
					// audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();

						break;
					// Paused shows the play button and blinks the time text; the position stays
					// where it stopped.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();

						break;
					// Stopped resets the position and clears the title, unless the title already
					// shows no_track.
					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons(false);
						stopBlinking();

						if ((statusText != null) &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					default:
						break;
				}

				// Every state change repaints the rows, so the marks on the playing row follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.cytavel.lagumandarin.offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition =
						intent.getIntExtra(
							"com.cytavel.lagumandarin.offline.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.cytavel.lagumandarin.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
					intent.getStringExtra("com.cytavel.lagumandarin.offline.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track. While the player is stopped, a real text is
				// blanked instead, so that now-playing text does not reappear on a stopped player.
				if ((nowPlayingText == null) ||
						(nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track))) {
					// Don't allow the current text to show up on the Stopped state
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.cytavel.lagumandarin.offline.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.cytavel.lagumandarin.offline.broadcast.ERROR".equals(action)) {
				String statusText =
					intent.getStringExtra("com.cytavel.lagumandarin.offline.extra.ERROR_MESSAGE");

				if (statusText != null) {
					setTrackTitle(statusText);
				}
			}
		}
	}

	/**
	 * Receives the broadcasts of the ringtone service.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cytavel.lagumandarin.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.cytavel.lagumandarin.offline.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	/**
	 * We listen for loading and refresh (expanding) completion using this.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		/**
		 * Empty no-argument constructor
		 */
		public PlaylistManagerReceiver() {
			super();
		}

		/**
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cytavel.lagumandarin.offline.Audio545284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playerStarted is computed before the playlist is replaced. It is true when the
				// service exists and holds either no list or the same list as the old one.
				boolean playerStarted = !((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					!audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode =
					getRepeatMode();

				Playlist.ShuffleMode shuffleMode =
					getShuffleMode();

				Playlist newPlaylist =
					Audio545284_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					// The saved shuffle and repeat modes override the ones stored in the loaded
					// playlist.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio545284.this, playlist);

					refreshAdapter();
					setCurrentPlaylistModes();
					// The loaded list is saved back with the modes just applied.
					savePlaylist();

					// audioService is non-null whenever playerStarted is true, so this dereference
					// cannot fail.
					if (playerStarted) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerControls();

					if ((audioService != null) && isCurrentPlaylistPlaying() &&
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.cytavel.lagumandarin.offline.Audio545284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved copy, or one that is too old, the list is built again from the
				// resource arrays.
				expandPlaylist();
			} else if ("com.cytavel.lagumandarin.offline.Audio545284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playerStarted = !((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					!audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode =
					getRepeatMode();

				Playlist.ShuffleMode shuffleMode =
					getShuffleMode();

				Playlist newPlaylist =
					Audio545284_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio545284.this, playlist);

					refreshAdapter();
					setCurrentPlaylistModes();

					if (playerStarted) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when the manager produced no playlist.
				stopRefreshSpinner();
			} else if ("com.cytavel.lagumandarin.offline.Audio545284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.cytavel.lagumandarin.offline.Audio545284.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText =
					intent.getStringExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusText);

					switch (status) {
						// Only an expansion error stops the spinner; other statuses are ignored.
						case ERROR_EXPANDING:
							stopRefreshSpinner();

							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the broadcasts of the cache service.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Hands the new playlist to the player service, keeping the current
	 * track when the service already plays the same playlist.
	 *
	 * @param activity
	 * @param newPlaylist
	 */
	private static void syncServicePlaylist(Audio545284 activity, Playlist newPlaylist) {
		// At both call sites, activity.playlist is already newPlaylist. When the service holds a
		// list that is not equal to it but is the same playlist, the current index carries over.
		// The service's index is kept if it still points at the service's current item; otherwise
		// that item is looked up in the new list, first as an object and then by uri. A service
		// playing a different playlist is left untouched.
		if ((activity.audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				if (!servicePlaylist.isEqualTo(activity.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Example: the service's index 3 holds "a.mp3" but its current item is
					// "b.mp3", which sits at index 5 in the new list. The index becomes 5 and is
					// applied because it is valid.
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
							activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playbackState = activity.audioService.getState();
			}

			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.startPosition = 0;
		}
	}

	/**
	 * Shows the current shuffle and repeat modes on the indicators.
	 */
	private void setCurrentPlaylistModes() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * @param shuffleMode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			int color;

			// SEQUENTIAL restores the plain icon in the icon colour. SHUFFLE keeps the current
			// drawable and uses the accent colour. Any other value gets the plain icon in the icon
			// colour and returns early.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;

					break;
				case SHUFFLE:
					color = accentColor;

					break;
				default:
					button.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * @param repeatMode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null) {
			int color;

			// ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end in the
			// accent colour, and OFF in the icon colour.
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;

					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;

					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;

					break;
				default:
					view.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * @param shuffleMode
	 * @param message shown as a toast when not empty
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Shuffling reorders the activity's own list in place.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				// The rows are drawn again in the new order, which a tap and the row menu follow.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		// The service's list gets the same mode, but it is shuffled only when it is a different
		// instance, because a shared instance was already shuffled above.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// Don't shuffle the same playlist twice
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist != null) ? !servicePlaylist.isSameInstance(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		// Saved under PLAYLIST_MODE, the key readSavedShuffleMode reads, so the choice outlasts
		// this activity.
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * @param repeatMode
	 * @param message shown as a toast when not empty
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode goes to the service, the list, the indicator and the REPEAT_MODE preference, in
		// that order; each step is skipped when its target is missing.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Shows a message with OK and Cancel buttons.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the user to grant the write settings access.
	 *
	 * @param type
	 * @param trackIndex
	 */
	private void showWriteSettingsRationale(int type, int trackIndex) {
		// Stores the type and track so onActivityResult can retry when the user returns. OK opens
		// the system write-settings screen for this package with request code 50, the code
		// onActivityResult checks.
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.cytavel.lagumandarin.offline"));
						startActivityForResult(intent, 50);

						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;

						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Shows the play or the pause button.
	 *
	 * @param isPlaying
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while this activity's list is playing; exactly one of the
		// two buttons is visible at a time.
		boolean showPause = (isPlaying && isCurrentPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * @return <code>true</code> when the URL is not the last failed one
	 */
	private boolean differsFromLastFailure(String url) {
		// A null url never counts as different. lastFailedUrl is restored from the saved state.
		return (url != null) && !url.equals(lastFailedUrl);
	}

	/**
	 * @param message
	 */
	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the one on screen instead of queueing
		// behind it.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Visibility is forced back because the blinker may have left the text hidden.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 *
	 * @param color
	 */
	private void applyThemeColors(int color) {
		// A value of -1 means the accent comes from the toolbar theme's foreground; without a
		// toolbar theme the accent stays as it was. The indicator colour then derives from the
		// accent as the theme's secondary colour.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.getStyledContext(this, toolbarTheme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		iconColor = accentColor;
		int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyledContext(this, themeResId),
				accentColor);
		}

		// The transport controls, the title and the time texts get the accent colour; the shuffle
		// and repeat indicators get the icon colour.
		ImageView playView = (ImageView) findViewById(R.id.play);

		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);

		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(accentColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);

		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);

		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null) {
			shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null) {
			repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);

		if (timeTotalView != null) {
			timeTotalView.setTextColor(accentColor);
		}
	}

	/**
	 *
	 * @param position
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 *
	 * @param contextMenu
	 * @param position
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
		// Each item's id carries the row position and its group id the action (6 track info, 1
		// ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both back.
		// Example: choosing the alarm item on row 7 arrives as group 3, id 7.
		if ((playlist == null) || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);

		if (audioItem == null) {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		} else {
			contextMenu.setHeaderTitle(audioItem.title);
			contextMenu.add(6, position, 0,
				R.string.audio_context_menu_track_info);
		}

		// Create the list of sound types this player supports
		if (ringtoneEnabled &&
				hasTelephony()) {
			// The ringtone item is offered only on devices with telephony, the same check
			// setTrackAsSound makes.
			contextMenu.add(1, position, 0,
				R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			contextMenu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			contextMenu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			contextMenu.add(4, position, 0,
				R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio545284_activity_title);
	}

	/**
	 *
	 * @return
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * @return
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent Activity class names
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray
			(R.array.activity_000_classes);
	}

	/**
	 * @return
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * @return
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * @return
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		// 50 is the request code from showWriteSettingsRationale. If access was granted and a
		// request is stored, the sound is set, which may in turn ask for storage permission.
		// Otherwise the stored request is dropped.
		if (requestCode == 50) {
			boolean canWriteSettings = canWriteSettings();

			if (canWriteSettings) {
				if ((permissionRequestCode != -1) &&
						(permissionTrackIndex != -1)) {
					// Got it!
					setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 *
	 * @param view
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play hands the activity's list to the service and plays its current index, or index 0
		// when there is no list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

				intent.putExtra("com.cytavel.lagumandarin.offline.extra.TRACK_INDEX",
					(playlist == null ? 0 : playlist.getCurrentIndex()));

				intent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYER_TYPE", 0);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only when it plays this list. Otherwise they
			// just move this list's current index and repaint the rows, without playing.
			if (isCurrentPlaylistPlaying()) {
				Intent intent =
					new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent =
					new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode =
				getShuffleMode();

			String message = null;

			// Toggles between the two shuffle modes and shows a toast that names the new one.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}

			setShuffleMode(shuffleMode, message);
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode =
				getRepeatMode();

			String message;

			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
			// step.
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);

					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);

					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);

					break;
				default:
					break;
			}
		}
	}

	/**
	 *
	 * @param item
	 * @return
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateContextMenu; an id of -1 goes to the
		// superclass.
		final int trackIndex = item.getItemId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
			case 6:
			{
				// Group 6 stores the item and opens progress dialog 3. Its onPrepareDialog starts
				// the info load, which ends in info dialog 2.
				if (playlist != null) {
					AudioItem audioItem =
						playlist.getItem(trackIndex);

					if (audioItem != null) {
						// Show dialog box
						pendingTrackInfo = audioItem;
						showDialog(3);
					}
				}

				break;
			}
			// Groups 14 and 15 both just play the chosen track.
			case 14:
			case 15:
			{
				playTrackAt(trackIndex);

				buildEventName();
				getActivityTitleForAnalytics();

				break;
			}
			// Group 11 downloads a cacheable, non-live track and plays it when the download is
			// done. The play action goes into a PendingIntent, along with a second PendingIntent
			// that reloads this playlist. Each gets its own code from RequestCodes.next, so the
			// two are not matched to one another.
			case 11:
			{
				if (playlist == null) {
					break;
				}

				AudioItem audioItem =
					playlist.getItem(trackIndex);

				if ((audioItem == null) || !audioItem.isCacheable() ||
						(audioItem.trackType.isLiveStream())) {
					break;
				}

				int requestCode = RequestCodes.next();
				Playlist currentPlaylist = playlist;
				String title = audioItem.title;
				Intent playIntent = new Intent("com.cytavel.lagumandarin.offline.audio.action.PLAY",
					null, this, AudioService.class);

				playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYER_TYPE", 0);

				if (currentPlaylist != null) {
					playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYLIST_ID",
						currentPlaylist.id);
				}

				playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYLIST_MANAGER_PREFIX",
					Audio545284_PlaylistManager.getActionPrefix());

				if ((title != null) && !title.isEmpty()) {
					playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.TITLE", title);
				}

				Intent loadIntent = Audio545284_PlaylistManager.createLoadIntent(this,
					"Audio545284_playlist.json");

				playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

				PendingIntent pendingPlay =
					PendingIntent.getService(this, requestCode, playIntent, 0);

				// With the cache service bound, the download is handed over directly. Otherwise a
				// DOWNLOAD intent with AUTOPLAY starts the service.
				if (pendingPlay != null) {
					if (cacheService == null) {
						Intent intent = new Intent("com.cytavel.lagumandarin.offline.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.cytavel.lagumandarin.offline.extra.AUTOPLAY", true);
						intent.putExtra("com.cytavel.lagumandarin.offline.extra.AUTOPLAY_INTENT", pendingPlay);
						startService(intent);
					} else {
						cacheService.download(audioItem.uri, false, true, pendingPlay);
					}

					buildEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this,
						R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
				}

				break;
			}
			// Group 12 only downloads the track, under the same cacheable and non-live conditions,
			// without playing it.
			case 12:
			{
				if (playlist == null) {
					break;
				}

				AudioItem audioItem =
					playlist.getItem(trackIndex);

				if ((audioItem == null) || !audioItem.isCacheable() ||
						(audioItem.trackType.isLiveStream())) {
					break;
				}

				Intent intent = null;

				if (cacheService == null) {
					intent = new Intent("com.cytavel.lagumandarin.offline.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.cytavel.lagumandarin.offline.extra.AUTOPLAY", false);
					startService(intent);
				} else {
					cacheService.downloadFile(audioItem.uri);
				}

				break;
			}
			// Cancelling needs the bound cache service; without it the request is dropped.
			case 13:
			{
				if ((playlist == null) || (cacheService == null)) {
					break;
				}

				AudioItem audioItem =
					playlist.getItem(trackIndex);

				if (audioItem == null) {
					break;
				}

				cacheService.cancelDownload(audioItem.uri);

				break;
			}
			// Group 19 deletes the cached copy, either directly or through a DELETE intent when
			// the service is not bound.
			case 19:
			{
				if (playlist == null) {
					break;
				}

				AudioItem audioItem =
					playlist.getItem(trackIndex);

				if (audioItem == null) {
					break;
				}

				Intent intent = null;

				if (cacheService == null) {
					intent = new Intent("com.cytavel.lagumandarin.offline.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI", audioItem.uri);
					startService(intent);
				} else {
					cacheService.deleteCached(audioItem.uri);
				}

				break;
			}
			// Pause (16) and stop (17) act only when the row is the current track of the list the
			// service plays.
			case 16:
			{
				boolean isGroupOfCurrent =
					((audioService != null) && (playlist != null) &&
					(playlist.isSameAs(
					audioService.getPlaylist())) &&
					playlist.isCurrentIndex(
					trackIndex));

				if (isGroupOfCurrent) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					Intent intent =
						new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());

					startService(intent);
				}

				break;
			}
			case 17:
			{
				boolean isGroupOfCurrent =
					((audioService != null) && (playlist != null) &&
					(playlist.isSameAs(
					audioService.getPlaylist())) &&
					playlist.isCurrentIndex(
					trackIndex));

				if (isGroupOfCurrent) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					Intent intent =
						new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(intent);
				}

				break;
			}
			// Group 18 clears the saved resume position; on the current track it also seeks the
			// player to 0. The rows repaint only when something was actually reset.
			case 18:
			{
				if ((playlist != null) && (audioService != null)) {
					boolean isGroupOfCurrent =
						((playlist != null) &&
						(playlist.isSameAs(
						audioService.getPlaylist())) &&
						playlist.isCurrentIndex(
						trackIndex));

					boolean isSaved =
						false;

					if (isGroupOfCurrent) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						// Delete saved position
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemSavedPosition(playlist.getItemUri(trackIndex), 0);
						}

						isSaved = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemSavedPosition(playlist.getItemUri(trackIndex), 0);
							isSaved = true;
						}
					}

					// Repaint to show position deleted
					if (isSaved) {
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			// Each sound group checks write-settings access first, then moves on to the storage
			// permission in setSoundWithPermission.
			case 1:
			{
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1,
							trackIndex);
					} else {
						showWriteSettingsRationale(1, trackIndex);
					}
				}

				break;
			}
			case 2:
			{
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2,
							trackIndex);
					} else {
						showWriteSettingsRationale(2, trackIndex);
					}
				}

				break;
			}
			case 3:
			{
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3,
							trackIndex);
					} else {
						showWriteSettingsRationale(
							3, trackIndex);
					}
				}

				break;
			}
			// Share sends the row's text with ACTION_SEND; the station name fills in when there is
			// no text.
			case 4:
			{
				if (shareEnabled) {
					Intent intent = null;

					if (playlist == null) {
						Toast.makeText(this, getString(R.string.error_no_playlist),
							Toast.LENGTH_LONG).show();
					} else {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem == null) {
							Toast.makeText(this,
								getString(R.string.error_could_not_get_selected_item),
								Toast.LENGTH_LONG).show();
						} else {
							String statusText = buildNowPlayingText(audioItem);

							if (statusText.length() == 0) {
								String title = StationNames.getName(this, sourceId);
								statusText = getString(R.string.listening_to, title);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
						}
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the views and listeners and restores the saved dialog and refresh state. It then
		// gets the playlist: from the manager when the tracks are expandable, or built directly
		// from the resource arrays otherwise.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio545284_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

		// The controls layout is inflated into the stub; a null result hides the stub.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();

			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
		playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
		pauseButton.setOnClickListener(this);
		}

		ImageButton arrowButton3 =
			(ImageButton) findViewById(R.id.prev);

		if (arrowButton3 != null) {
			arrowButton3.setOnClickListener(this);
		}

		arrowButton3 =
			(ImageButton) findViewById(R.id.next);

		if (arrowButton3 != null) {
			arrowButton3.setOnClickListener(this);
		}

		arrowButton3 =
			(ImageButton) findViewById(R.id.indicator_shuffle);

		if (arrowButton3 != null) {
			arrowButton3.setOnClickListener(this);
		}

		arrowButton3 =
			(ImageButton) findViewById(R.id.indicator_repeat);

		if (arrowButton3 != null) {
			arrowButton3.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)
			findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// sourceId is resolved once and later used for the station name when sharing has no track
		// text.
		if (sourceId == -1) {
			sourceId = StationNames.getSourceId(this);
		}

		boolean gettingTrackInfo;

		// Restores the fields saved in onSaveInstanceState. A saved pending item means an info
		// load was under way, so it also counts as getting track info.
		if (savedInstanceState != null) {
			gettingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");

			showingTrackInfo = gettingTrackInfo;
			lastFailedUrl =
				savedInstanceState.getString("LastBad7Html");
			pendingTrackInfo =
				savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackInfo != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();

		if (intent != null && savedInstanceState == null) {
			// -1 when the intent names no track to auto-play. A recreated screen leaves the track
			// that plays alone.
			autoPlayTrack =
				intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, the list is either requested (expandable tracks) or built
		// here. When the manager is busy, its broadcast will deliver the list later.
		if (!Audio545284_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this,
				R.array.Audio545284_track_types,
				R.array.Audio545284_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// 86400000 ms is 24 hours. A track info dialog that is showing or loading uses a
				// maximum age of 0 instead.
				long delayMilliseconds =
					((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);

				loadPlaylist(delayMilliseconds);
			} else {
				// Tracks that are not expandable: the playlist is built synchronously from the
				// four resource arrays and shown at once.
				Playlist.PlaylistExpander builder =
					new Playlist.PlaylistExpander(this);

				builder.name =
					"Audio545284/playlist_1";

				builder = builder.addTracks(this,
					R.array.Audio545284_track_files,
					R.array.Audio545284_track_titles,
					R.array.Audio545284_track_descriptions,
					R.array.Audio545284_track_types);

				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();

				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this,
					R.array.Audio545284_track_types,
					R.array.Audio545284_track_files);

				needRefreshAction = playlistExpandable;
			}

			// An expansion already running in the manager shows the spinner straight away.
			if (Audio545284_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)
			findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)
			getSystemService(Context.WINDOW_SERVICE)).
			getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			// Dialog 2 holds the track info view. OK and cancel both clear showingTrackInfo, so a
			// recreated activity does not show the dialog again.
			case 2:
			{
				LayoutInflater inflater =
					LayoutInflater.from(this);

				trackInfoView = inflater.
					inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder =
					new AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);

				builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialogInterface, 
							int whichButton) {
						showingTrackInfo = false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();

				break;
			}
			// Dialog 3 is the indeterminate progress dialog; cancelling it stops a running info
			// task and removes the dialog.
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = (Dialog) progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.
					setOnCancelListener(new DialogInterface.
						OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfo = null;
							removeDialog(3);
						}
					}
				});

				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);

				break;
			}
		}

		return dialog;
	}

	/**
	 * Inflates the options menu and sets up the share and refresh actions.
	 *
	 * @param menu The options menu in which you place your items.
	 *
	 * @return
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater =
			getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is either forced into the toolbar with its icon or removed from the menu.
		if (shareInActionBar) {
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set, and a spinner requested
		// earlier starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)
			findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels the info task and drops the references to the pending item and the service
		// before the superclass tears down.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * @param item The menu item that was selected.
	 *
	 * @return boolean Return false to allow normal menu processing to
	 *	proceed, true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean intercepted = false;

		switch (item.getItemId()) {
			// The scroll position is saved before expanding, so refreshAdapter can bring the list
			// back to the same row.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				intercepted = true;

				return intercepted;
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();

				intercepted = true;

				return intercepted;
			}
			// The shuffle items leave intercepted false, so the superclass also gets to handle
			// them.
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode =
					Playlist.ShuffleMode.SEQUENTIAL;

				setShuffleMode(shuffleMode, null);

				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode =
					Playlist.ShuffleMode.SHUFFLE;

				setShuffleMode(shuffleMode, null);

				break;
			}
			// The repeat items act, and count as handled, only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.OFF;

					setRepeatMode(repeatMode, null);
					intercepted = true;
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(repeatMode, null);
					intercepted = true;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(repeatMode, null);
					intercepted = true;
				}

				break;
			case R.id.share:
			{
				String statusText = "";

				// With a track loaded in the service, the text is its now-playing text plus the
				// uri of a remote item. Otherwise the playlist's current item is used, and the
				// station name is the last fallback.
				if ((audioService != null) && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();

					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						statusText = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if ((audioItem != null) && audioItem.isRemote()) {
						if (statusText.length() > 0) {
							statusText += " ";
						}

						statusText += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					statusText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (statusText.length() == 0) {
					String title = StationNames.getName(this, sourceId);
					statusText = getString(R.string.listening_to, title);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
				startActivity(intent);
				intercepted = true;

				return intercepted;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}

				intercepted = true;

				return intercepted;
			default:
				break;
		}

		if (!intercepted) {
			intercepted = super.onOptionsItemSelected(item);
		}

		return intercepted;
	}

	/**
	 * Save state in case the host Activity is killed while paused.
	 */
	@Override
	public void onPause() {
		// The scroll position is saved on every pause, so it is there when the list is shown
		// again.
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the track info dialog, or starts loading the info for the
	 * progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 fills each row from the trackInfo fields, and only while showingTrackInfo is
		// set. A row whose text is empty hides its heading, its line and its text.
		if (id == 2) {
			if (showingTrackInfo &&
					(trackInfoView != null)) {
				TextView headerTextView, contentTextView;

				headerTextView = (TextView)
					trackInfoView.findViewById(R.id.title_text);

				if (headerTextView != null) {
					// An empty title shows the track_has_no_title text instead.
					if ((trackInfoTitle != null) &&
							(trackInfoTitle.length() > 0)) {
						headerTextView.setText(trackInfoTitle);
					} else {
						headerTextView.setText(
							getString(R.string.track_has_no_title));
					}
				}

				View infoHeaderView = trackInfoView.
					findViewById(R.id.artist_heading);

				View infoLineView = trackInfoView.
					findViewById(R.id.artist_line);

				contentTextView = (TextView)
					trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (infoHeaderView != null) {
						infoHeaderView.setVisibility(View.VISIBLE);
					}

					if (infoLineView != null) {
						infoLineView.setVisibility(View.VISIBLE);
					}

					if (contentTextView != null) {
						contentTextView.setText(trackInfoArtist);
						contentTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeaderView != null) {
						infoHeaderView.setVisibility(View.GONE);
					}

					if (infoLineView != null) {
						infoLineView.setVisibility(View.GONE);
					}

					if (contentTextView != null) {
						contentTextView.setVisibility(View.GONE);
					}
				}

				infoHeaderView = trackInfoView.
					findViewById(R.id.album_heading);

				infoLineView = trackInfoView.
					findViewById(R.id.album_line);

				contentTextView = (TextView)
					trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (infoHeaderView != null) {
						infoHeaderView.setVisibility(View.VISIBLE);
					}

					if (infoLineView != null) {
						infoLineView.setVisibility(View.VISIBLE);
					}

					if (contentTextView != null) {
						contentTextView.setText(trackInfoAlbum);
						contentTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeaderView != null) {
						infoHeaderView.setVisibility(View.GONE);
					}

					if (infoLineView != null) {
						infoLineView.setVisibility(View.GONE);
					}

					if (contentTextView != null) {
						contentTextView.setVisibility(View.GONE);
					}
				}

				infoHeaderView = trackInfoView.
					findViewById(R.id.year_heading);

				infoLineView = trackInfoView.
					findViewById(R.id.year_line);

				contentTextView = (TextView)
					trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (infoHeaderView != null) {
						infoHeaderView.setVisibility(View.VISIBLE);
					}

					if (infoLineView != null) {
						infoLineView.setVisibility(View.VISIBLE);
					}

					if (contentTextView != null) {
						contentTextView.setText(trackInfoYear);
						contentTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeaderView != null) {
						infoHeaderView.setVisibility(View.GONE);
					}

					if (infoLineView != null) {
						infoLineView.setVisibility(View.GONE);
					}

					if (contentTextView != null) {
						contentTextView.setVisibility(View.GONE);
					}
				}

				infoHeaderView = trackInfoView.
					findViewById(R.id.shoutcast_heading);

				infoLineView = trackInfoView.
					findViewById(R.id.shoutcast_line);

				contentTextView = (TextView)
					trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (infoHeaderView != null) {
						infoHeaderView.setVisibility(View.VISIBLE);
					}

					if (infoLineView != null) {
						infoLineView.setVisibility(View.VISIBLE);
					}

					if (contentTextView != null) {
						contentTextView.setText(trackInfoShoutcast);
						contentTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeaderView != null) {
						infoHeaderView.setVisibility(View.GONE);
					}

					if (infoLineView != null) {
						infoLineView.setVisibility(View.GONE);
					}

					if (contentTextView != null) {
						contentTextView.setVisibility(View.GONE);
					}
				}

				infoHeaderView = trackInfoView.
					findViewById(R.id.description_heading);

				infoLineView = trackInfoView.
					findViewById(R.id.description_line);

				contentTextView = (TextView)
					trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) &&
						(trackInfoDescription.length() > 0)) {
					if (infoHeaderView != null) {
						infoHeaderView.setVisibility(View.VISIBLE);
					}

					if (infoLineView != null) {
						infoLineView.setVisibility(View.VISIBLE);
					}

					if (contentTextView != null) {
						contentTextView.setText(trackInfoDescription);
						contentTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, once the description text
						// has its height.
						final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) { 
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (infoHeaderView != null) {
						infoHeaderView.setVisibility(View.GONE);
					}

					if (infoLineView != null) {
						infoLineView.setVisibility(View.GONE);
					}

					if (contentTextView != null) {
						contentTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the info load for pendingTrackInfo: remote metadata for live
			// streams, asset or file metadata otherwise.
			AudioItem audioItem = pendingTrackInfo;

			// With no pending item, an error task is posted instead of starting a load.
			if (audioItem == null) {
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}

				return;
			}

			if (audioItem.trackType.isLiveStream()) {
				// Live streams get their metadata from the server
				if (differsFromLastFailure(audioItem.uri)) {
					pendingTrackInfo = audioItem;

					RemoteInfoTask.DownloadListener taskPostExecuteListener =
						new ItemProgressListener(this, audioItem);

					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskPostExecuteListener);
					infoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[]{audioItem.uri});
				} else {
					DownloadResult result =
						DownloadResult.empty();

					showTrackInfoDialog(audioItem, result);
				}
			} else {
				pendingTrackInfo = audioItem;

				TrackInfoListener taskPostExecuteListener =
					new TrackInfoCallback(this, audioItem);

				if (audioItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(taskPostExecuteListener);
					infoTask = assetInfoTask;

					String uri = audioItem.uri;
					AssetFileDescriptor afd = null;

					try {
						// Asset paths are relative to the playlist folder when one is set; folder
						// "a" and uri "b.mp3" give "a/b.mp3". A dialog restored before the playlist
						// has loaded opens the uri alone.
						if ((playlist != null) && (playlist.folder != null) &&
								!("".equals(playlist.folder))) {
							uri = playlist.folder + "/" + uri;
						}

						// If the asset cannot be opened, the IOException clears the task and
						// pending item and posts a fallback task for the item.
						afd = getAssets().openFd(uri);
						assetInfoTask.execute(new AssetFileDescriptor[]{afd});
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingTrackInfo = null;

						if (handler != null) {
							handler.post(new TrackInfoFallbackTask(this, audioItem));
						}
					}

					return;
				} else {
					FileInfoTask fileInfoTask = new FileInfoTask(taskPostExecuteListener);
					infoTask = fileInfoTask;

					// Items that are not assets are read as files by their uri.
					fileInfoTask.execute(new String[]{audioItem.uri});
				}
			}
		}
	}

	/**
	 * Prepare the menu for display.
	 *
	 * @param menu
	 *
	 * @return
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check shuffle mode
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

		// Marks the radio item that matches the current shuffle mode.
		if (shuffleMode != null) {
			SubMenu shuffleMenu = shuffleMode.getSubMenu();

			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleModeState =
					getShuffleMode();

				int stateResId =
					((shuffleModeState == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				MenuItem checkedMenuItem =
					shuffleMenu.findItem(stateResId);

				if (checkedMenuItem != null) {
					checkedMenuItem.setChecked(true);
				}
			}
		}

		// Check repeatMode
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

		if (repeatMode != null) {
			SubMenu repeatMenu = repeatMode.getSubMenu();

			if (repeatMenu != null) {
				Playlist.RepeatMode repeatModeState =
					getRepeatMode();

				int stateResId;

				// Marks the radio item that matches the current repeat mode; an unknown value
				// marks OFF.
				switch (repeatModeState) {
					case OFF:
						stateResId = R.id.repeat_mode_off;

						break;
					case ONE_TRACK:
						stateResId = R.id.repeat_mode_single;

						break;
					case ALL_TRACKS:
						stateResId = R.id.repeat_mode_all;

						break;
					default:
						stateResId = R.id.repeat_mode_off;

						break;
				}

				MenuItem checkedMenuItem =
					repeatMenu.findItem(stateResId);

				if (checkedMenuItem != null) {
					checkedMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 *
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		int type;

		// Codes 1, 2 and 3 come from setSoundWithPermission. A grant sets the stored track as that
		// sound; a denial or an empty result array does nothing. The stored request is cleared in
		// every case.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					type = RingtoneManager.TYPE_RINGTONE;

					setTrackAsSound(permissionTrackIndex, type);
				}

				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					type = RingtoneManager.TYPE_NOTIFICATION;

					setTrackAsSound(permissionTrackIndex, type);
				}

				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					type = RingtoneManager.TYPE_ALARM;

					setTrackAsSound(permissionTrackIndex, type);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on restart: an EXPANDED status starts a new
		// expansion, and a SAVED status a load with a 24-hour maximum age.
		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status =
				Audio545284_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 
	 * @return
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as retained across the configuration change; onPause sets it back to
		// false.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save state in case the Activity is killed while paused from orientation.
	 *
	 * @param savedInstanceState
	 *
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The keys mirror the reads in onCreate. The scroll offset is taken from the live dialog
		// view when the dialog is showing.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
				pendingTrackInfo);
		}

		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo &&
				(trackInfoView != null)) {
			View scrollView =
				trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bind while the first is still connecting, and onStop
		// resets both flags.
		if ((!serviceBound) && (!bindRequested)) {
			bindRequested = true;

			Intent intent = new Intent("com.cytavel.lagumandarin.offline.audio.action.START", null,
				this, AudioService.class);

			intent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so it becomes true as soon as the bind
			// is accepted, before onServiceConnected runs.
			cacheBound = bindService(new Intent("com.cytavel.lagumandarin.offline.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered with the local broadcast manager only when it is null, so
		// there is one per start; onStop unregisters them and sets them back to null.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cytavel.lagumandarin.offline.broadcast.STATE_CHANGED");

			filter.addAction("com.cytavel.lagumandarin.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cytavel.lagumandarin.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.cytavel.lagumandarin.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.cytavel.lagumandarin.offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cytavel.lagumandarin.offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cytavel.lagumandarin.offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cytavel.lagumandarin.offline.Audio545284.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cytavel.lagumandarin.offline.Audio545284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cytavel.lagumandarin.offline.Audio545284.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cytavel.lagumandarin.offline.Audio545284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cytavel.lagumandarin.offline.Audio545284.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The controls are brought up to date now, and again once the player service connects.
		updatePlayerControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on stop, unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio545284_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			// Pairs with the bind in onStart, also while its connection is still on the way; both
			// flags are reset so the next start binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are cleared, so the next start looks them up again in the current
		// layout.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Set the colors.
	 *
	 * @param color
	 * @param iconColor
	 */
	@Override
	protected void onToolbarSwatchReady(int color,
			int iconColor) {
		// A color of -1 leaves the controls' background as it was.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControlsLayout =
				(LinearLayout) findViewById(R.id.music_controls);

			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		// The icon colour goes to applyThemeColors, where -1 means derive it from the toolbar
		// theme.
		applyThemeColors(iconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
