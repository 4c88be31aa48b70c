/*
 * Drives a playlist screen for audio tracks. It shows the list in a RecyclerView with play, pause,
 * previous, next, shuffle and repeat controls, sends each playback command to AudioService, and
 * lets AudioCacheService keep a download record per track. The list comes either straight from the
 * R.array.Audio545273_track_* resource arrays or from Audio545273_PlaylistManager, which takes and
 * returns the Playlist through its static setCurrentPlaylist/getCurrentPlaylist and reports back
 * with local broadcasts. onStart binds both services and registers three local receivers, onStop
 * undoes all of that, and the two ServiceConnections then match the local list with the service's
 * list and start any pending autoplay. Row context menus offer ringtone, notification and alarm
 * setting (gated by a write-settings check and a storage-permission request), sharing, cache
 * actions and a track-info lookup that runs dialog 3 before showing dialog 2.
 */
package com.cytavel.lagumandarin.offline;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Audio545273 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    private static boolean sessionActive = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Starts as white with alpha 0xdf until applyThemeColors replaces it. It tints play, pause,
     * prev, next, the title and both time labels, and marks an active shuffle or repeat indicator.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for an inactive shuffle or repeat indicator. applyThemeColors first sets it equal to
     * primaryColor and then replaces it with the toolbar theme's secondary color when that theme
     * attribute resolves.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Name of the SharedPreferences file that holds REPEAT_MODE and PLAYLIST_MODE. The saved list
     * scroll position goes to getPreferences instead, which is a separate file private to this
     * activity.
     */
    private static final String PREFS_NAME = "com.cytavel.lagumandarin.offline.AudioActivity";
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    /**
     * Set by playerConnection when the bind completes and cleared only in onDestroy, so nearly
     * every control path checks it for null before sending a command.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or a disconnect. bindRequested is set as
     * soon as bindService is called, and onStart binds only when both flags are false, so one
     * start never binds twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The list this screen shows and edits. It is replaced when the playlist manager broadcasts a
     * loaded or expanded list, and when the connected service already holds a list with the same
     * tracks (isSameAs).
     */
    private Playlist playlist;
    /**
     * -1 means not yet read. onCreate fills it from StationNames, and the share actions use the
     * station name as a fallback message.
     */
    int sourceId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu calls
     * startRefreshSpinner again when it finds this set, and the flag survives recreation through
     * the saved bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set only for expandable lists, since only
     * those can be rebuilt through expandPlaylist.
     */
    private boolean needRefreshAction;
    private final Handler handler = new Handler();
    /**
     * Which way the next blink run turns the current-time label. Each run flips it after applying
     * it.
     */
    private boolean blinkVisible = false;
    private int lastRotation = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set from the bindService return value in onStart and cleared in onStop or on disconnect, so
     * unbindService is called only after a bind that was accepted.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync is kept here. startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the track arrays need the playlist manager to expand them. In that case the list
     * is loaded from or saved to Audio545273_playlist.json instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the list and the service are ready. Playing a specific
     * pendingAutoPlayTrack takes precedence and also clears this flag.
     */
    private boolean pendingAutoStart;
    /**
     * Set while the framework retains a non-configuration instance and reset on every pause.
     */
    private boolean retainingInstance;
	private PendingInfoHolder infoCache;
    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState stores it and
	 * onPrepareDialog scrolls back to it, so a rotation keeps the reading position.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is showing. Either dialog button or cancelling clears it, and a
	 * recreated screen starts a fresh playlist load (max age 0) while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The track-info strings shown by dialog 2. showTrackInfo fills them, and they are saved and
	 * restored with the instance state so a recreated dialog shows the same text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched. Context menu group 6 sets it before showDialog(3),
	 * onPrepareDialog starts the lookup from it, and it is parcelled into the bundle so a
	 * recreated screen can resume the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
	 * its completion runnable reads its result.
	 */
	InfoLoadTask infoTask;
	/**
	 * Compared against a track uri by isNewBadHtml. Volatile so that a write from a worker thread
	 * is seen by the UI thread.
	 */
	volatile String lastBadHtml;

    /**
     * Below API 23 there is no runtime WRITE_SETTINGS grant, so the method returns true and the
     * ringtone path goes straight to the storage-permission step.
     */
    @TargetApi(23)
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * The ringtone request waiting on a permission dialog or on the system settings screen, with
     * -1 meaning none. The result callbacks read this pair to know which sound type and track to
     * apply, and every exit path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of setting a sound: stores the request, then either asks for
     * WRITE_EXTERNAL_STORAGE (explaining first when the platform says a rationale is due) or, when
     * it is already granted, applies the sound at once. A granted request comes back through
     * onRequestPermissionsResult with the same code.
     */
    @TargetApi(23)
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // If external storage permission has not been granted, request it
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog calls requestPermissions from its positive button. Its negative
            // button, or cancelling it, drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio545273.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // The ringtone request code doubles as the permission request code, so
                // onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and
                // alarm.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        // Otherwise call setRingtoneOrSound with the matching type
        else {
            // Which type to set depends on the request code
            switch (requestCode) {
                // Codes 1, 2 and 3 match the context-menu group ids. Any other code does nothing,
                // but the pending pair is still reset below.
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Handles the storage-permission answer. For codes 1 to 3 the sound is applied only when the
     * first result is a grant; a denial or an empty (cancelled) result does nothing. The pending
     * pair is reset afterwards in every case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex still holds the row stored by setRingtoneWithPermission,
                    // because the request path itself does not reset it.
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. On return, a
     * now-granted permission continues into the storage step with the stored request; otherwise
     * the request is dropped. super is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both values must be set, because a screen recreated while the settings
                    // screen was open starts with them at -1 and has nothing to resume.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step on API 23 and above when WRITE_SETTINGS is missing: stores the request and
     * explains why. OK opens the system page where the user can grant it, and that page returns
     * through onActivityResult with code 50.
     */
    @TargetApi(23)
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch settings, allowing user to make a change
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" uri points the settings page at this application's
                                // own entry, not at the general list of apps.
                                i.setData(Uri.parse("package:com.cytavel.lagumandarin.offline"));
                                startActivityForResult(i, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


	/**
	 * Builds the share text for one item. With title "Song", artist "A" and year "2001" the
	 * message is "Song (A, 2001)". A remote item then gets a space and its uri appended. With no
	 * title the uri alone is used, and a null item gives an empty message.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String message = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// The parentheses are added only when at least one of artist, album or year is
				// present, so a bare title stays "Song" rather than "Song ()".
				if (haveArtist || haveAlbum || haveYear) {
					String metadata = title + " (";
					if (haveArtist) {
						metadata += artist;
						if (haveAlbum) {
							metadata += ", " + album;
						}
						if (haveYear) {
							metadata += ", " + year;
						}
					}
					else if (haveAlbum) {
						metadata += album;
						if (haveYear) {
							metadata += ", " + year;
						}
					}
					else if (haveYear) {
						metadata += year;
					}
					metadata += ")";
					title = metadata;
				}
				message = title;
				// Remote items carry their address so the recipient can open the stream.
				if (item.isRemote()) {
					if (message.length() > 0) {
						message += " ";  // space separator
					}
					message += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				message = item.uri;
			}
		}
		
		// The listening_to format is applied even when the message is empty, so the result is the
		// resource text with an empty insertion rather than an empty string.
		message = Audio545273.this.getString(R.string.listening_to, message);
		return message;
	}

	/**
	 * Asks the playlist manager to read Audio545273_playlist.json, passing maxAgeMillis as the
	 * MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.cytavel.lagumandarin.offline.Audio545273.PlaylistManager.action.LOAD", null, Audio545273.this, Audio545273_PlaylistManager.class);
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME", "Audio545273_playlist.json");
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


	
	/**
	 * Completion step of a track-info lookup. It clears the lookup state and then, on the
	 * handler's thread, replaces progress dialog 3 with info dialog 2. A stream result adds its
	 * stream title under the item title (two line separators apart) and fills the metadata block
	 * with status, listener counts and bitrate. Artist, album and year are always cleared here.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					Audio545273.this.removeDialog(3);
					String title;
					String metadata;
					// DownloadResult.empty() is compared by identity here. Any other result,
					// including an empty one, is treated as remote stream data.
					if (result != null && result != DownloadResult.empty()) {
						String separator = System.getProperty("line.separator");
						title = item.title;
						if (result.getStreamTitle().length() > 0) {
							title += separator + separator + result.getStreamTitle();
						}
						trackTitle = title;

						// A status other than 0 is shown as online. The listener lines format the
						// result's counters into the string resources.
						metadata = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						metadata += separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						metadata += separator + getString(R.string.metadata_peak_listeners, result.peakListeners);
						metadata += separator + getString(R.string.metadata_max_listeners, result.maxListeners);
						metadata += separator + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackTitle = item.title;
						metadata = "";
					}
					trackShoutcast = metadata;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// A new lookup always opens the dialog at the top; only a restored dialog
					// reuses a saved scroll position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}



	
    /**
     * Tints the shuffle indicator: SHUFFLE gets primaryColor, while SEQUENTIAL and any other value
     * reload the shuffle drawable and get accentColor. Nothing happens when the layout has no
     * indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
            ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null) {
                    int color;
                    switch (mode) {
                            case SHUFFLE:
                                    color = primaryColor;
                                    break;
                            case SEQUENTIAL:
                            default:
                                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                                    color = accentColor;
                                    break;
                    }
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
    }


    /**
     * Applies a shuffle mode to the local list and to the service's list, redraws the indicator,
     * stores the mode under PLAYLIST_MODE and shows the optional toast. Because getShuffleMode
     * reads the preference first, the stored value is what later lookups and menu checks report.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
            // If playlist uses shuffle, reorder tracks when changing playback mode
            if (playlist != null) {
                    playlist.shuffleMode = mode;
                    if (mode == Playlist.ShuffleMode.SHUFFLE) {
                            // Shuffling reorders the tracks in place, which is why the adapter
                            // must redraw straight after.
                            playlist.shuffle();
                            // The rows are drawn again in the new order, which a tap and the row menu follow.
                            recyclerView.getAdapter().notifyDataSetChanged();
                    }
            }

            Playlist servicePlaylist = null;
            if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();
            }
            if (servicePlaylist != null) {
                    servicePlaylist.shuffleMode = mode;
                    // The service list is shuffled only when it is not the local list itself, so one
                    // list is not shuffled a second time. With no local list, the service list
                    // always counts as different.
                    boolean differentTracks = (playlist != null) ? !servicePlaylist.isSameInstance(playlist) : true;
                    if (mode == Playlist.ShuffleMode.SHUFFLE && differentTracks) {
                            servicePlaylist.shuffle();
                    }
            }

        updateShuffleIndicator(mode);

        Playlist.ShuffleMode prefshuffleMode = mode;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                        editor.putString("PLAYLIST_MODE", prefshuffleMode.name());
                        // commit writes synchronously, so a getShuffleMode call right after
                        // already sees the new name.
                        editor.commit();
                }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
                showToast(toastMessage);
        }
    }


    /**
     * Sets the repeat indicator's drawable and tint. The default label sits before OFF, so any
     * value not listed falls through to the OFF look: the plain repeat icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
            ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeatButton != null) {
                    int color;
                    switch (mode) {
                            default:
                            case OFF:
                                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                    color = accentColor;
                                    break;
                            case ALL_TRACKS:
                                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                                    color = primaryColor;
                                    break;
                            case ONE_TRACK:
                                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                                    color = primaryColor;
                                    break;
                    }
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
    }


    /**
     * Applies a repeat mode to the service first, then to the local list, redraws the indicator
     * and stores the mode's name under REPEAT_MODE, which getRepeatMode reads back ahead of either
     * list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
            if (audioService != null) {
                audioService.setRepeatMode(mode);
            }

            if (playlist != null) {
                playlist.repeatMode = mode;
            }

            updateRepeatIndicator(mode);

        Playlist.RepeatMode prefrepeatMode = mode;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                        editor.putString("REPEAT_MODE", prefrepeatMode.name());
                        editor.commit();
                }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
                showToast(toastMessage);
        }
    }


	

    /**
     * Builds a two-button dialog that gives both buttons the same listener, so callers switch on
     * which button was pressed. Back or an outside tap goes to cancelListener instead, and both
     * callers reset the pending request there.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }


    /**
     * The pause button shows only when playback is running and the service's list is this screen's
     * list. Otherwise play shows, even while another screen's list is playing. Button views are
     * looked up again when the fields are null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingQueue()) {
                if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                    playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                    pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                    playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                    pauseButton.setVisibility(View.GONE);
            }
        }
    }



	/**
	 * Returns true when url is non-null and differs from lastBadHtml, including when lastBadHtml
	 * is null. For example, with lastBadHtml null and any uri the answer is true; a null url
	 * always gives false.
	 */
	private boolean isNewBadHtml(String url) {
		boolean changed = false;
		if (url != null) {
			if (lastBadHtml == null || !lastBadHtml.equals(url)) {
				changed = true;
			}
		}
		return changed;
	}

	
    /**
     * Reuses one Toast instance, so a quick series of messages replaces the text shown instead of
     * queueing a toast per message. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
                if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                    toast.setText(message);
                    toast.show();
            }
        }
    }



	/**
	 * Background color of the music_controls bar, taken from the toolbar swatch when one is
	 * reported.
	 */
	private int toolbarColor;

    /**
     * Derives the two control colors and tints the controls with them. -1 means to read the
     * foreground color of the toolbar_theme style; if that attribute does not resolve,
     * primaryColor keeps its earlier value. accentColor then defaults to primaryColor and is
     * replaced by the theme's secondary color when the theme resolves.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyledContext(this, themeId));
                primaryColor = themeColor;
            }
        }
        else {
            primaryColor = themeColor;
        }
        accentColor = primaryColor;
        final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyledContext(this, themeId), primaryColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // These tints are the starting look only; updateShuffleIndicator and updateRepeatIndicator
        // later recolor the indicators to match the current modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private Toast toast = null;


    /**
     * Background pass that brings each track's cache record in line with the list and with the
     * service's playback. It reads the activity's fields from the worker thread, so startCacheSync
     * sets activity before execute. It returns whether any record changed, and onPostExecute
     * redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio545273 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Without a list or a bound cache service there is nothing to compare, and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both policy flags are read once per run and applied to every track.
                boolean cacheAllowed = CachePolicy.isCachingAllowed();
                boolean preloadAllowed = CachePolicy.canDownload();
                if (activity.audioService != null) {
                    boolean isPlayingQueue = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not the service's queue, the current item is
                    // AudioItem.empty(). No item then matches it, and all PLAYING or STREAMING
                    // records are stopped.
                    AudioItem serviceItem = (isPlayingQueue) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once. isCancelled is checked per item, so cancel(true) from
                    // onStop or from a newer sync stops the loop at the next track.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean itemIsPlaying = item.isSameTrack(serviceItem);
                            if (activity.cacheService.isItemAvailable(key)) {
                                CacheItem cachedItem = activity.cacheService.getItem(key);
                                // A downloaded record is kept, but its flag is cleared when caching is
                                // not allowed or the file is gone. Only the flag changes and the
                                // state is left as it is.
                                if (cachedItem.downloaded) {
                                    // Downloaded items are never removed. However, the cached file
                                    // may have been deleted.
                                    boolean cacheExists = false;
                                    // cacheExists stays false when caching is not allowed, so a
                                    // downloaded flag is cleared in that case even if the file is
                                    // still on disk.
                                    if (cacheAllowed) {
                                        if (activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getItemFilePath(cachedItem.fileName));
                                            cacheExists = file.exists();
                                        }
                                    }
                                    if (!cacheExists) {
                                        activity.cacheService.setItemDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = false;
                                    if (cacheAllowed) {
                                        if (activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getItemFilePath(cachedItem.fileName));
                                            cacheExists = file.exists();
                                        }
                                    }
                                    if (cacheExists) {
                                        activity.cacheService.setItemDownloaded(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cachedItem.state;

                                // Queued tracks start downloading only while preloading is
                                // allowed, and only for cacheable tracks that are not live
                                // streams.
                                if (preloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingQueue || !itemIsPlaying) {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped service leaves the
                            // record as it is.
                            if (isPlayingQueue && itemIsPlaying) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setItemState(key, state);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setItemState(key, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.isItemAvailable(key)) {
                                CacheItem cachedItem = activity.cacheService.getItem(key);
                                if (cachedItem.downloaded) {
                                    // Downloaded items are never removed. However, the cached file
                                    // may have been deleted.
                                    boolean cacheExists = false;
                                    if (cacheAllowed) {
                                        if (activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getItemFilePath(cachedItem.fileName));
                                            cacheExists = file.exists();
                                        }
                                    }
                                    if (!cacheExists) {
                                        activity.cacheService.setItemDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = false;
                                    if (cacheAllowed) {
                                        if (activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getItemFilePath(cachedItem.fileName));
                                            cacheExists = file.exists();
                                        }
                                    }
                                    if (cacheExists) {
                                        activity.cacheService.setItemDownloaded(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the UI thread. A cancelled task does not redraw, since a newer sync or onStop
         * has taken over.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


    /**
     * Receives the player's local broadcasts. It ignores every broadcast while this list is not
     * the service's queue, so playback from another list does not change this screen's seek bar,
     * times or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!isPlayingQueue()) {
                        return;
                }

                if ("com.cytavel.lagumandarin.offline.broadcast.STATE_CHANGED".equals(action)) {
                        String stateName = intent.getStringExtra("com.cytavel.lagumandarin.offline.extra.STATE");
                        intent.getIntExtra("com.cytavel.lagumandarin.offline.extra.PLAYER_TYPE", 0);
                        // The STATE extra must be a PlaybackState constant name; Enum.valueOf
                        // throws for any other string.
                        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                        switch (state) {
                                // Stopped: resets the seek bar and time to 0:00, shows play and
                                // stops blinking. The title is blanked unless it already shows the
                                // no_track text.
                                case Stopped: {
                                        SeekBar seekBar = Audio545273.this.seekBar;
                                        if (seekBar == null) {
                                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                                                Audio545273.this.seekBar = seekBar;
                                        }
                                        if (seekBar != null) {
                                                seekBar.setProgress(0);
                                        }
                                        String text = "0:00";
                                        setCurrentTime(text);

                                        updatePlayPauseButtons(false);
                                        stopBlink();

                                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                            setTrackTitle("");
                                        }
                                } break;

                                // Playing: refreshPlaybackUi reloads duration and position and
                                // restarts the once-a-second progress updates.
                                case Playing: {
                                        refreshPlaybackUi();

                                        updatePlayPauseButtons(true);
                                        stopBlink();
                                } break;

                                // Preparing: shows the service's now-playing text and the pause
                                // button straight away, with the position reset to 0:00 until
                                // playback begins.
                                case Preparing: {
                                        if (audioService != null) {
                                            String text = audioService.getNowPlayingText();
                                            setTrackTitle(text);
                                        }

                                        updatePlayPauseButtons(true);
                                        stopBlink();

                                        SeekBar seekBar = Audio545273.this.seekBar;
                                        if (seekBar != null) {
                                                seekBar.setProgress(0);
                                        }
                                        String text = "0:00";
                                        setCurrentTime(text);
                                } break;

                                // Paused: the current-time label starts blinking until a later
                                // state calls stopBlink.
                                case Paused: {
                                        updatePlayPauseButtons(false);
                                        if (blinker != null) {
                                            blinker.start();
                                        }
                                } break;
                        }

                        // Every state change redraws the rows so the per-row state shown by the
                        // adapter follows the service.
                        RecyclerView.Adapter adapter = Audio545273.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                }

                else if ("com.cytavel.lagumandarin.offline.broadcast.POSITION_CHANGED".equals(action)) {
                        // Position updates are dropped while the seekBar field is null, that is,
                        // after onStop and before refreshPlaybackUi finds the view again.
                        SeekBar seekBar = Audio545273.this.seekBar;
                        if (seekBar != null) {
                                int seekPosition = intent.getIntExtra("com.cytavel.lagumandarin.offline.extra.SEEK_POSITION", 0);
                                seekBar.setProgress(seekPosition);
                                String text = TimeFormatter.format(seekPosition);
                                setCurrentTime(text);
                        }
                }

                else if ("com.cytavel.lagumandarin.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text = intent.getStringExtra("com.cytavel.lagumandarin.offline.extra.NOW_PLAYING_TEXT");
                        if (text == null || text.length() == 0) {
                                text = getString(R.string.no_track);
                        }
                        else {
                            if (audioService != null &&
                                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                                    statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                        setTrackTitle(text);
                }

                else if ("com.cytavel.lagumandarin.offline.broadcast.TRACK_CHANGED".equals(action)) {
                }

                else if ("com.cytavel.lagumandarin.offline.broadcast.ERROR".equals(action)) {
                        // Errors replace the title text; a broadcast without a message changes
                        // nothing.
                        String message = intent.getStringExtra("com.cytavel.lagumandarin.offline.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                        }
                }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }



	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	

	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545273_activity_title);
    }

    /**
     * Lowercases the fixed type name, so the result is "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Stores the list scroll position and the list's playback state and index whenever the screen
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }


    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track text to tell a blanked title from an idle
     * one.
     */
    private String statusText;




    /**
     * Receives the playlist manager's local broadcasts. A loaded or expanded list replaces the
     * local one, takes the modes stored in preferences, and is handed to the service when the
     * service was playing the old list or had none.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cytavel.lagumandarin.offline.Audio545273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or holds
                // one with the same tracks as the old local list, so the service can follow the
                // new list.
                boolean isPlayingQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager returns the list through a static field; a null there leaves the
                // current list and display untouched.
                Playlist prefsPlaylist = Audio545273_PlaylistManager.getCurrentPlaylist();
                if (prefsPlaylist != null) {
                    playlist = prefsPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved straight back. The expanded case below does not save,
                    // because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    if (isPlayingQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Reapplies the paused blink, since refreshPlaybackUi does not restart it.
                    if (audioService != null && isPlayingQueue()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            Blinker blinker = Audio545273.this.blinker;
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }

            else if ("com.cytavel.lagumandarin.offline.Audio545273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be used, so the tracks are rebuilt from the resource
                // arrays.
                expandPlaylist();
            }

            else if ("com.cytavel.lagumandarin.offline.Audio545273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist prefsPlaylist = Audio545273_PlaylistManager.getCurrentPlaylist();
                if (prefsPlaylist != null) {
                    playlist = prefsPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops after an expand even when the manager returned no list.
                stopRefreshSpinner();
            }

            else if ("com.cytavel.lagumandarin.offline.Audio545273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.cytavel.lagumandarin.offline.Audio545273.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name. Only ERROR_EXPANDING needs a reaction
                // here, because it ends the spinner started by expandPlaylist.
                String statusName = intent.getStringExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                        } break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    // Hands the given playlist to the service, keeping the service's current track
    // when the service is already playing the same tracks.
    private void syncServicePlaylist(Playlist pl) {
        // Without a service list, pl is simply handed over. With one that differs from the
        // playlist field but has the same tracks as pl, pl's current index is moved to the track
        // the service is actually on before the handover. A service list with unrelated tracks
        // makes the method return and is left in place.
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(pl)) {
                        return;
                    }
                    // The service's own index is trusted when its item matches getCurrentItem.
                    // Otherwise the item is searched in pl, first by item and then by uri; for
                    // example, "b.mp3" found at position 4 makes 4 the current index. A result of
                    // -1 leaves pl's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = pl.indexOf(serviceItem);
                            if (index == -1) {
                                index = pl.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // The list also takes the service's playback state, which saveListPosition later
                // stores.
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }




    /**
     * Expands the refresh item's action view. If the options menu has not been built yet, the
     * request is remembered in startProgressWhenReady, and onCreateOptionsMenu starts the spinner
     * when it runs.
     */
    private void startRefreshSpinner() {
        boolean canStartLater;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            canStartLater = false;
        }
        else {
            canStartLater = true;
        }
        startProgressWhenReady = canStartLater;
    }

    /**
     * Also clears the deferred request, so a menu built later does not start a spinner for work
     * that has already ended.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. When this list is its queue, the seek bar is
     * enabled and given duration, position and a user-seek listener, and the title is filled when
     * nothing meaningful is shown. Otherwise everything resets to 0:00 and no_track. The seek bar
     * is looked up again each time because onStop clears the field.
     */
    private void refreshPlaybackUi() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        this.seekBar = seekBar;
        if (seekBar != null) {
            if (audioService != null && isPlayingQueue()) {
                String text;
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no title view is cached yet or
                    // the title is unset or no_track, so an error message or a blanked title
                    // survives a refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the bar and label then show the
                    // start.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        text = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        text = TimeFormatter.format(seekPosition);
                    }
                    else {
                        text = "0:00";
                    }
                    setTotalTime(text);

                    if (audioService.isPlaying()) {
                        // Starts the progress loop; progressUpdater keeps posting itself every
                        // second while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek. The service seeks only while this list is its queue, but
                // the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        if (fromUser) {
                            AudioService service = audioService;
                            if (service != null) {
                                if (isPlayingQueue()) {
                                    service.seekTo(seekPosition);
                                }
                                String text = TimeFormatter.format(seekPosition);
                                setCurrentTime(text);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });


                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                String text = "0:00";
                setCurrentTime(text);
                text = "0:00";
                setTotalTime(text);
                text = getString(R.string.no_track);
                setTrackTitle(text);
                stopBlink();
                // The rows are redrawn as well, so no row keeps showing a playing state after the
                // service moved to another list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }




    /**
     * False when either the service or the list is missing; otherwise true only when the service's
     * list has the same tracks as this one.
     */
    private boolean isPlayingQueue() {
        boolean isPlayingQueue = (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());
        return isPlayingQueue;
    }




    /**
     * Undoes what onStart set up: saves an expandable list, cancels the cache sync, unbinds both
     * services, unregisters the three receivers and drops the cached views. The spinner stops
     * because the menu item may not survive.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The save is skipped while the manager is already saving or expanding, so two writes
            // of the same file do not run at once.
            if (!Audio545273_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            // A bind still waiting for its connection is undone too. bindRequested is cleared
            // together with serviceBound so that onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so that setTrackTitle and refreshPlaybackUi look the views up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }


    /**
     * Asks the playlist manager to build the list from the resource arrays. The expander only
     * supplies the name, modes and id, the four array ids go in the intent, and
     * SAVE_AFTER_EXPANDING makes the manager write Audio545273_playlist.json. The result arrives
     * as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cytavel.lagumandarin.offline.Audio545273.PlaylistManager.action.EXPAND", null, Audio545273.this.getApplicationContext(), Audio545273_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio545273/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // Unlike the direct build in onCreate, no tracks are added here; the manager adds them
        // from the array ids passed below.
        Playlist localPlaylist = expander.build();
        // The playlist is handed over statically rather than through the Intent
        Audio545273_PlaylistManager.setCurrentPlaylist(localPlaylist);
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545273_track_files);
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545273_track_titles);
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545273_track_descriptions);
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545273_track_types);
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME", "Audio545273_playlist.json");
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * A toolbar color of -1 leaves the controls bar background as it is. themeColor goes to
     * applyThemeColors, where -1 again means to derive the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
	    if (toolbarColor != -1) {
	        this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }


	@Override
	protected void onUserLeaveHint() {
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Only expandable lists are reloaded on return to the screen. EXPANDED expands again, SAVED
     * reloads the json with a one-day limit, and any other manager status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio545273_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, well inside int range before it widens to
                // long.
                long maxAgeMillis = 1000 * 60 * 60 * 24;  // one day
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
		boolean reachable = parentChecker.isReachable(this, "material");
		return reachable;
	}




    /**
     * Scrolls back to the first fully visible row stored by saveListPosition. With nothing stored
     * the default 0 keeps the list at the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * A -1 from the layout manager (no row fully visible, as with an empty list) is stored as 0.
     * The list's playback state name and current index are stored in the same preferences file.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs;
    }


    /**
     * Runs on the UI thread through seekBar.postDelayed and reposts itself every 1000 ms only
     * while the service is playing, so it ends by itself after pause or stop. A -1 position is
     * passed to the bar, which clamps it to 0, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            AudioService service = audioService;
            if (service != null) {
                SeekBar seekBar = Audio545273.this.seekBar;
                if (seekBar != null) {
                    int seekPosition = service.getCurrentPosition();
                    String text;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        text = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };



    /**
     * The stored preference wins. The list's mode, then the service's, then OFF are used only when
     * loadRepeatPref returns null, which happens only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return  mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then the list, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return  mode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode mode;

        if (settings != null) {
            // With nothing stored the default name OFF is returned. A stored name that is not a
            // RepeatMode constant makes valueOf throw.
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        else {
            mode = null;
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode mode;

        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        else {
            mode = null;
        }
        return mode;
    }


    /**
     * Hands the current list over statically and asks the manager to write it to
     * Audio545273_playlist.json. The PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cytavel.lagumandarin.offline.Audio545273.PlaylistManager.action.SAVE", null, Audio545273.this, Audio545273_PlaylistManager.class);
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME", "Audio545273_playlist.json");
        // The playlist is handed over statically rather than through the Intent
        Audio545273_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Caches the label view the first time it is found. The blinker and stopBlink read this same
     * field.
     */
    private void setCurrentTime(String text) {
        TextView textView = currentTimeView;
        if (textView == null) {
            textView = (TextView) findViewById(R.id.time_current);
            currentTimeView = textView;
        }
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        TextView textView = totalTimeView;
        if (textView == null) {
            textView = (TextView) findViewById(R.id.time_total);
            totalTimeView = textView;
        }
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible. The Paused broadcast
     * and the playlist and connection handlers start it; stopBlink stops it and leaves the label
     * visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            TextView textView = Audio545273.this.currentTimeView;
            if (textView != null) {
                if (blinkVisible) {
                    textView.setVisibility(View.VISIBLE);
                }
                else {
                    textView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });



    /**
     * The blinker is stopped only once the label has been found, so an early call leaves it
     * running.
     */
    private void stopBlink() {
        if (blinker != null) {
            TextView textView = currentTimeView;
            if (textView != null) {
                blinker.stop();
                textView.setVisibility(View.VISIBLE);
            }
        }
    }



    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
                trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }

    }

    
    /**
     * Inflated with dialog 2 and reused by onPrepareDialog and onSaveInstanceState to fill the
     * fields and read the scroll position.
     */
    private View trackInfoView;

    /**
     * Creates the managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress
     * dialog shown while info is fetched. Each is built once and refilled by onPrepareDialog on
     * every show; removeDialog forces a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(Audio545273.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio545273.this)
				.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// Cleared so that a later recreation does not show the dialog again.
    					showingTrackInfo = false;
    				}
    			})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
                	})
                .create();
            } break;

		    case 3: {
				ProgressDialog progressDialog = new ProgressDialog(Audio545273.this);
				dialog = progressDialog;
				progressDialog.setMessage(Audio545273.this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Backing out of the wait cancels the lookup and discards the dialog, so the next
				// request starts with a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
			} break;

			default: {
				dialog = super.onCreateDialog(id);
			} break;
        }
        return dialog;
    }


    /**
     * Dialog 2 copies the stored info strings into its views and hides each section, heading and
     * line whose text is empty. Dialog 3 starts the lookup for pendingItem: a remote query for
     * live streams, otherwise an asset or file task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
		if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                String text;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank header.
                    text = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Start an AsyncTask
            final AudioItem item = pendingItem;
            // pendingItem is set by context menu group 6 or restored from the bundle; without it
            // there is nothing to look up and an error toast follows.
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // For a live stream, the remote lookup runs only when isNewBadHtml reports the
                    // uri as new. Otherwise the dialog shows the item's own fields with
                    // DownloadResult.empty().
                    boolean changed = isNewBadHtml(item.uri);
					if (changed) {
						pendingItem = item;
						RemoteInfoTask task = new RemoteInfoTask(new Runnable() {
							@Override
							public void run() {
								// Reads infoTask as it is when the runnable runs, that is, the
								// task stored just below.
								showTrackInfo(item, infoTask.getResult());
							}
						});
						infoTask = task;

						String url = item.uri;
						task.execute(url);
					}
                    else {
                        // Shows the item's own fields straight away without a network lookup.
                        showTrackInfo(item, DownloadResult.empty());
					}
                }
                else {
                    pendingItem = item;
					Runnable doneRunnable = new Runnable() {
						@Override
						public void run() {
							showTrackInfo(item, DownloadResult.empty());
						}
					};
					// Assets are opened through the AssetManager as a file descriptor; other items
					// pass their uri to the file task.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(doneRunnable);
						infoTask = task;
						try {
							String url = item.uri;
							// Asset paths are relative to the playlist folder when one is set. For
							// example, folder "music" and uri "a.mp3" open "music/a.mp3". A dialog
							// restored before the playlist has loaded opens the uri alone.
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								url = assetFolder + "/" + url;
							}
							AssetFileDescriptor afd = getAssets().openFd(url);
							task.execute(afd);
						}
						catch (IOException ex) {
							// A missing asset ends the lookup: the state is cleared and a
							// file_not_found toast names the uri.
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										String message = getString(R.string.file_not_found, new Object[] { item.uri });
										Toast.makeText(Audio545273.this, message, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						FileInfoTask task = new FileInfoTask(doneRunnable);
						infoTask = task;
						String url = item.uri;
						task.execute(url);
					}
                }
            }
            else {
                if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								String message = getString(R.string.error_uri_is_not_set);
								Toast.makeText(Audio545273.this, message, Toast.LENGTH_LONG).show();
							}
						});
                }
            }
        }
    }

    /**
     * Saves what a recreated screen needs: the pending lookup item, the info dialog's strings and
     * live scroll position, the spinner and menu flags, and the title text. onCreate reads the
     * same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }




	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	

	
    /**
     * PHONE_TYPE_NONE means the device has no telephony radio, so a ringtone cannot be used. When
     * the TelephonyManager cannot be obtained, the device is treated as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }
    }


    /**
     * Setting a sound is refused unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can write to the media
            return true;
        }
        return false;
    }



    /**
     * Order matters: the broadcast manager must exist before onStart registers receivers, the
     * controls stub must be inflated before the buttons are looked up, and the RecyclerView must
     * exist before refreshList. Saved state is restored before the list source is chosen because
     * it sets the load age and the expandable flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Audio545273_activity_title);
		

        // The stub is replaced by the music_controls layout. With NO_ID the inflated view keeps
        // the id from that layout, and a null result hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
                musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener((View.OnClickListener) this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener((View.OnClickListener) this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
                prevButton.setOnClickListener((View.OnClickListener) this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
                nextButton.setOnClickListener((View.OnClickListener) this);
        }
        ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
                shuffleMode.setOnClickListener((View.OnClickListener) this);
        }
        ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
                repeatMode.setOnClickListener((View.OnClickListener) this);
        }



        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = StationNames.getSourceId(this);
        }

        boolean waitingForTrackInfo = false;

        if (savedInstanceState != null) {
        		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                // A showing info dialog or a pending lookup marks the screen as waiting, which
                // makes the load below use a maximum age of 0.
                waitingForTrackInfo = showingTrackInfo;
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
                pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                if (pendingItem != null) {
                    waitingForTrackInfo = true;
                }
                trackTitle = savedInstanceState.getString("TrackInfoTitle");
                trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackArtist = savedInstanceState.getString("TrackInfoArtist");
                trackYear = savedInstanceState.getString("TrackInfoYear");
                trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackDescription = savedInstanceState.getString("TrackInfoDescription");

                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

                statusText = savedInstanceState.getString("StatusText");
				if (statusText != null) {
						setTrackTitle(statusText);
				}

                startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was asked for. Any other value is kept until the service connects
            // or the list is refreshed. A recreated screen leaves the track that plays alone.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoStart = false;

        // With the manager idle, an expandable list is requested from the json file and arrives
        // later by broadcast; a plain list is built here from the resource arrays and shown at
        // once.
        if (!Audio545273_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio545273.this, R.array.Audio545273_track_types, R.array.Audio545273_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 while track info is shown or pending, otherwise 86,400,000 ms (one day).
                long maxAgeMillis = (showingTrackInfo || waitingForTrackInfo) ? 0 : 1000 * 60 * 60 * 24;  // one day
                startPlaylistLoad(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio545273/playlist_0";
                expander = expander.addTracks(this, R.array.Audio545273_track_files, R.array.Audio545273_track_titles, R.array.Audio545273_track_descriptions, R.array.Audio545273_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // The manager is busy and its broadcast will deliver the list. Only a fresh start
            // decides expandability here, since a restored one came from the bundle, and a running
            // expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio545273.this, R.array.Audio545273_track_types, R.array.Audio545273_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio545273_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen change the music stream instead of the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);


		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with colors from the toolbar theme; onToolbarSwatchReady may apply others later.
        applyThemeColors(-1);
    }


    /**
     * Reads the player type, binds the player unless bound or already requested, binds the cache
     * service, and registers the player, ringtone and playlist receivers on the local broadcast
     * manager. It ends with refreshPlaybackUi so the controls match the service before any
     * broadcast arrives.
     */
    @Override
    public void onStart() {
            super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.cytavel.lagumandarin.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound becomes true once bindService accepts the request, before the connection
            // arrives, so onStop unbinds even if the service never connected.
            cacheBound = bindService(new Intent("com.cytavel.lagumandarin.offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
            if (audioServiceReceiver == null) {
                    IntentFilter filter = new IntentFilter("com.cytavel.lagumandarin.offline.broadcast.STATE_CHANGED");
                    filter.addAction("com.cytavel.lagumandarin.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
                    filter.addAction("com.cytavel.lagumandarin.offline.broadcast.POSITION_CHANGED");
                    filter.addAction("com.cytavel.lagumandarin.offline.broadcast.TRACK_CHANGED");
                    filter.addAction("com.cytavel.lagumandarin.offline.broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    audioServiceReceiver = new AudioServiceReceiver();
                    if (audioServiceReceiver != null) {
                        broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.cytavel.lagumandarin.offline.Audio545273.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cytavel.lagumandarin.offline.Audio545273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cytavel.lagumandarin.offline.Audio545273.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cytavel.lagumandarin.offline.Audio545273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cytavel.lagumandarin.offline.Audio545273.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    private LocalBroadcastManager broadcastManager;

	@Override
	public void onResume() {
        super.onResume();
    }


    // need to hold pending autoplay request when metadata loaded
    private int pendingAutoPlayTrack = -1;

    /**
     * On connect, stores the service and refreshes the controls in case a broadcast was missed,
     * then reconciles the lists. When the service holds a non-empty list with the same tracks,
     * this screen adopts the service's instance so both share one current index; when it holds
     * none, it receives ours. A pending track then starts, with a specific track taking precedence
     * over auto start.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference, and the null checks below allow
            // for it being empty.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();  // might have missed a broadcast

            if (audioService != null && isPlayingQueue() && audioService.getState() == AudioService.PlaybackState.Paused) {
                Blinker blinker = Audio545273.this.blinker;
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    // A non-empty service list with different tracks is left alone, and this
                    // screen shows its own list without touching playback.
                    if (pl != null && pl.size() != 0) {
                        if (playlist.isSameAs(pl)) {
                            playlist = pl;
        					audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio545273.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(pl);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    if (pendingAutoPlayTrack >= 0) {
						playTrack(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        pendingAutoStart = false;
                    }
                    else if (pendingAutoStart) {
						playTrack(0);
                        pendingAutoStart = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared. bindRequested stays true, so onStart does not bind again
        // until onStop has unbound and cleared both flags.
        @Override
        public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
        }
    };

    /**
     * On connect, points the cache at audio_cache.dat, merges Audio545273_cache.dat into it and
     * deletes that file, then syncs the cache records with the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            String currentFile = "audio_cache.dat";
            cacheService.setCurrentFile(currentFile);
            String oldFile = "Audio545273_cache.dat";
            cacheService.mergeAndDelete(oldFile);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoCache = null;
        }
    };

	
	

    /** Brings the cache records in line with the list, once both the list and the cache service are there. */
    private void startCacheSync() {
        // Needs both the list and the cache service; whichever arrives second triggers the sync. A
        // running sync is cancelled first so only the newest one redraws the rows.
        if (playlist != null && cacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Makes index current in the local list, hands the list to the service and sends the play
     * action with TRACK_INDEX. If the service is not bound yet, the same intent is also used to
     * bind and the controls refresh on connect.
     */
    private void playTrack(int index) {
    	if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        // The item is checked through the adapter, which holds the same list as refreshList set.
        // Without an adapter, a service or an item only the local index changes.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cytavel.lagumandarin.offline.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next title update finds the view again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
		}
    }


	/**
	 * Shows the current list by creating the adapter or swapping its list, restores the scroll
	 * position and starts a cache sync. A pending autoplay then starts only when the service is
	 * stopped, or paused on another list, so playback that is already running is not interrupted.
	 */
	private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545273));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                    adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();


        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isPlayingQueue = playlist.isSameAs(audioService.getPlaylist());
                // Example: with the service paused on this same list, the requested track is not
                // started, but the request is still dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingQueue)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else {
                // With neither request pending there is nothing more to do; pendingAutoStart is
                // already false.
                if (!pendingAutoStart) {
                    return;
                }
                boolean isPlayingQueue = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingQueue)) {
                    playTrack(0);
                }
            }
            pendingAutoStart = false;
        }
        /* else we'll restore in onServiceConnected call */
    }



    /**
     * Negative positions come from rows no longer bound to an adapter position and are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Each entry's group id picks the action and its item id carries the row position, which
     * onContextItemSelected reads back. Track info needs a real item, and the ringtone entry
     * appears only on devices with a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }


    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * track is not a live stream and, for a ringtone, the device has a phone. Each failure shows
     * its own toast; otherwise SetRingtoneService receives the item, the list's folder and the
     * type.
     */
    private void setRingtoneOrSound(int index, int type) {
        boolean externalStorageMounted = isExternalStorageMounted();
        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String unableToSet1 = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, unableToSet1, Toast.LENGTH_LONG).show();
                    }
                    else  if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        String unableToSet1 = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, unableToSet1, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cytavel.lagumandarin.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cytavel.lagumandarin.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cytavel.lagumandarin.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String unableToSet1 = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, unableToSet1, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;


    /**
     * The item id is the row position set by onCreateContextMenu and the group id selects the
     * action. Known groups return true; unknown groups and an id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
            if (index != -1) {
                int groupId = item.getGroupId();
                boolean trackEvent = false;
                switch (groupId) {
                    case 1: {
                        // Set as ringtone
                        if (ringtoneMenuEnabled) {
                            // Example on API 23 without write-settings access:
                            // requestWriteSettings(1, row) opens the settings page,
                            // onActivityResult(50) calls setRingtoneWithPermission(1, row), and
                            // after the storage grant setRingtoneOrSound(row, TYPE_RINGTONE) runs.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, index);
                            } else {
                                requestWriteSettings(1, index);
                            }
                        }
				    } break;

                    case 2: {
                        // Set as notification
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, index);
                            } else {
                                requestWriteSettings(2, index);
                            }
                        }
                    } break;
                    
                    case 3: {
                        // Set as alarm_sound
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, index);
                            }
                            else {
                                requestWriteSettings(3, index);
                            }
                        }
                    } break;
                    
                    case 4: {
                        // Share
                        if (shareMenuEnabled) {
                            Intent intent = null;
                        	if (playlist != null) {
                                AudioItem item1 = playlist.getItem(index);
                                if (item1 != null) {
                                    String message = buildNowPlayingText(item1);
                                    // Falls back to the station name when the built text is empty.
                                    if (message.length() == 0) {
            							message = getString(R.string.listening_to, StationNames.getName(Audio545273.this, sourceId));
            						}

                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
				        }
				    } break;
                    
                    case 6: {
                        // Track info
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                // The progress dialog's onPrepareDialog reads this item and starts
                                // the lookup.
                                pendingItem = item1;
                                Audio545273.this.showDialog(3);
                            }
                        }
                    } break;

                    case 11: {
                        // download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                    // Two separate RequestCodes.next values keep the load
                                    // PendingIntent and the play PendingIntent from matching and
                                    // replacing each other.
                                    int requestCode = RequestCodes.next();
                                    // The play intent carries the row index, the list id, the
                                    // manager's action prefix, the title and a PendingIntent that
                                    // reloads the json list, so it is delivered to AudioService
                                    // after the download completes.
                                    PendingIntent autoPlayIntent; {
                                        Playlist pl = playlist;
                                        String title = audioItem.title;
                                        Intent intent = new Intent("com.cytavel.lagumandarin.offline.audio.action.PLAY", null, this, AudioService.class);
                                        intent.putExtra("com.cytavel.lagumandarin.offline.extra.TRACK_INDEX", index);
                                        intent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYER_TYPE", 0);
                                        if (pl != null) {
                                            intent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYLIST_ID", pl.id);
                                        }
                                        intent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio545273_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            intent.putExtra("com.cytavel.lagumandarin.offline.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio545273_PlaylistManager.createLoadIntent(this, "Audio545273_playlist.json");
                                        intent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                        autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    }
                                    // A bound cache service takes the download directly; otherwise
                                    // the DOWNLOAD action starts it with the autoplay intent in
                                    // its extras.
                                    if (autoPlayIntent != null) {
                                        AudioCacheService service = cacheService;
                                        if (service != null) {
                                            service.download(audioItem.uri, false, true, autoPlayIntent);
                                        }
                                        else {
                                            Intent intent = new Intent("com.cytavel.lagumandarin.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.cytavel.lagumandarin.offline.extra.AUTOPLAY", true);
                                            intent.putExtra("com.cytavel.lagumandarin.offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            startService(intent);
                                        }
                                        trackEvent = true;
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } break;

                    case 12: {
                        // Preload
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Preloading downloads without autoplay, again only for cacheable
                                // tracks that are not live streams.
                                if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                    Intent intent;
                                    AudioCacheService service = cacheService;
                                    if (service == null) {
                                        intent = new Intent("com.cytavel.lagumandarin.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.cytavel.lagumandarin.offline.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                    else {
                                        service.downloadFile(audioItem.uri);
                                    }
                                }
                            }
                        }
                    } break;

                    case 13: {
                        // Cancel download
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    } break;

                    case 14:
                    case 15: {
                        // Play track
                        playTrack(index);
                        trackEvent = true;
                    } break;

                    case 16: {
                        // Pause track
                            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                    } break;

                    case 17: {
                        // Stop track
                            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                }
                    } break;

                    case 18: {
                        // Rewind (start) track
                        boolean needNotify = false;
                            // On the current row of the playing list the service seeks to 0 and
                            // the saved position is reset. On any other row only the saved
                            // position is reset, which needs the cache service.
                            if (audioService != null && playlist != null) {
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setItemSavedPosition(playlist.getItemUri(index), 0);
                                    }
                                    needNotify = true;
                                    }
                                else {
                                    if (cacheService != null) {
                                        cacheService.setItemSavedPosition(playlist.getItemUri(index), 0);
                                        needNotify = true;
                                    }
                                }
                            if (needNotify) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            }
                    } break;

                    case 19: {
                        // remove from cache
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                Intent intent;
                                AudioCacheService service = cacheService;
                                // Deleting falls back to the DELETE action when the cache service
                                // is not bound.
                                if (service == null) {
                                    intent = new Intent("com.cytavel.lagumandarin.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                                else {
                                    service.deleteCached(audioItem.uri);
                                }
                            }
                        }
                    } break;

                    default: {
                            return super.onContextItemSelected(item);
                    }
                }

                if (trackEvent) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return true;
            }


        return super.onContextItemSelected(item);
    }




    /**
     * Repeat items need a list and then mark the item handled. The shuffle items change the mode
     * but leave selected false, so the item is still passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;


        int id = item.getItemId();

        switch (id) {

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    selected = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    selected = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    selected = true;
                }
            } break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
            } break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
            } break;



            // Always shows the no_current_track text.
            case R.id.goto_current_track: {
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                selected = true;
            } break;

            case R.id.stop: {
                AudioService service = audioService;
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                selected = true;
            } break;

            // With a service track, the message is listening_to plus its now-playing text, or
            // nothing when that text is no_track, and a remote item's uri is appended. Otherwise
            // the local current item is used, and an empty result falls back to the station name.
            case R.id.share: {
                    String message = "";
                    if (audioService != null && audioService.hasTrack()) {
                            String nowPlaying = audioService.getNowPlayingText();
                            if (nowPlaying != null && nowPlaying.length() > 0) {
                                if (!nowPlaying.equals(getString(R.string.no_track))) {
                                    message = getString(R.string.listening_to, nowPlaying);
                                }
                            }
                            AudioItem item1 = audioService.getCurrentItem();
                            if (item1 != null && item1.isRemote()) {
                                if (message.length() > 0) {
                                    message += " ";  // space separator
                                }
                                message += item1.uri;
                            }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                            message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if (message.length() == 0) {
                        message = getString(R.string.listening_to, StationNames.getName(Audio545273.this, sourceId));
                    }

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    startActivity(intent);

                    selected = true;
            } break;



            // The scroll position is saved first so it can be restored once the expanded list
            // arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                selected = true;
            } break;
        }


		if (!selected) {
            selected = super.onOptionsItemSelected(item);
		}

		return selected;
		
	}


    /**
     * Pins the share action or removes it, and either keeps the refresh item (starting a spinner
     * requested earlier) or removes it. refreshMenuItem is set to null when the item is removed,
     * so later spinner calls only remember the request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Checks the submenu entries that match the current modes, as read from preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu sub = shuffleMode.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu sub = repeatMode.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default for any value not matched below.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The info lookup is cancelled so its completion does not touch a destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Play hands this list to the service and plays its current index. Prev and next go to the
     * service while this list is its queue, and otherwise just move the local index and redraw.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
                int id = view.getId();
                if (id == R.id.play) {
                    AudioService service = audioService;
                    if (service != null) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                        Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.cytavel.lagumandarin.offline.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                else if (id == R.id.pause) {
                    AudioService service = audioService;
                    if (service != null) {
                        Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(intent);
                    }
                }
                else if (id == R.id.stop) {
                    AudioService service = audioService;
                    if (service != null) {
                        Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(intent);
                    }
                }
                else if (id == R.id.prev) {
                    if (isPlayingQueue()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio545273.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else if (id == R.id.next) {
                    if (isPlayingQueue()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio545273.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }


                else if (id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    switch (shuffleMode) {
                            case SEQUENTIAL: {
                                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                                String message = getString(R.string.audio_shuffle_is_on);
                                setShuffleMode(newShuffleMode, message);
                            } break;
                        default:
                            Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                            String message = getString(R.string.audio_shuffle_is_off);
                            setShuffleMode(newShuffleMode, message);
                            break;
                    }
                }
                else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                                    String message = getString(R.string.repeating_current_song);
                                    setRepeatMode(newRepeatMode, message);
                        } break;
                                case ONE_TRACK: {
                                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                    String message = getString(R.string.repeating_all_songs);
                                    setRepeatMode(newRepeatMode, message);
                        } break;
                        case ALL_TRACKS: {
                                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                                    String message = getString(R.string.repeat_is_off);
                                    setRepeatMode(newRepeatMode, message);
                        } break;
                    }
                }
        }
    }

	
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cytavel.lagumandarin.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.cytavel.lagumandarin.offline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Loads the content ad into the same container that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	}
}
