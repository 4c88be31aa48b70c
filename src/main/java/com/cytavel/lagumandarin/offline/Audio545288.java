/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls. Playback runs in AudioService and downloads run in AudioCacheService; onStart binds to
 * both, and the connection callbacks store the two references. The track list is either built from
 * resource arrays during onCreate or loaded and expanded by Audio545288_PlaylistManager. When the
 * manager is used, the result comes back as a local broadcast, and the list itself is passed
 * through the manager's static current-playlist slot. The row context menu leads to actions such
 * as sharing, track info, downloads and setting a ringtone; the ringtone path first asks for
 * write-settings and storage permission. Shuffle and repeat choices live in shared preferences,
 * and onStop saves the list, cancels the cache sync, unbinds both services and unregisters every
 * receiver.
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
 * Buttons, row taps and row long-presses all call back into this activity. It reaches the playback
 * service in two ways: by calling the bound reference directly, or by sending intents with
 * startService that carry the service's own action strings.
 */
public class Audio545288 extends AndromoActivity
                        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                        PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabledFlag = true;
    /**
     * A single checker is shared by every instance of this screen. isParentReachable asks it, with
     * the key "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from onToolbarSwatchReady whenever the swatch color is not -1, and used right away as
     * the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle and survives recreation through the saved state.
     * Other methods compare it with the no_track string to decide whether a real title is showing
     * and may be overwritten.
     */
    private String statusText;
    /**
     * Bound playback service, read from the binder in onServiceConnected. It is null before the
     * first connection and after onDestroy, so almost every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to the result of bindService in onStart, so it is true from the moment binding starts.
     * The connection callbacks set it again, and onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The cache sync currently running, if any. startCacheSync cancels the old task before
     * starting a new one, and onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Content view inflated for dialog 2. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved with the instance state and
     * restored by a posted scrollTo; fresh info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. Empty or null fields make onPrepareDialog hide the
     * matching heading, line and text view. All five are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
     * so a recreated screen restarts the fetch in onPrepareDialog; it is cleared when the fetch
     * finishes, fails or is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info lookup. Cancelling dialog 3 or destroying the activity cancels it, and
     * showTrackInfo clears it before showing the result.
     */
    InfoLoadTask trackInfoTask;
    /**
     * Stream uri that differsFromLastHtml compares against. When a live item's uri equals this
     * value, the info dialog skips the network lookup. It is volatile, so a value written on one
     * thread is seen by reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when isExpandable reports that the track arrays need the playlist manager. In that case
     * the list is loaded from or saved to a file, the refresh action is offered, and onRestart and
     * onStop act on it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both a playlist and the service are available.
     * onServiceConnected or refreshAdapter clears it after it has been acted on.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The menu's refresh item, or null before the menu is built or when the item was removed. The
     * spinner is shown by expanding its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
     * can start the spinner once the item exists. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it. It is saved
     * so the scroll offset and dialog contents can be restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingInfoHolder cacheTracker;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Station id from StationNames; -1 means it has not been looked up yet. The share actions use
     * it to build the fallback "listening to" text from the station name.
     */
    int currentIndex = -1;
    /**
     * The sound action waiting for a grant (1 ringtone, 2 notification, 3 alarm) and the row it
     * applies to. -1 in both means nothing is pending. Every grant, denial or cancel path resets
     * both.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tints for the control icons. applyThemeColor, called at the end of onCreate and
     * again when the toolbar swatch is ready, replaces them with colors from the toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. bindRequested
     * marks a bindService call that has not been undone yet, so onStart does not bind twice and
     * onStop unbinds even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches. Each one gates both the matching context menu entry and the action taken
     * when that entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility the blinker applies on its next tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on the main thread, so runnables posted here run on the
     * UI thread. Info lookups that finish elsewhere use it to reach the views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent, to be played once both the playlist and the
     * service exist; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the playback service connects. It stores the service, redraws the controls and
     * restarts the paused blink, then reconciles playlists: it adopts the service's instance if it
     * is the same list, or hands ours over if the service has none. Finally it starts any pending
     * autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj)
        {
            // The binder holds the service through a reference whose get() may return null; the
            // null checks that follow allow for that.
            audioService = (AudioService)((ServiceBinder)obj).serviceReference.get();

            serviceBound = true;

            // Runs before the playlist reconcile, so it judges isPlayingCurrentPlaylist against
            // the playlist this screen already had.
            refreshPlaybackUi();

            if (audioService != null)
            {
                if (isPlayingCurrentPlaylist())
                {
                    if (audioService.getState() ==
                            AudioService.PlaybackState.Paused)
                    {
                        // A paused session of this list shows its time blinking again, as the
                        // Paused broadcast would.
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // If the service already holds an equivalent list, the activity adopts the
                        // service's instance. Both then share one object, and the adapter shows
                        // the service's current index and state.
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            // Every hand-over in this class clears the service's start position
                            // and turns auto resume off before any play request.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(
                                    false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else
                    {
                        // The service has no playlist yet, so hand it ours
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }

                    // A track from the launching intent takes priority over refreshPending. Both
                    // are cleared here, so refreshAdapter does not start the same track a second
                    // time.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    }
                    else if (refreshPending)
                    {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            // Now that the service is known, these icons can fall back to its modes when no stored
            // preference applies.
            updateShuffleIcon(getActiveShuffleMode());
            updateRepeatIcon(getActiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname)
        {
            // Only the flag changes; audioService keeps its reference until onDestroy sets it to
            // null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)obj).serviceReference.get();

            cacheBound = true;

            // Points the cache service at the shared record file, then calls mergeAndDelete with
            // this screen's own cache file name. The sync below starts only after both calls.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio545288_cache.dat");
            // Does nothing until the playlist exists as well; refreshAdapter starts the sync again
            // once the list arrives.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname)
        {
            cacheBound = false;

            // The tracker is dropped along with the lost cache service connection.
            cacheTracker = null;
        }
    };

    // Toggles the current time view on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Because blinkVisible starts false, the first tick after start hides the time
                // view, the second shows it, and so on.
                currentTimeView.setVisibility((blinkVisible) ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position, then posts itself again one
     * second later, but only while the service reports playing. refreshPlaybackUi starts the chain
     * again after a pause.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition;
                    // The service reports -1 when it has no position. That value still goes to
                    // setProgress, which ProgressBar clamps to its minimum, and the label shows
                    // "0:00".
                    if ( ((currentPosition = audioService.getCurrentPosition()) != -1) )
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Post again
                        seekBar.postDelayed(progressUpdater,
                                1000);
                    }
                }
            }
        }
    };

    /**
     * Request code 50 comes only from requestWriteSettings. If the write-settings grant was given,
     * the stored sound action moves on to the storage permission check; if not, the pending action
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50: returning from the system write settings screen
        if (requestCode == 50)
        {
            if (canWriteSystemSettings())
            {
                // Both values must have survived; any dialog cancel or button in between resets
                // them to -1.
                if (pendingPermissionCode != -1 && pendingItemIndex != -1)
                    setSoundWithPermission(pendingPermissionCode, pendingItemIndex);
            }
            else
            {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control bar's buttons by view id. Null views are ignored, and ids that match no
     * branch do nothing.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands this screen's list to the service first, so pressing it
                    // switches playback to this list. The track played is the list's current
                    // index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.TRACK_INDEX",
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYER_TYPE",
                        0);
                    startService(playIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next reach the service only when it is playing this list. Otherwise
                // they just move this list's own cursor and redraw the rows, without starting
                // playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle has two states, so a tap switches between SEQUENTIAL and SHUFFLE and
                // shows the matching toast.
                final Playlist.ShuffleMode activeMode = getActiveShuffleMode();
                if (activeMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                final Playlist.RepeatMode activeMode = getActiveRepeatMode();

                // Each tap moves repeat one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF.
                switch (activeMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateContextMenu; -1 is passed straight to the
        // base class.
        int index = item.getItemId();
        if (index != -1)
        {
            int gid = item.getGroupId();
            Intent intent = null;

            // The group id is the action and the item id is the track position, as set in
            // onCreateContextMenu. Groups 1, 2 and 3 double as permission request codes: 1 is
            // ringtone, 2 is notification and 3 is alarm. setSoundWithPermission and
            // onRequestPermissionsResult depend on that mapping.
            switch (gid)
            {
                case 1: // set as ringtone
                    // If system settings can already be written, the action goes on to the storage
                    // permission check. Otherwise the user is asked to grant write-settings first,
                    // and the answer comes back through onActivityResult with code 50.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSystemSettings())
                            setSoundWithPermission(1, index);
                        else
                            requestWriteSettings(1, index);
                    }
                    break;

                case 2: // set as notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSystemSettings())
                            setSoundWithPermission(
                                    2, index);
                        else
                            requestWriteSettings(2, index);
                    }
                    break;

                case 3: // set as alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSystemSettings())
                            setSoundWithPermission(
                                    3, index);
                        else
                            requestWriteSettings(3, index);
                    }
                    break;

                case 4: // share
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null)
                            {
                                // The share text names the chosen row, not the playing track. The
                                // station name is used instead only if that text comes out empty.
                                String message = describeTrack(item2);

                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, StationNames.getName(this, currentIndex));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null)
                        {
                            // Only the item is stored and the progress dialog shown;
                            // onPrepareDialog for dialog 3 starts the actual lookup.
                            gettingTrackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // download, then play
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            // Live streams and items that are not cacheable are skipped without
                            // any message.
                            if (item2.isCacheable() && !item2.trackType.isLiveStream())
                            {
                                PendingIntent playIntent = null;
                                // Each PendingIntent gets a fresh request code. Matching ignores
                                // extras, so without a fresh code a later download could get an
                                // earlier PendingIntent back with the earlier track's extras.
                                int requestCode = RequestCodes.next();
                                Playlist current = playlist;
                                String title = item2.title;

                                Intent intent1 = new Intent("com.cytavel.lagumandarin.offline.audio.action.PLAY", null,
                                    this, AudioService.class);
                                intent1.putExtra("com.cytavel.lagumandarin.offline.extra.TRACK_INDEX", index);
                                intent1.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYER_TYPE", 0);

                                if (current != null)
                                    intent1.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYLIST_ID", current.id);

                                // The pending play intent carries the track index, this list's id,
                                // the manager's action prefix and the title. It also nests a
                                // pending load intent for the saved playlist file, and the whole
                                // thing goes along with the download request.
                                intent1.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio545288_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty())
                                    intent1.putExtra("com.cytavel.lagumandarin.offline.extra.TITLE", title);

                                Intent load = Audio545288_PlaylistManager.createLoadIntent(this,
                                    "Audio545288_playlist.json");

                                PendingIntent loadIntent = PendingIntent.getService(this,
                                        RequestCodes.next(), load, 0);
                                intent1.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYLIST_LOAD_INTENT",
                                    loadIntent);

                                playIntent = PendingIntent.getService(this, requestCode, intent1, 0);

                                if (playIntent != null)
                                {
                                    // A bound cache service is called directly. Otherwise the same
                                    // request is sent as a started DOWNLOAD intent with the uri,
                                    // the autoplay flag and the pending play intent as extras.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(item2.uri, false, true, playIntent);
                                    }
                                    else
                                    {
                                        Intent autoIntent = new Intent(
                                            "com.cytavel.lagumandarin.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                        autoIntent.putExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI",
                                            item2.uri);
                                        autoIntent.putExtra("com.cytavel.lagumandarin.offline.extra.AUTOPLAY",
                                            true);
                                        autoIntent.putExtra("com.cytavel.lagumandarin.offline.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                        startService(autoIntent);
                                    }

                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12: // download only
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            if (item2.isCacheable() && !item2.trackType.isLiveStream())
                            {
                                // Same choice as above between a direct call and a started
                                // DOWNLOAD intent, but with autoplay false and no play intent.
                                if (audioCacheService != null)
                                    audioCacheService.downloadFile(item2.uri);
                                else
                                {
                                    intent = new Intent(
                                            "com.cytavel.lagumandarin.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.cytavel.lagumandarin.offline.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13: // stop caching
                    // Cancelling needs the bound service; there is no intent fallback for it.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null)
                        {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15: // play track
                    playTrack(index);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause track
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing. Any other row is ignored.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // stop track
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // reset pause position
                    // For the active track, the service seeks to 0 and the saved position is
                    // cleared. For any other row, only the cache record's saved position is set to
                    // 0. The rows are redrawn whenever either of these happened.
                    if (audioService != null && playlist != null)
                    {
                        boolean activeTrack = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemSavedPosition(
                                        playlist.getItemUri(index), 0);
                            activeTrack = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSavedPosition(
                                    playlist.getItemUri(index), 0);
                            activeTrack = true;
                        }

                        if (activeTrack)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: // delete cached file
                    if (playlist != null)
                    {
                        AudioItem ejectItem = playlist.getItem(index);
                        if (ejectItem != null)
                        {
                            // Like downloads, deletion goes to the bound service when there is one
                            // and otherwise uses a started DELETE intent.
                            if (audioCacheService != null)
                                audioCacheService.deleteCached(ejectItem.uri);
                            else
                            {
                                intent = new Intent(
                                        "com.cytavel.lagumandarin.offline.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI", ejectItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
            return super.onContextItemSelected(item);

        // Every listed group reports the item as handled, even when a feature switch or a null
        // check skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Receivers are registered with this manager in onStart, so it must exist before then.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean hasTrackInfo = false;

        setToolbarTitle(R.string.Audio545288_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps whatever id its own layout gives it
            // instead of taking an id from the stub.
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        // The fields are still null at first creation, so the buttons are looked up. The ternary
        // keeps a reference that is already set.
        playButton = ((playButton != null) ? playButton :
            (ImageButton) findViewById(R.id.play));

        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = ((pauseButton != null) ? pauseButton :
            (ImageButton) findViewById(R.id.pause));

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain this RecyclerView; the calls below do not check for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Optimize for fixed size
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (currentIndex == -1)
            currentIndex = StationNames.getSourceId(this);

        // Restores dialog, title and menu state. The keys must match the ones written in
        // onSaveInstanceState exactly.
        if (savedInstanceState != null)
        {
            showingTrackInfo =savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restoring the item means onPrepareDialog for dialog 3 restarts the lookup after
            // recreation.
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                hasTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the previous title right away, before the service has connected.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        if (intent != null && savedInstanceState == null)
        {
            // -1 means no autoplay. The track is played in onServiceConnected or refreshAdapter,
            // whichever comes first with both a playlist and a service. A recreated screen leaves
            // the track that plays alone.
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);

            intent.getBooleanExtra(
                    "fromNotification", false);
        }

        refreshPending = false;

        // Try loading the saved playlist; it is expanded if it cannot be loaded
        if (!Audio545288_PlaylistManager.isLoadingOrExpanding(this))
        {
            // isExpandable looks at the type and file arrays. True means the list comes from the
            // playlist manager, loaded from a file or else expanded; false means it is built here
            // in one step.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio545288_track_types, R.array.Audio545288_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Accept a playlist up to one day old, unless track info is being shown
                long maxAgeMillis = (!showingTrackInfo && !hasTrackInfo) ?
                    86400000L : 0L;

                // This only starts the manager service. The list arrives later as PLAYLIST_LOADED,
                // or PLAYLIST_NOT_LOADED which leads to an expand, at playlistManagerReceiver,
                // which onStart registers.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Build the playlist directly from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                    this);
                expander.name = "Audio545288/playlist_2";
                // The list gets the same name, id and modes that expandPlaylist gives its list, so
                // both paths label it alike; its modes come from the stored choices.
                Playlist.PlaylistExpander tracks = expander.
                    addTracks(this, R.array.Audio545288_track_files,
                        R.array.Audio545288_track_titles, R.array.Audio545288_track_descriptions,
                        R.array.Audio545288_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getActiveShuffleMode();
                tracks.repeatMode = getActiveRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();

                // Sets up the adapter at once and may start the autoplay track if the service is
                // already bound.
                refreshAdapter();
            }
        }
        else
        {
            // The manager is still busy for an earlier instance. A fresh start recomputes the
            // flags, while a restored one keeps its saved values; the pending result arrives
            // through the receiver.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio545288_track_types, R.array.Audio545288_track_files);
            }

            if (Audio545288_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColor take the foreground color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Builds the managed dialogs: 2 is track info and 3 is the lookup progress. showDialog creates
     * each one once and calls onPrepareDialog on every show; removeDialog throws the instance
     * away.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // track info
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dlg, int which)
                            {
                                // Clearing the flag keeps a later state save from treating the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        }).
                    setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dlg)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                    create();

            case 3: // getting track info
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dlg)
                        {
                            // Cancelling stops the running lookup and removes dialog 3, so the
                            // next showDialog(3) builds it fresh. With no task running, the cancel
                            // just closes it.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;

                                gettingTrackInfoItem = null;

                                removeDialog(3);
                            }
                        }
                    }
                );
                return pd;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon when enabled, and removed from the menu
        // otherwise.
        if (shareActionEnabled)
        {
            MenuItem menuItem = menu.findItem(
                    R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needRefreshAction is set. A spinner request made
        // before the menu existed is replayed here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(
                    R.id.refresh);

            if (startProgressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy()
    {
        // A lookup still running would call back into a dead screen, so it is cancelled. The
        // service reference is dropped so later callbacks see null.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode mode = null;
        boolean done = false;

        int id = item.getItemId();
            if (id == R.id.refresh)
            {
                // The scroll position is saved first, so restoreListPosition in refreshAdapter can
                // return to it after the expand.
                saveListPosition();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                done = true;
            }
            else if (id == R.id.goto_current_track)
            {
                // This item always shows the no_current_track toast.
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                done = true;
            }
            else if (id == R.id.repeat_mode_off)
            {
                // The repeat items only choose a mode here, and only when a list exists;
                // setRepeatMode applies it once after the chain.
                if (playlist != null)
                {
                    mode = Playlist.RepeatMode.OFF;
                    done = true;
                }
            }
            else if (id == R.id.repeat_mode_single)
            {
                if (playlist != null)
                {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    done = true;
                }
            }
            else if (id == R.id.repeat_mode_all)
            {
                if (playlist != null)
                {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    done = true;
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                done = true;
            }
            else if (id == R.id.shuffle_mode_off)
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = false;   // Update menu checkmark
            }
            else if (id == R.id.shuffle_mode_on)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = false;   // Update menu checkmark
            }
            else if (id == R.id.share)
            {
                String message = "";

                // The share text prefers the service's now-playing text, with the uri added for
                // remote items. Without a track it describes this list's current item, and it
                // falls back to the station name when the text is empty.
                if (audioService != null && audioService.hasTrack())
                {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(
                            getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, titleText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (message.length() > 0)
                            message += " ";

                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, StationNames.getName(this, currentIndex));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);

                done = true;
            }

        if (mode != null)
        {
            setRepeatMode(mode, null);
        }

        // Unhandled items, and the shuffle items that set done to false, go to the base class.
        return done || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the first fully visible row, the playback state and the current track in this
        // activity's preferences.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);

        // Fills the info view. Title falls back to track_has_no_title. Artist, album, year, stream
        // status and description each show their heading, line and text only when the text is
        // non-empty, and are GONE otherwise.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView descTextView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (descTextView != null)
                    descTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                descTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (descTextView != null)
                    {
                        descTextView.setText(trackInfoArtist);
                        descTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (descTextView != null)
                        descTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                descTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (descTextView != null)
                    {
                        descTextView.setText(trackInfoAlbum);
                        descTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (descTextView != null)
                        descTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                descTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (descTextView != null)
                    {
                        descTextView.setText(trackInfoYear);
                        descTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (descTextView != null)
                        descTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                descTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (descTextView != null)
                    {
                        descTextView.setText(trackInfoShoutcast);
                        descTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (descTextView != null)
                        descTextView.setVisibility(View.GONE);
                }


                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descTextView != null)
                    {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, once the content height is
                        // known. It restores the saved offset, which is 0 for fresh info.
                        final ScrollView scrollView = (ScrollView)trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descTextView != null)
                        descTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Each time dialog 3 is prepared, including after recreation, a lookup starts for the
            // stored item.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    if (differsFromLastHtml(item.uri))
                    {
                        gettingTrackInfoItem = item;

                        // Live streams get a remote status lookup, unless the uri matches
                        // lastBadHtml.
                        RemoteInfoTask.DownloadListener downloadListener = new Audio545288_StatusPageListener(this, item);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(downloadListener);
                        trackInfoTask = remoteTask;

                        remoteTask.execute(item.uri);
                    }
                    else
                    {
                        // The last lookup for this stream already failed
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else
                {
                    gettingTrackInfoItem = item;

                    // Tracks that are not live streams read their info from a packaged asset or
                    // from a file path, each through its own task with the same listener.
                    TrackInfoListener downloadListener = new Audio545288_TrackInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        // Read the info from the built-in asset
                        AssetInfoTask assetTask = new AssetInfoTask(downloadListener);
                        trackInfoTask = assetTask;

                        try
                        {
                            final String assetPath = item.uri;
                            final String folderSegment = this.playlist != null ? this.playlist.folder : null;
                            // The playlist folder, if set, prefixes the asset path. For example,
                            // folder "songs" and uri "a.mp3" give "songs/a.mp3". A dialog restored
                            // before the playlist has loaded opens the uri alone.
                            final String assetPathName = (folderSegment == null || "".equals(
                                folderSegment)) ? assetPath : folderSegment + "/" + assetPath;

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor; the catch then clears the lookup state.
                            assetTask.execute(getAssets().openFd(assetPathName));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            // The fallback is posted instead of run directly, so it runs after
                            // onPrepareDialog has returned.
                            if (handler != null)
                                handler.post(new Audio545288_TrackInfoFallback(this, item));
                        }
                    }
                    else
                    {
                        FileInfoTask fileTask = new FileInfoTask(downloadListener);
                        trackInfoTask = fileTask;

                        fileTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no item, for example when the dialog is restored with nothing saved for it,
                // an error task is posted instead.
                if (handler != null)
                    handler.post(new Audio545288_TrackInfoErrorTask(this));
            }
        }
    }

    /** Brings the cache records in line with the list, once both the list and the cache service are there. */
    private void startCacheSync()
    {
        if (playlist != null && audioCacheService != null)
        {
            // Cancelling the old task is cooperative: its loop checks isCancelled on each row, and
            // its onPostExecute skips the redraw.
            if (cacheTask != null)
                cacheTask.cancel(true);
            cacheTask = new PlaylistCacheTask();
            // doInBackground reads everything through owner, so owner must be set before execute.
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /** A new track info dialog starts at the top; only a restored one uses a saved offset. */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /** Drops the info dialog built for an earlier item, so the next one is built from the new fields. */
    void updateTrackArt()
    {
        removeDialog(2);
    }

    /**
     * Ticks the submenu entry that matches the active modes each time the menu is shown. Any
     * repeat mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.ShuffleMode activeMode;
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(
                R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int shuffleId;

                activeMode = getActiveShuffleMode();
                if (activeMode == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleId = R.id.shuffle_mode_off;
                else
                    shuffleId = R.id.shuffle_mode_on;

                menuItem = subMenu.findItem(shuffleId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        Playlist.RepeatMode activeRepeatMode;
        int repeatId;

        menuItem = menu.findItem(
                R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                activeRepeatMode = getActiveRepeatMode();

                repeatId = R.id.repeat_mode_off;
                switch (activeRepeatMode)
                {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = subMenu.findItem(repeatId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission. The row is taken from pendingItemIndex
     * because the callback carries only the code. The pending values are cleared after every
     * result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // An expandable list is brought up to date: EXPANDED expands it again, SAVED reloads a
        // file up to one day old, and any other status does nothing. Results come back through the
        // receiver that onStart registers next.
        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Audio545288_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload, accepting a playlist up to one day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Indicate we have retained the config
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Every key written here is read back in onCreate. The scroll offset is written only while
        // the dialog shows, so otherwise onCreate reads the default 0.
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo",
                    gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html",
            lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again on each start in case the setting changed while the screen
        // was away.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Only bind if we have not bound before
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // Binds with BIND_AUTO_CREATE, which creates the service if needed. bindRequested is
            // set first, so a second onStart before the connection arrives does not bind again.
            Intent playIntent = new Intent("com.cytavel.lagumandarin.offline.audio.action.START", null,
                this, AudioService.class);
            playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYER_TYPE",
                0);

            bindService(playIntent, playerConnection,
                                Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // bindService returns true when binding has started; a false result leaves the flag
            // false, so the next onStart tries again.
            cacheBound = bindService(new Intent("com.cytavel.lagumandarin.offline.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // clears it. Each start therefore registers exactly one of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.cytavel.lagumandarin.offline.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.cytavel.lagumandarin.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.cytavel.lagumandarin.offline.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.cytavel.lagumandarin.offline.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.cytavel.lagumandarin.offline.broadcast.ERROR");
            audioServiceFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.cytavel.lagumandarin.offline.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.cytavel.lagumandarin.offline.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.cytavel.lagumandarin.offline.Audio545288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.cytavel.lagumandarin.offline.Audio545288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.cytavel.lagumandarin.offline.Audio545288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.cytavel.lagumandarin.offline.Audio545288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.cytavel.lagumandarin.offline.Audio545288.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Until the service connects this shows the no-track state; onServiceConnected redraws it.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio545288_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is undone too.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next use looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // -1 means the swatch has no color; the text color is still applied.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text from the item's metadata. For example, title "Song", no album, artist
     * "A" and year "1999" give "Song (A, 1999)". A remote item adds a space and its uri, and an
     * item with no title uses its uri alone. The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String trackDescription = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear)
                {
                    StringBuilder desc = new StringBuilder(title + " (");

                    if (haveAlbum)
                    {
                        desc.append(album);
                        if (haveArtist)
                            desc.append(", " + artist);
                        if (haveYear)
                            desc.append(", " + year);
                    }
                    else if (haveArtist)
                    {
                        desc.append(artist);
                        if (haveYear)
                            desc.append(", " + year);
                    }
                    else if (haveYear)
                        desc.append(year);

                    desc.append(")");
                    title = desc.toString();
                }

                trackDescription = title;
                if (item.isRemote())
                {
                    if (trackDescription.length() > 0)
                        trackDescription += " ";
                    trackDescription += item.uri;
                }
            }
            else
            {
                title = item.uri;
                if (title != null && title.length() > 0)
                    trackDescription = item.uri;
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        // Stored first so the permission callback, which gets only the code, knows which row and
        // sound type to use.
        pendingPermissionCode = requestCode;
        pendingItemIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If Android wants a rationale, a dialog explains first and its OK button makes the
            // request; otherwise the permission is requested directly. Either way the result
            // arrives in onRequestPermissionsResult under the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio545288.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, ocl, ocl2);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);

            }
        }
        else
        {
            // With storage permission already granted, the sound is set at once and the pending
            // values are cleared.
            switch (requestCode)
            {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxAgeMillis. The file name
     * must match the one used for save and expand.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadService = new Intent("com.cytavel.lagumandarin.offline.Audio545288.PlaylistManager.action.LOAD", null,
                this, Audio545288_PlaylistManager.class);
        loadService.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME", "Audio545288_playlist.json");
        loadService.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(loadService);
    }

    /**
     * Called with the lookup result. The lookup fields are cleared first, so cancelling dialog 3
     * afterwards cancels nothing. The view work is posted to handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult data)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String statusText = "";
                    removeDialog(3);

                    // The empty result is recognised by identity. Otherwise the title gains the
                    // stream title after two line separators, for example "Radio", a blank line,
                    // then "Song".
                    if (data != null && data != DownloadResult.empty())
                    {
                        String endl = System.getProperty("line.separator");

                        trackInfoTitle = (data.getStreamTitle().length() > 0) ?
                                item.title + endl + endl + data.getStreamTitle() : item.title;
                        // The status block reports online when data.status is non-zero, followed
                        // by the listener counts and the bitrate.
                        statusText = getString((data.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline
                            ) + endl +
                            getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + endl +
                            getString(R.string.metadata_peak_listeners, data.peakListeners) + endl +
                            getString(R.string.metadata_max_listeners, data.maxListeners) + endl +
                            getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = statusText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The stored choice wins. The playlist's mode, then the service's mode, then SEQUENTIAL are
     * used only when no preferences object is available.
     */
    private Playlist.ShuffleMode getActiveShuffleMode()
    {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.ShuffleMode getStoredShuffleMode()
    {
        SharedPreferences prefs = getAudioPrefs();
        // A missing key yields SEQUENTIAL. valueOf throws IllegalArgumentException if the stored
        // string is not a ShuffleMode name.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            // SHUFFLE only changes the tint, so whatever drawable the button already shows stays
            // in place.
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this screen's list and reshuffles it, then sets the same mode on the
     * service's list. Finally it stores the choice and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                // The rows are drawn again in the new order, which a tap and the row menu follow.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // The service's list is shuffled only if it is a different instance. When both point
            // to one object, it is shuffled just once.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? !servicePlaylist.isSameInstance(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getActive... call made right after sees the
                // new value.
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same order of precedence as the shuffle lookup: the stored choice, then the playlist, the
     * service, and OFF.
     */
    private Playlist.RepeatMode getActiveRepeatMode()
    {
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.RepeatMode getStoredRepeatMode()
    {
        SharedPreferences prefs = getAudioPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one; both use the
            // active tint, while OFF uses the inactive tint.
            switch (mode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    final int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(accentColor);
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then this screen's list; the icon and the stored preference
     * follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the BUTTON_POSITIVE or
     * BUTTON_NEGATIVE id. Back or an outside tap go to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean started)
    {
        // Exactly one of play and pause is visible. Pause shows only when started is true and the
        // service is on this list; for example, started true while the service plays another list
        // leaves play visible.
        boolean isPlaying = (started && isPlayingCurrentPlaylist());

        playButton = ((playButton != null) ? playButton :
                (ImageButton) findViewById(R.id.play));
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        pauseButton = ((pauseButton != null) ? pauseButton :
                (ImageButton) findViewById(R.id.pause));
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean fileExistsInCache(String path)
    {
        // False when the cache service is unbound or the path is empty; otherwise the service maps
        // the name to a path, and that path is checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemFilePath(path)).exists();
    }

    private boolean differsFromLastHtml(String next)
    {
        // A null uri counts as unchanged, so it never triggers a lookup.
        return (next != null && !next.equals(lastBadHtml));
    }

    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        // The pending values survive the trip to system settings, and onActivityResult picks them
        // up under request code 50.
        pendingPermissionCode = requestCode;
        pendingItemIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // Opens the write-settings screen for this app's own package.
                        writeIntent.setData(Uri.parse("package:com.cytavel.lagumandarin.offline"));
                        startActivityForResult(writeIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, ocl, ocl2);
    }

    // Writing system settings needs an explicit grant from Android 6.0 on
    private boolean canWriteSystemSettings()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true :
            Settings.System.canWrite(this);
    }

    private SharedPreferences getAudioPrefs()
    {
        // Mode choices live in this named shared file. The list position uses getPreferences,
        // which is a separate file for this activity.
        return getSharedPreferences("com.cytavel.lagumandarin.offline.AudioActivity",
            Context.MODE_PRIVATE);
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to the top row when nothing has been saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                // Note: Unlike ListView.setSelection that focuses top of position specified,
                // scrollToPosition ensures the position specified is visible
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Hands a newly loaded or expanded list to the service. If the service's list is neither the
     * old list nor the new one, it returns and leaves the service alone. Otherwise the new list
     * takes over the service's current track and state before being set on the service; a service
     * with no list simply receives it.
     */
    private void mergeServicePlaylist(Playlist expanded)
    {
        if (audioService != null && expanded != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                if (!servicePlaylist.isSameAs(playlist))
                {
                    boolean needSet = servicePlaylist.isSameAs(expanded);

                    if (!needSet)
                        return;

                    // The index from the service's list is kept if it still points at the playing
                    // item. Otherwise the playing item is looked up in the new list, first by
                    // identity and then by uri.
                    int index = servicePlaylist.getCurrentIndex();

                    // Make sure the index still refers to the track the service is playing
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = expanded.indexOf(currentItem);
                            if (index == -1)
                            {
                                // Fall back to matching by URI
                                index = expanded.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                            index = -1;
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (expanded.isValidIndex(index))
                    {
                        expanded.setCurrentIndex(index);
                    }
                }

                // The state is copied so the rows show playing or paused at once.
                expanded.playbackState =
                        audioService.getState();
            }

            audioService.setPlaylist(expanded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds an empty list that carries the name, id and modes, and parks it in the manager's
     * static slot. The resource ids and file name go in the intent. The manager saves after
     * expanding, and the result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent expandService = new Intent("com.cytavel.lagumandarin.offline.Audio545288.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio545288_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio545288/playlist_2";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getActiveShuffleMode();
        expander.repeatMode = getActiveRepeatMode();
        expander.id = getClass().getName();
        Playlist expanded = expander.build();

        Audio545288_PlaylistManager.setCurrentPlaylist(expanded);
        expandService.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio545288_track_files);
        expandService.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio545288_track_titles);
        expandService.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio545288_track_descriptions);
        expandService.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio545288_track_types);
        expandService.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME", "Audio545288_playlist.json");
        expandService.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandService);

        startRefreshSpinner();
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, as when the list is empty, and it is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // The playback state name and the current track are stored with the scroll
                        // row.
                        prefsEditor.putString("playerState", playlist.playbackState.name());

                        int trackIndex = playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", trackIndex);
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound and its list matches this screen's list.
        return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    private static boolean isExternalStorageMounted()
    {
        String mediaState = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(mediaState);
    }

    private void startRefreshSpinner()
    {
        // Without the menu item, the request is remembered for onCreateOptionsMenu. With it, the
        // action view expands now and the flag ends up false.
        startProgressWhenReady = (refreshMenuItem == null);

        if (refreshMenuItem != null)
            refreshMenuItem.expandActionView();
    }

    void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();

        startProgressWhenReady = false;
    }

    private void savePlaylistToFile()
    {
        Intent saveService = new Intent("com.cytavel.lagumandarin.offline.Audio545288.PlaylistManager.action.SAVE", null,
            this, Audio545288_PlaylistManager.class);
        saveService.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME", "Audio545288_playlist.json");

        // The list travels to the manager through its static slot, so it must be set before the
        // service starts.
        Audio545288_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveService);
    }

    // True unless the device reports that it has no phone radio
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so the ringtone option stays
        // offered.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as both row listeners; later calls
        // only swap the list into it.
        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio545288);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null)
        {
            // The autoplay track starts only if the service is stopped, or paused on a different
            // list. For example, a service already playing or paused on this list is left alone,
            // but autoPlayTrack is still cleared.
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (refreshPending)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }
            else
                return;

            refreshPending = false;
        }
    }

    private void playTrack(int trackIndex)
    {
        // The index is set even when no service is bound, so the row shows as current.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter; without one, or without a service, nothing is sent.
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.TRACK_INDEX",
                    trackIndex);
            startService(playIntent);

            titleView = null;
            // The service reference can outlive the binding after a disconnect, so the bind is
            // requested again; otherwise the controls are redrawn at once.
            if (!serviceBound)
            {
                bindRequested = true;

                bindService(playIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int silhouetteColor)
    {
        // -1 takes the foreground color of the toolbar theme. If that theme attribute is 0,
        // activeColor keeps its earlier value.
        if (silhouetteColor == -1)
        {
            final int darkThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (darkThemeRes != 0)
            {
                silhouetteColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyledContext(this, darkThemeRes));
                activeColor = silhouetteColor;
            }
        }
        else
            activeColor = silhouetteColor;

        // The inactive tint starts equal to the active one and becomes the theme's secondary color
        // when a toolbar theme exists.
        inactiveColor = activeColor;
        final int darkThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (darkThemeRes != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getStyledContext(this, darkThemeRes), activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(activeColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(activeColor);
    }

    private String getRingtoneTypeName(int type)
    {
        int resId;
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // the callers in this class pass only those three.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void startSetRingtoneService(int selectedIndex, int type)
    {
        // The checks run in order: storage mounted, a list exists, the index is valid, the track
        // is not a live stream, and the device has telephony if the type is ringtone. Each failed
        // check shows its own toast.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(selectedIndex) ?
                        playlist.getItem(selectedIndex) : null;
                if (item != null)
                {
                    if (!item.trackType.isLiveStream())
                    {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The service gets the item, the list's folder and the sound type; its
                            // outcome comes back to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cytavel.lagumandarin.offline.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.cytavel.lagumandarin.offline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.cytavel.lagumandarin.offline.SetRingtoneService.RINGTONE_TYPE",
                                    type);

                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        String toastText = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, toastText,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else
        {
            String toastText = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime)
    {
        // The view is looked up once and cached; onStop does not clear this one.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime)
    {
        this.currentTimeView = (currentTimeView != null) ? currentTimeView :
                (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTrackTitle(String trackTitle)
    {
        // The text is kept even when the view is missing, so it can be saved and compared.
        statusText = trackTitle;
        titleView = (titleView != null) ? titleView :
                (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(trackTitle);
    }

    private static String getEventPrefix()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Group ids double as action codes and the item id carries the row. Ringtone is offered
        // only on devices with telephony, and info only for rows that have an item.
        if (!(playlist == null || !playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony())
                menu.add(1,
                    position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2,
                    position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3,
                    position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4,
                    position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio545288_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Runs on a background thread and brings each row's cache record in line with the files on
     * disk and with what the service is playing. It returns whether any record changed.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio545288 owner;

        @Override
        protected final Object doInBackground(Object[] nothing)
        {
            String filePath;
            boolean fileExists;
            CacheItem item;

            boolean cacheUpdated = false;
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // Caching disabled makes every downloaded file count as missing, and bulk caching
                // decides whether queued rows start downloading.
                boolean cacheEnabled = CachePolicy.isCachingAllowed();
                boolean performBulkCaching = CachePolicy.canDownload();

                if (owner.audioService != null)
                {
                    boolean isActivePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is on another list, a placeholder item stands in for the
                    // active track.
                    AudioItem activeItem = isActivePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, len = owner.playlist.size();
                         i < len && !isCancelled(); i++)
                    {
                        AudioItem item2 = owner.playlist.getItem(i);
                        if (item2 != null)
                        {
                            filePath = item2.uri;
                            boolean isActive = item2.isSameTrack(activeItem);

                            if (owner.audioCacheService.isItemAvailable(filePath))
                            {
                                item = owner.audioCacheService.getItem(filePath);
                                // A record marked downloaded whose file is gone is unmarked. A
                                // record in the DOWNLOADED state but not flagged is flagged if its
                                // file exists, and reset to NONE if it does not.
                                if (item.downloaded)
                                {
                                    fileExists = cacheEnabled && owner.fileExistsInCache(item.fileName);
                                    if (!fileExists)
                                    {
                                        owner.audioCacheService.setItemDownloaded(filePath, false);
                                        cacheUpdated = true;
                                    }
                                }
                                else
                                {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        fileExists = (cacheEnabled && owner.fileExistsInCache(item.fileName));
                                        if (fileExists)
                                            owner.audioCacheService.setItemDownloaded(filePath, true);
                                        else
                                            owner.audioCacheService.setItemState(filePath,
                                                    CacheItem.CacheState.NONE);
                                        cacheUpdated = true;
                                    }
                                }

                                CacheItem.CacheState itemState = item.state;
                                // Queued rows start downloading when bulk caching is allowed and
                                // the track is cacheable and not live. Rows left PLAYING or
                                // STREAMING that are no longer active are set to STOPPED.
                                if (performBulkCaching && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item2.isCacheable() && !item2.trackType.isLiveStream())
                                    {
                                        owner.audioCacheService.downloadFile(item2.uri);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isActivePlaylist || !isActive)
                                    {
                                        owner.audioCacheService.setItemState(filePath,
                                                CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }

                            // The active row takes the service's state: STREAMING or PLAYING while
                            // playing, PAUSED when paused. Any other state leaves its record
                            // untouched.
                            if (isActivePlaylist && isActive)
                            {
                                CacheItem.CacheState targetState;
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                        targetState = CacheItem.CacheState.STREAMING;
                                    else
                                        targetState = CacheItem.CacheState.PLAYING;
                                }
                                else if (owner.audioService.isPaused())
                                    targetState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;

                                owner.audioCacheService.setItemState(filePath,
                                        targetState);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only the downloaded flag and state are reconciled
                    // against the disk.
                    for (int i = 0, len = owner.playlist.size();
                         i < len && !isCancelled(); i++)
                    {
                        AudioItem item2 = owner.playlist.getItem(i);
                        if (item2 != null)
                        {
                            filePath = item2.uri;

                            if (owner.audioCacheService.isItemAvailable(filePath))
                            {
                                item = owner.audioCacheService.getItem(filePath);
                                if (item.downloaded)
                                {
                                    fileExists = (cacheEnabled && owner.fileExistsInCache(item.fileName));
                                    if (fileExists)
                                        continue;

                                    owner.audioCacheService.setItemDownloaded(filePath, false);
                                }
                                else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    fileExists = (cacheEnabled && owner.fileExistsInCache(item.fileName));
                                    if (fileExists)
                                        owner.audioCacheService.setItemDownloaded(filePath, true);
                                    else
                                        owner.audioCacheService.setItemState(filePath,
                                                CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
            }

            return cacheUpdated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The rows are redrawn only when something changed and the task was not cancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && owner.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces this screen's list, takes
     * the stored modes and is merged into the service; a failed load turns into an expand, and an
     * expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist expanded;

            if ("com.cytavel.lagumandarin.offline.Audio545288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean needSet = true;
                // Computed before the list is replaced. needSet is false when there is no service
                // or the service holds a different list; a service with no list, or with the old
                // list, gets the new one.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))
                    needSet = false;

                Playlist.RepeatMode activeRepeatMode = getActiveRepeatMode();
                Playlist.ShuffleMode activeShuffleMode = getActiveShuffleMode();

                expanded = Audio545288_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;

                    // The stored mode choices override whatever modes the loaded file carried.
                    playlist.repeatMode = activeRepeatMode;
                    playlist.shuffleMode = activeShuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getActiveShuffleMode());
                    updateRepeatIcon(getActiveRepeatMode());

                    savePlaylistToFile();

                    if (needSet)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getState() ==
                                AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.cytavel.lagumandarin.offline.Audio545288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.cytavel.lagumandarin.offline.Audio545288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, without the save (the expand request already asked the
                // manager to save), and the spinner stops at the end.
                boolean needSet = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))
                    needSet = false;

                Playlist.RepeatMode activeRepeatMode = getActiveRepeatMode();
                Playlist.ShuffleMode activeShuffleMode = getActiveShuffleMode();

                expanded = Audio545288_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = activeRepeatMode;
                    playlist.shuffleMode = activeShuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getActiveShuffleMode());
                    updateRepeatIcon(getActiveRepeatMode());

                    if (needSet)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.cytavel.lagumandarin.offline.Audio545288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.cytavel.lagumandarin.offline.Audio545288.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.cytavel.lagumandarin.offline.SetRingtoneService.RINGTONE_SET".equals(
                        intent.getAction()))
            {
            }
            else if ("com.cytavel.lagumandarin.offline.SetRingtoneService.ERROR".equals(intent.getAction()))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's list.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.cytavel.lagumandarin.offline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.cytavel.lagumandarin.offline.extra.STATE");
                intent.getIntExtra("com.cytavel.lagumandarin.offline.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Playing redraws the controls, which also restarts the progress updater,
                    // shows pause and stops the blink.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showStatusBlink();
                            break;

                    // While preparing, the title is updated and the bar and time are reset to
                    // zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showStatusBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                        break;

                    // Stopped resets the bar and time; the title is cleared unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        showStatusBlink();

                        if (!(statusText == null || statusText.equals(
                                getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // The rows are redrawn so their playing or paused markers follow the new state.
                RecyclerView.Adapter adapter = Audio545288.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.cytavel.lagumandarin.offline.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are applied only while seekBar is cached; refreshPlaybackUi
                // sets it and onStop clears it.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.cytavel.lagumandarin.offline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.cytavel.lagumandarin.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String titleText = intent.getStringExtra(
                        "com.cytavel.lagumandarin.offline.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Text arriving while the service is stopped and a real
                // title shows clears the title; for example, after a stop the old title becomes
                // blank instead of being replaced.
                if ((titleText == null || (titleText.length() == 0)))
                    titleText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() ==
                        AudioService.PlaybackState.Stopped &&
                        !(statusText == null || statusText.equals(getString(R.string.no_track))))
                {
                    titleText = "";
                }

                setTrackTitle(titleText);
            }
            else if ("com.cytavel.lagumandarin.offline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.cytavel.lagumandarin.offline.broadcast.ERROR".equals(action))
            {
                // An error message takes the place of the title.
                String message = intent.getStringExtra("com.cytavel.lagumandarin.offline.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    private void showStatusBlink()
    {
        // Stop blinking and leave the status visible
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the service is playing this list, it enables the bar, sets its range, position and
     * labels from the service, attaches the seek listener and chooses the buttons. Otherwise it
     * disables and zeroes the bar and shows no_track.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached or no real title is
                    // showing, so an error or stream text is not overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getCurrentPosition();

                    String timeText = "0:00";
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(timeText);

                    // The same variable is reused for the duration; -1 shows "0:00".
                    currentPosition = audioService.getDuration();
                    timeText = "0:00";
                    if (currentPosition != -1)
                    {
                        timeText = TimeFormatter.format(currentPosition);
                    }

                    setTotalTime(timeText);

                    if (audioService.isPlaying())
                    {
                        // Post again
                        seekBar.postDelayed(progressUpdater,
                                1000);
                    }
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser)
                            {
                                // Only drags by the user count. They seek only while the service
                                // is on this list, but the time label follows the thumb either
                                // way.
                                if (fromUser && audioService != null)
                                {
                                    if (isPlayingCurrentPlaylist())
                                        audioService.seekTo(progress);
                                    String timeText = TimeFormatter.format(progress);

                                    setCurrentTime(timeText);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showStatusBlink();

                RecyclerView.Adapter adapter = Audio545288.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
