/*
 * Runs an audio player screen that lists tracks defined in array resources and plays them through
 * a bound AudioService, while AudioCacheService keeps records of downloaded copies. onCreate
 * either builds the playlist directly from the resources or, when the list is expandable, asks
 * Audio621274_PlaylistManager to load or expand it. The manager replies through local broadcasts,
 * and PlaylistManagerReceiver turns each reply into the shared playlist field, the adapter and the
 * service's queue. onStart binds both services and registers three receivers; onStop undoes each
 * of these so the next onStart can repeat them. Shuffle and repeat modes are stored in shared
 * preferences and read back before the playlist or service values.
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

import com.cytavel.lagumandarin.offline.AudioService.PlaybackState;
import com.cytavel.lagumandarin.offline.Playlist.AdvanceReason;
import com.cytavel.lagumandarin.offline.Playlist.LoadMode;
import com.cytavel.lagumandarin.offline.Playlist.PlaylistExpander;
import com.cytavel.lagumandarin.offline.Playlist.RepeatMode;
import com.cytavel.lagumandarin.offline.Playlist.ShuffleMode;

/**
 * The activity is the click listener for the transport buttons and also the adapter's item-click
 * and context-menu listener, so row taps arrive in onItemClick and row menus in
 * onCreateContextMenu and onContextItemSelected here.
 */
public class Audio621274 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

// ------------------------------------------------------------------------
// Event type constants.
// ------------------------------------------------------------------------

    private static final String EVENT_TYPE_AUDIO = "Audio";

// ------------------------------------------------------------------------
// Dialog ids.
// ------------------------------------------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the progress dialog shown while an item's metadata is read; onPrepareDialog starts the
     * read, and showTrackInfo removes this dialog before it opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

// ------------------------------------------------------------------------
// Persistent instance fields.
// ------------------------------------------------------------------------

    private boolean needRefreshAction;
    /**
     * Read by refreshAdapter and onServiceConnected to start track 0 when autoPlayTrack is -1;
     * both clear it after use, and onCreate clears it before the playlist is obtained.
     */
    private boolean shouldAutoPlay;
    /**
     * True while the track info dialog should be visible; it is saved in the bundle so
     * onPrepareDialog of a recreated activity fills the dialog again, and the dialog's OK and
     * cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Remembers a refresh spinner that was requested before the options menu existed;
     * onCreateOptionsMenu replays it through showRefreshProgress, and the value survives
     * recreation through the saved state.
     */
    private boolean progressRunning;
    /**
     * True when the track resources need expansion by the playlist manager; it decides whether
     * onRestart reloads the list and whether onStop saves it.
     */
    private boolean playlistExpandable;
    private boolean retainedInstance;
    /**
     * Track index requested by the launching intent, or -1 for none. Whichever of refreshAdapter
     * and onServiceConnected first has both a playlist and a service consumes it and resets it to
     * -1, so it plays once.
     */
    private int autoPlayTrack = -1;
    /**
     * Vertical scroll offset of the info dialog's scroll view; onSaveInstanceState stores it,
     * onPrepareDialog applies it after layout, and showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing, so later
     * code can compare it with the no_track string and the bundle can restore it.
     */
    private String statusText;
    /**
     * Text of the info dialog sections; showTrackInfo and the info callbacks fill them and
     * onPrepareDialog reads them, hiding a section's heading, line and text when its value is null
     * or empty.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * The running metadata read for the info dialog, if any; cancelling the progress dialog or
     * destroying the activity cancels it, and showTrackInfo clears it when a result arrives.
     */
    InfoLoadTask metadataTask;
    /**
     * Item whose info is being fetched; it is saved as a parcelable so a recreated activity can
     * start the fetch again in onPrepareDialog, and its presence in the bundle marks the launch as
     * just viewing.
     */
    AudioItem pendingItem;
    /**
     * Uri compared by isNewTrackTitle: a live stream whose uri equals this value skips the remote
     * status fetch. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index carried across the
     * asynchronous permission steps; -1 in both means nothing is pending, and the steps reset both
     * to -1 once they finish or are cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;

// ------------------------------------------------------------------------
// Broadcast receivers.
// ------------------------------------------------------------------------

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it only
     * when null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

// ------------------------------------------------------------------------
// Views and controls.
// ------------------------------------------------------------------------

    private SeekBar seekBar;
    /**
     * Looked up lazily by setTrackTitleText; playTrack and onStop set it to null so the next call
     * finds the view again, and updateSeekBarAndControls reads null as no title shown yet.
     */
    private TextView trackTitleView;
    private View trackInfoView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh action whose expanded action view serves as the progress spinner; null when the menu
     * has no refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;

// ------------------------------------------------------------------------
// Current audio source
// ------------------------------------------------------------------------

    // Source is a playlist.
    private Playlist playlist;
    /**
     * Source id used for the share fallback text through StationNames; -1 until onCreate reads it,
     * and onCreate reads it only while it is still -1.
     */
    int stationId = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

// ------------------------------------------------------------------------
// Content view and adapter.
// ------------------------------------------------------------------------

    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row through the activity's own preferences.
     */
    protected LinearLayoutManager layoutManager;

// ------------------------------------------------------------------------
// Services.
// ------------------------------------------------------------------------

    private AudioService audioService;
    /**
     * Set when cacheConnection connects; the download, delete and rewind actions call it directly
     * when present and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private PendingInfoHolder cacheCallback;
    private LocalBroadcastManager localBroadcastManager;

// ------------------------------------------------------------------------
// Utility classes.
// ------------------------------------------------------------------------

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Reused by showToast so quick mode changes update one toast's text instead of queueing a new
     * toast for each change.
     */
    private Toast toast = null;
    /**
     * Colors applied to the controls by applyThemeColors; the shuffle and repeat indicators use
     * primaryColor for an active mode and accentColor for an inactive one.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;

// ------------------------------------------------------------------------
// Service and receiver control.
// ------------------------------------------------------------------------

    private boolean cacheBound;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; bindRequested
     * marks a bindService call whose connection may not have arrived, so onStart does not bind
     * twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu's sound and share entries; each one is checked both when the
     * menu is built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareOption = true;
    /**
     * Phase of the pause blink: each blinker tick shows the time when this is true, hides it when
     * false, then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * A Handler for queueing up commands to be executed later.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * ServiceConnection for binding to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once bindService connects. When the service already holds the
        // same tracks, the UI adopts the service's playlist object so both work on one list; an
        // empty or missing service queue is given this playlist instead; a service list with
        // different tracks is left alone. A pending autoplay request is then served here, covering
        // the case where refreshAdapter ran before the service existed.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is called when the connection with the service has been established, giving
            // us the service object we can use to interact with the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed first, so a paused service queue shows its position before
            // the blink starts.
            updateSeekBarAndControls();
            // A paused service that is playing this playlist starts the blinking time display, the
            // same reaction AudioServiceReceiver has to a Paused broadcast.
            if (audioService != null && isServicePlayingQueue()
                    && audioService.getState() == PlaybackState.Paused) {
                blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                if (currentServicePlaylist != null && currentServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(currentServicePlaylist)) {
                        // The service plays the same tracks - use its playlist in the UI.
                        playlist = currentServicePlaylist;
                        // startPosition 0 and autoResume false are set whenever this screen hands
                        // a playlist to the service, as in playTrack.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is switched to the service's playlist object, so the rows
                        // are drawn from the same list the service advances.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylistIfAny(currentServicePlaylist);
                        }
                    }
                }
                else {
                    // An empty or missing service queue receives this screen's playlist, so a
                    // later play intent has tracks to play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launching intent takes priority over shouldAutoPlay;
                // both are cleared afterwards so refreshAdapter does not start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }
            // The indicators are redrawn from the stored modes, which take precedence over the
            // playlist and service values.
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        // Only serviceBound is cleared here; bindRequested stays as it was, so onStop still calls
        // unbindService.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This is called when the connection with the service has been unexpectedly disconnected --
            // the process hosting the service has crashed.
            serviceBound = false;
        }
    };

    // Bind to AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once connected, the service is pointed at the shared cache file, the screen's own cache
        // file Audio621274_cache.dat is merged into it and deleted, and a sync of cache states
        // against the playlist starts. That sync does nothing while the playlist is still missing;
        // refreshAdapter calls startCacheSync again for that case.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioCacheService, get its instance from the binder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio621274_cache.dat");
            startCacheSync();
        }

        // Clearing the flag makes onStop skip unbindService and lets onStart bind again.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Blinker blinks the current time text while the player is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick toggles the current-time view; Blinker decides how often ticks happen.
        // hideTrackTitleBlink stops it and leaves the view visible.
        @Override
        public void run() {
            // The view may not have been looked up yet; setCurrentTimeText fills the field on
            // first use.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A runnable that is used to periodically update the play progress.
     */
    private Runnable progressUpdater = new Runnable() {
        /**
         * Update the position in the SeekBar, and call recursively to do it again.
         */
        @Override
        public void run() {
            // Reposts itself every 1000 ms through the seek bar's message queue while the service
            // reports playing; a stop or pause ends the chain, and updateSeekBarAndControls starts
            // it again on a Playing broadcast.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the text then reads 0:00
                    // instead of a formatted negative time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Continue checking the position as long as we're playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

// ------------------------------------------------------------------------
// Lifecycle methods.
// ------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores dialog and status state from the bundle, then
        // obtains the playlist: directly from the array resources when no expansion is needed,
        // through a LOAD request to the playlist manager when it is, or by waiting for a load or
        // expansion already running from an earlier instance.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // A bundle means the activity is being recreated; this decides below whether the
        // expandable flags are recomputed while a manager job is running.
        boolean isRetainedInstance = savedInstanceState != null;

        setToolbarTitle(R.string.Audio621274_activity_title);

        ImageButton imageButton;

        // Show music control buttons.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout file rather than
            // giving it a new one.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not cached yet, the same lazy pattern
        // updatePlayPauseButtons uses.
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
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance by indicating that the layout size will remain the same.
        recyclerView.setHasFixedSize(true);
        // Set layout manager to position the items.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read only once per instance, since the field starts at -1.
        if (stationId == -1) {
            stationId = StationNames.getSourceId(this);
        }

        boolean justViewing = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key strings read here must stay identical to those written in
            // onSaveInstanceState, including the key used for lastBadHtml.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means the info lookup was interrupted by recreation; the
            // playlist is then loaded with no age limit below.
            justViewing = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored status at once rather than waiting for the service connection to
            // supply a title.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the track to play if we're called from a notification,
        // widget or other component.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. refreshAdapter or onServiceConnected consumes a
            // requested index once; a recreated screen leaves the track that plays alone.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared before the playlist is obtained so the refreshAdapter call on the direct-build
        // path does not start track 0.
        shouldAutoPlay = false;
        // When a manager job from an earlier instance is still loading or expanding, no new
        // request is sent here; that job's broadcast delivers the playlist to
        // PlaylistManagerReceiver.
        if (!Audio621274_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio621274_track_types,
                    R.array.Audio621274_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long whenStale;
                if (showingTrackInfo || justViewing) {
                    // Don't care if playlist is stale or not.
                    whenStale = 0;
                } else {
                    // Reload after 24 hours - 1000ms/sec * 60sec/min * 60min/hour * 24hr = 1 day
                    whenStale = 24 * 60 * 60 * 1000;
                }
                // The age limit goes to the manager as MAX_AGE_MILLISECS: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day. A PLAYLIST_NOT_LOADED reply makes
                // PlaylistManagerReceiver fall back to a full expansion.
                loadPlaylist(whenStale);
            } else {
                // Playlist isn't expandable - build it directly from the resources.
                PlaylistExpander builder = new PlaylistExpander(this);
                // loadExpandedPlaylist sets the same name and id, so both ways of building the
                // list label it alike.
                builder.name = "Audio621274/playlist_5";
                PlaylistExpander expander = builder.addTracks(this,
                        R.array.Audio621274_track_files,
                        R.array.Audio621274_track_titles,
                        R.array.Audio621274_track_descriptions,
                        R.array.Audio621274_track_types);
                expander.loadMode = LoadMode.AUTOMATIC;
                // Modes come from the stored preferences first, so a rebuilt list keeps the user's
                // last shuffle and repeat choices.
                expander.shuffleMode = getShuffleModeOrDefault();
                expander.repeatMode = getRepeatModeOrDefault();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                // Installs the adapter, restores the scroll row and starts the cache sync; if the
                // service is not bound yet, onServiceConnected handles any autoplay request later.
                refreshAdapter();
            }
        } else {
            // Playlist is loading or saving - let it continue.
            if (!isRetainedInstance) {
                // A fresh instance recomputes the flags; a recreated one keeps the values restored
                // from the bundle.
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio621274_track_types,
                        R.array.Audio621274_track_files);
                playlistExpandable = needRefreshAction;
            }
            // Only an expansion shows the spinner; a plain load in progress does not.
            if (Audio621274_PlaylistManager.isExpanding(this)) {
                // Show refresh progress.
                showRefreshProgress();
            }
        }

        // Let the device's volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here and kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the control color from the toolbar theme;
        // onToolbarSwatchReady repaints the controls when the real swatch is known.
        applyThemeColors(-1);
    }

    @Override
    public void onPause() {
        // The scroll row, playback state and current index are saved on every pause, so
        // restoreListScrollPosition finds the latest row.
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    @Override
    public void onStart() {
        // Binds and registers each time the activity becomes visible; onStop tears down the same
        // things, so the two methods must stay symmetric.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            bindRequested = true;
            // Start, and bind to, AudioService.
            Intent startIntent = new Intent("com.cytavel.lagumandarin.offline.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent("com.cytavel.lagumandarin.offline.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // app through that manager reach them.
        if (audioServiceReceiver == null) {
            // Receive important broadcasts.
            IntentFilter filter = new IntentFilter("com.cytavel.lagumandarin.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.cytavel.lagumandarin.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cytavel.lagumandarin.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.cytavel.lagumandarin.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.cytavel.lagumandarin.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Receive set ringtone broadcasts.
            IntentFilter filter = new IntentFilter("com.cytavel.lagumandarin.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cytavel.lagumandarin.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Receive playlist manager broadcasts.
            IntentFilter filter =
                    new IntentFilter("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the service state at once if the service is still bound from an earlier start.
        updateSeekBarAndControls();
    }

    @Override
    protected void onRestart() {
        // Runs only when the activity comes back from the stopped state. An expandable list is
        // fetched again according to the manager's stored status: EXPANDED sends a new EXPAND
        // request, SAVED reloads the file with the one-day limit (86,400,000 ms), and any other
        // status leaves the current list.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio621274_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Re-load expanded playlist.
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Re-load saved playlist, unless older than 1 day
                // (1000ms/sec * 60sec/min * 60min/hour * 24hr = 1 day
                long whenStale = 24 * 60 * 60 * 1000;
                loadPlaylist(whenStale);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept across a configuration change; onPause clears the mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back; pendingItem is stored only when present, so its
        // absence restores as null.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while the dialog is showing;
        // otherwise no offset is written and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        // Saves an expandable list, cancels the cache sync, unbinds both services, unregisters the
        // three receivers and drops cached views that the next start looks up again.
        super.onStop();
        // Saving is skipped while the manager is saving or expanding; PlaylistManagerReceiver
        // saves after each successful load.
        if (playlistExpandable && !Audio621274_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) also lets the background loop stop early, since it checks isCancelled
            // for each item.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The service is unbound when bound or while its bind waits for the connection, and
        // bindRequested is cleared so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are set to null so the next start looks them up again; code that touches seekBar
        // checks it for null until then.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner action view and clears progressRunning.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata read still running and drops the pending item before the activity
        // goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container onCreate used once delayed ad loading is
        // allowed.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

// ------------------------------------------------------------------------
// Permission handling
// ------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // Codes 1, 2 and 3 are the ones requestRingtonePermission passes and map to ringtone,
        // notification and alarm. A grant sets the sound for pendingItemIndex; a denial, or an
        // empty result array when the request was interrupted, does nothing. Both pending fields
        // are reset afterwards for every code, including codes passed on to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted - set as ringtone.
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted - set as notification sound.
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted - set as alarm sound.
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Called from the context menu with the playlist index of the selected audio item.
     * Requests WRITE_EXTERNAL_STORAGE permission if needed, else sets the sound right away.
     */
    private void requestRingtonePermission(int requestCode, int itemIndex) {
        // Stored first so the rationale dialog or the asynchronous result can finish the same
        // request for the same item.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted.

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to external storage.
                String message = getString(R.string.file_save_permission_request);
                // Both dialog buttons share this listener; the positive one requests the
                // permission with the stored code, and any other button clears the pending fields.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request permission to write to external storage.
                                ActivityCompat.requestPermissions(Audio621274.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // User cancelled the permission grant dialog.
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // Back or a touch outside cancels the dialog without a button press, so the
                // pending fields are reset here too.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled the permission grant dialog.
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returns while waiting; onRequestPermissionsResult finishes the job and resets the
            // pending fields.
            return;
        }
        // Permission has already been granted.
        switch (requestCode) {
            // Permission already held, so the sound is set at once; codes map 1 to ringtone, 2 to
            // notification and 3 to alarm.
            case 1: {
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Receives the WRITE_SETTINGS permission request result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the one requestWriteSettingsPermission uses when it opens the system
        // write-settings page. The result code is not used; canWriteSettings is checked directly,
        // and when writing is allowed the storage permission step follows with the saved code and
        // index.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // System settings can be modified.
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    // User denied WRITE_SETTINGS permission request.
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

// ------------------------------------------------------------------------
// Options menu.
// ------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu, pins share to the toolbar or removes it, and keeps the refresh
        // item only for expandable lists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed is shown now that refreshMenuItem is
        // available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles a click on an options menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // local marks items fully handled here; any other result goes to super. Shuffle items
        // leave it false, so super also sees them, and repeat items count as handled only when a
        // playlist exists.
        boolean local = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                // Set playlist shuffle mode to SEQUENTIAL.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                // Set playlist shuffle mode to SHUFFLE.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // No repeat.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    local = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                // Repeat current track.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    local = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat all.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    local = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                local = true;
                break;
            }
            case R.id.refresh: {
                // Re-expand paths to playable items (generates playlist) and saves to storage.
                saveListState();
                // Sends an EXPAND request that also saves the result, and shows the spinner until
                // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
                loadExpandedPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                local = true;
                break;
            }
            case R.id.stop: {
                // The stop action string comes from the service and the intent targets the
                // service's own class.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                local = true;
                break;
            }
            case R.id.share: {
                // Show share menu action (plain text) with wrapped text
                // ("Listening to ...") with URI if available.
                String postMessage = "";
                // Prefers the service's now-playing text when the service has a track: the
                // listening_to string around the title, followed by a remote item's uri after a
                // space. Without a service track it describes the playlist's current item. If both
                // give nothing, the station name fills the listening_to string.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        postMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (postMessage.length() > 0) {
                            postMessage += " ";
                        }
                        postMessage += current.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem current = playlist.getCurrentItem();
                        postMessage = buildNowPlayingText(current);
                    }
                }
                if (postMessage.length() == 0) {
                    postMessage = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, postMessage);
                startActivity(sendIntent);
                local = true;
                break;
            }
        }
        return local || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the shuffle and repeat submenu items that match the current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle menu checked item.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        // Checks one item per submenu based on the stored modes; a repeat mode that is neither
        // ONE_TRACK nor ALL_TRACKS checks repeat_mode_off.
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                ShuffleMode shuffle = getShuffleModeOrDefault();
                MenuItem ismi = sub.findItem(shuffle == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (ismi != null) {
                    ismi.setChecked(true);
                }
            }
        }
        // Set repeat menu checked item per playlist repeat mode.
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                // Repeat option currently in effect.
                RepeatMode repeat = getRepeatModeOrDefault();
                int repeatId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatmi = sub.findItem(repeatId);
                if (repeatmi != null) {
                    repeatmi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registers a playlist carrying only the name, id and current modes as the manager's current
     * playlist, then sends EXPAND with the resource ids of the four track arrays and the file to
     * save into. SAVE_AFTER_EXPANDING true asks the manager to save after expanding, and the
     * PLAYLIST_EXPANDED reply is what PlaylistManagerReceiver turns into the screen's playlist.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio621274_PlaylistManager.class);
        // Expand paths to playable items (generate playlist), then save it.
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.name = "Audio621274/playlist_5";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.id = this.getClass().getName();
        // Set as the manager's current playlist before the intent is sent, so the request finds it
        // when the service handles the intent.
        Audio621274_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621274_track_files);
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621274_track_titles);
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621274_track_descriptions);
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621274_track_types);
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME",
                "Audio621274_playlist.json");
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

// ------------------------------------------------------------------------
// Click handling.
// ------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Routes each transport button: play, pause and stop go to the service as start intents;
        // prev and next go to the service only when it plays this playlist, otherwise they move
        // this playlist's cursor and redraw the rows; the two indicators cycle the shuffle and
        // repeat modes.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play music if ready, or sets up to play when ready.
                if (audioService != null) {
                    // The screen's playlist replaces the service's queue before playing, and the
                    // current index (0 without a playlist) picks the track.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause audio if it's playing.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                // Stop audio if it's playing.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Go to the previous track.
                if (isServicePlayingQueue()) {
                    // The service is playing this playlist, so it moves to the previous track
                    // itself.
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    // Moves only the local cursor; nothing plays until play is pressed, which
                    // sends this index to the service.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Go to the next track.
                if (isServicePlayingQueue()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Set correct shuffle mode depending on current setting.
                ShuffleMode shuffle = getShuffleModeOrDefault();
                // Toggles between the two modes and shows a toast naming the new one.
                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through repeat modes per current setting. Off -> One -> All -> Off.
                RepeatMode repeat = getRepeatModeOrDefault();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    // Any other mode leaves everything unchanged.
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored; any other row
        // index plays that track.
        if (index >= 0) {
            playTrack(index);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called when a context menu for an audio item is created. Adds track info,
     * ringtone, notification, alarm and share menu items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int pos) {
        // Each entry uses its group id to name the action and its item id to carry the row index,
        // which onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. Nothing is added for an invalid index.
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a device whose phone type is not NONE.
                if (ringtoneEnabled && isPhoneSupported()) {
                    menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Handles a selection in a track's context menu.
     *
     * @param item is the item that was selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the index of the selected track.
        int index = item.getItemId();
        // An item id of -1 carries no row and goes to super.
        if (index != -1) {
            switch (item.getGroupId()) {
                // Stores the item and opens the progress dialog; onPrepareDialog starts the
                // metadata read for that item.
                case 6: {
                    // Show track info.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // System sounds need two grants in turn: write-settings first, through the system
                // page when missing, then storage in requestRingtonePermission.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        // Show share context menu action (plain text) with wrapped text
                        // ("Listening to ...") and URI if available.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // buildNowPlayingText already wraps its text in listening_to; the
                                // station fallback applies only to an empty result.
                                String postMessage = buildNowPlayingText(audioItem);
                                if (postMessage.length() == 0) {
                                    postMessage = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, postMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Download then play: a PendingIntent to AudioService's PLAY action, carrying the
                // index, playlist id, manager prefix, title and a nested PendingIntent that
                // reloads the saved playlist file, is handed to the cache service. Items that are
                // not cacheable or are live streams are skipped.
                case 11: {
                    // Download the track, then play it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), since PendingIntents that differ only in extras
                            // would otherwise match and reuse one another.
                            int onDownloadCompleteCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // Intent that starts the audio after the downloaded file is written.
                            Intent playIntent = new Intent("com.cytavel.lagumandarin.offline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio621274_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.TITLE", title);
                            }
                            Intent playlistManagerLoadIntent = Audio621274_PlaylistManager.createLoadIntent(this,
                                    "Audio621274_playlist.json");
                            playIntent.putExtra("com.cytavel.lagumandarin.offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistManagerLoadIntent, 0));
                            PendingIntent downloadCompleteIntent = PendingIntent.getService(this,
                                    onDownloadCompleteCode, playIntent, 0);
                            if (downloadCompleteIntent != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true starts the service with the
                                // same PendingIntent.
                                if (audioCacheService != null) {
                                    // Download and autoplay in the cache service.
                                    audioCacheService.download(audioItem.uri, false, true, downloadCompleteIntent);
                                } else {
                                    // Start the cache service to download the file and play after download.
                                    Intent cacheServiceIntent = new Intent("com.cytavel.lagumandarin.offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheServiceIntent.putExtra("com.cytavel.lagumandarin.offline.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.cytavel.lagumandarin.offline.extra.AUTOPLAY_INTENT",
                                            downloadCompleteIntent);
                                    startService(cacheServiceIntent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues a download without autoplay: a direct call when the cache service is
                // bound, a DOWNLOAD intent with AUTOPLAY false otherwise.
                case 12: {
                    // Queue the download.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                // Start the service to queue the download.
                                Intent cacheServiceIntent = new Intent("com.cytavel.lagumandarin.offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI",
                                        audioItem.uri);
                                cacheServiceIntent.putExtra("com.cytavel.lagumandarin.offline.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it this choice does nothing.
                case 13: {
                    // Cancel the download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both groups play the row's track and fetch the analytics strings, like a row
                // tap.
                case 14:
                case 15: {
                    playTrack(index);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service plays this same playlist and the row is
                // its current track, so a menu on any other row leaves playback alone.
                case 16: {
                    // Pause the track.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    // Stop the track.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Rewinding the current track seeks the player to 0 and also clears the saved
                // position; for any other row only the saved resume position is reset, which needs
                // the bound cache service. Rows are redrawn only if something changed.
                case 18: {
                    // Rewind the track to its start.
                    if (audioService != null && playlist != null) {
                        boolean didChange = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSavedPosition(playlist.getItemUri(index), 0);
                            }
                            didChange = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSavedPosition(playlist.getItemUri(index), 0);
                            didChange = true;
                        }
                        if (didChange) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19: {
                    // Delete the downloaded file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                // Start the service to delete the downloaded file.
                                Intent cacheServiceIntent = new Intent("com.cytavel.lagumandarin.offline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Each listed group counts as handled, even when its guards skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

// ------------------------------------------------------------------------
// Dialogs.
// ------------------------------------------------------------------------

    /**
     * Creates the track info dialog and the "getting track info" progress dialog.
     *
     * @param id The ID that was specified to showDialog(int).
     * @return The dialog that was created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused until removeDialog, which is why
        // showTrackInfo and updateTrackInfoDialog remove them to force a rebuild; content is
        // filled in onPrepareDialog, not here.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and for saving
                // the scroll offset in onSaveInstanceState.
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of dismissing clear showingTrackInfo so a recreated
                                // activity does not reopen the dialog.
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
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                // Set the message displayed in the dialog.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the metadata read and discards the dialog so the next request
                // builds a fresh one; with no read running, the cancel leaves pendingItem as it
                // is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Called before a dialog is shown to the user. Gives the activity a chance
     * to prepare the dialog before it is shown.
     *
     * @param id     The ID that was specified to showDialog(int).
     * @param dialog The dialog that will be shown to the user.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the progress dialog this starts the metadata read for pendingItem: live streams
        // fetch the remote status page, assets read through an AssetFileDescriptor, and other
        // items read by uri, each with a listener bound to this activity and the item. For the
        // info dialog it copies the stored fields into the views.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem theItem = pendingItem;
                if (theItem != null) {
                    if (theItem.trackType.isLiveStream()) {
                        // isNewTrackTitle is false for a null uri or one equal to lastBadHtml; the
                        // dialog is then shown with DownloadResult.empty() instead of contacting
                        // the server.
                        if (isNewTrackTitle(theItem.uri)) {
                            // Get the track info from the remote server.
                            pendingItem = theItem;
                            RemoteInfoTask.DownloadListener callback = new Audio621274_StatusPageListener(this, theItem);
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{theItem.uri});
                            return;
                        }
                        // Have most recent info.
                        showTrackInfo(theItem, DownloadResult.empty());
                        return;
                    }
                    // Item's audio track is not live stream.
                    pendingItem = theItem;
                    // Asset and file reads share this callback; only the reader task differs.
                    final TrackInfoListener callback = new Audio621274_TrackInfoCallback(this, theItem);
                    // An asset path is the folder plus the uri: folder "music" and uri "a.mp3"
                    // give "music/a.mp3". A null or empty folder uses the uri alone, as does a
                    // dialog restored before the playlist has loaded.
                    if (theItem.isAsset()) {
                        // Item is an asset file - read its metadata from the asset.
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String uri = theItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed; the catch below turns that into the fallback.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException exception) {
                            // On failure the task and item are cleared and the fallback runnable
                            // is posted through the handler, so it runs after this dialog has
                            // finished preparing.
                            exception.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio621274_TrackInfoFallback(this, theItem));
                            }
                            return;
                        }
                    }
                    // Get source track info.
                    FileInfoTask fileTask = new FileInfoTask(callback);
                    metadataTask = fileTask;
                    fileTask.execute(new String[]{theItem.uri});
                    return;
                }
                // No pending item to show status for.
                if (handler != null) {
                    // A progress dialog with no pending item, for example after a restore, posts
                    // the error task through the handler.
                    handler.post(new Audio621274_TrackInfoErrorTask(this));
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                // Fields are applied only while showingTrackInfo is true; a missing title shows
                // the track_has_no_title string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        View heading;
                        View bar;
                        TextView tv;
                        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        bar = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        bar = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        bar = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        bar = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        bar = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the view is laid out;
                                // scrollTo before layout has no content height to move into.
                                if (scrollView != null) {
                                    // Restore the scroll position of the dialog's contents.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Called when a metadata read finishes. The task and item are cleared at once, then on the
     * main thread the progress dialog is replaced by the info dialog. With a real DownloadResult
     * the title gains the stream title after a blank line and the shoutcast section lists status,
     * listeners and bitrate; otherwise only the title and description are filled.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String httpInfo = "";
                    // An empty result, compared by reference with DownloadResult.empty(), is
                    // treated like null.
                    if (result != null && result != DownloadResult.empty()) {
                        String LS = System.getProperty("line.separator");
                        // Example: item title "Radio A" and stream title "Song B" give "Radio A",
                        // two line separators, then "Song B"; an empty stream title leaves "Radio
                        // A".
                        trackInfoTitle = result.getStreamTitle().length() > 0
                                ? item.title + LS + LS + result.getStreamTitle()
                                : item.title;
                        // A status other than 0 picks the online string; the listener counts and
                        // bitrate follow on separate lines.
                        httpInfo = getString(result.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + LS + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                                + LS + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                                + LS + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                                + LS + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));

                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = httpInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item starts the dialog at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses a cached info dialog, and onPrepareDialog fills it from
                    // the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackTitle(item.uri);
                }
            });
        }
    }

    /**
     * Shows a message dialog with OK and Cancel buttons.
     *
     * @param message           string
     * @param clickListener     listener for both buttons
     * @param cancelListener    listener
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener) // handles back button and touches outside the dialog
                .create()
                .show();
    }

// ------------------------------------------------------------------------
// Appearance and ColorTheme.
// ------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the toolbar's colors are known.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary color was found, and the panel background is then left alone; the
        // controls are recolored with the accent color either way.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Applies the given color (or one derived from the toolbar theme if -1) to the player controls.
     */
    private void applyThemeColors(int color) {
        // With -1 the control color is the foreground color of the toolbar theme; if that theme
        // attribute is missing, primaryColor keeps its earlier value. The accent is the theme's
        // secondary shade of the primary when the theme exists, otherwise equal to the primary.
        // Play, pause, prev, next and both times take the primary; shuffle and repeat take the
        // accent.
        if (color == -1) {
            // Use contrast color for controls in player panel.
            int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                color = ThemeUtils.getForegroundColor(
                        ThemeUtils.getStyledContext(this, toolbarThemeRes));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;

        int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            // Blend with player panel toolbar background.
            accentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getStyledContext(this, toolbarThemeRes),
                    primaryColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's alpha and replaces its color, so the icon keeps its shape
            // in the new color.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

// ------------------------------------------------------------------------
// Broadcast receivers.
// ------------------------------------------------------------------------

    /**
     * AudioServiceReceiver receives Intents on Audio broadcast channel.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores all service broadcasts unless the service is playing this screen's playlist, so
         * playback of another list does not move these controls. STATE_CHANGED updates buttons,
         * blink and seek bar by state and redraws the rows; POSITION_CHANGED moves the seek bar;
         * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingQueue()) {
                return;
            }
            if ("com.cytavel.lagumandarin.offline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cytavel.lagumandarin.offline.extra.STATE");
                intent.getIntExtra("com.cytavel.lagumandarin.offline.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                switch (PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and resets the time to 0:00 before
                    // the track starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped can arrive after onStop cleared seekBar, so the view is looked
                        // up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTrackTitleBlink();
                        // A stopped player clears the title unless it is showing no_track or no
                        // status is set.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    // updateSeekBarAndControls also restarts the one-second progress updater.
                    case Playing: {
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // The blink continues until a Preparing, Stopped or Playing state calls
                        // hideTrackTitleBlink.
                        blinker.start();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cytavel.lagumandarin.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.cytavel.lagumandarin.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.cytavel.lagumandarin.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cytavel.lagumandarin.offline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked while the player is
                // stopped and the title shows something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.cytavel.lagumandarin.offline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track has changed.
            } else if ("com.cytavel.lagumandarin.offline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.cytavel.lagumandarin.offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcasts from Set Ringtone Service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cytavel.lagumandarin.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cytavel.lagumandarin.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives broadcasts from PlaylistManager, which loads and saves the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's replies. LOADED and EXPANDED both take the manager's current
         * playlist, reapply the stored modes, align it with the service, rebuild the adapter and
         * redraw the indicators; LOADED also saves and refreshes the controls, while EXPANDED
         * hides the spinner. NOT_LOADED falls back to expansion, and ERROR hides the spinner only
         * for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replace is computed before the playlist field changes: the service adopts the
                // new list only if it has none or was playing the old one.
                boolean replace = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatModeOrDefault();
                ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audio621274_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Assign new playlist from playlist manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync the playlist with the audio service's playlist.
                    applyPlaylist(playlist);
                    // Rebuild the adapter with the new playlist.
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    savePlaylist();

                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarAndControls();
                    if (audioService != null && isServicePlayingQueue()
                            && audioService.getState() == PlaybackState.Paused) {
                        blinker.start();
                    }
                }
            } else if ("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not saved, try to load and expand.
                loadExpandedPlaylist();
            } else if ("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replace = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatModeOrDefault();
                ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audio621274_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Assign new playlist from playlist manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync the playlist with the audio service's playlist.
                    applyPlaylist(playlist);
                    // Rebuild the adapter with the new playlist.
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Done, hide the progress spinner.
                hideRefreshProgress();
            } else if ("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Done, hide the progress spinner.
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

// ------------------------------------------------------------------------
// Ringtone handling.
// ------------------------------------------------------------------------

    /**
     * Sets an item's audio as the ringtone, notification, or alarm sound on the device
     * by starting the SetRingtoneService.
     *
     * @param index of the item in the current playlist used by the context menu.
     * @param type of sound to set: 1 ringtone, 2 notification, 4 alarm.
     */
    private void setAsRingtone(final int index, int type) {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
        // for a ringtone a phone type other than NONE; each failing check shows its own toast. On
        // success SetRingtoneService gets the item, the playlist folder and the RingtoneManager
        // type.
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (playlist != null) {
                // Get the audio item the user chose from the playlist.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Live audio streams cannot be set as a sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds skip the telephony check; only
                        // TYPE_RINGTONE is refused on a device whose phone type is NONE.
                        if (isPhoneSupported() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cytavel.lagumandarin.offline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.cytavel.lagumandarin.offline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.cytavel.lagumandarin.offline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the ring, notification, or alarm type translated name.
     */
    private String getRingtoneTypeName(int type) {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // setAsRingtone passes only those three.
        int messageResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(messageResId);
    }

    /**
     * Asks the user to allow modifying system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Stored so onActivityResult can continue with the same request after the system page
        // returns.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        // Open the permission request page.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system page for modifying system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri names this app, so the system page opens on this app's
                        // own write-settings entry.
                        intent.setData(Uri.parse("package:com.cytavel.lagumandarin.offline"));
                        // Result code 50 is matched in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    // Any button other than the positive one clears the request.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User cancelled the WRITE_SETTINGS permission grant dialog.
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // User cancelled the permission grant dialog.
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Returns true if the app may modify system settings.
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) the permission is granted at install, so true is returned; from M on
        // Settings.System.canWrite reports the user's choice.
        boolean write;
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= Build.VERSION_CODES.M) {
            write = Settings.System.canWrite(this);
        } else {
            write = true;
        }
        return write;
    }

    /**
     * Returns true if telephone type is not NONE.
     */
    private boolean isPhoneSupported() {
        // A missing TelephonyManager counts as supported; only PHONE_TYPE_NONE, as on devices
        // without a phone radio, returns false.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and returns
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true if the cached file exists.
     */
    private static boolean isCachedFile(Audio621274 activity, String fileName) {
        // Static and given the activity so the background sync can call it; false without a bound
        // cache service or with a null or empty name, otherwise true when the path the cache
        // service gives for the name exists.
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getItemFilePath(fileName)).exists();
    }

    private boolean isNewTrackTitle(String uri) {
        // False for a null uri and for the uri stored in lastBadHtml, true for any other.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" from the parts present, appends a remote item's uri
        // after a space, and uses the uri alone when the title is empty. Example: title T, no
        // album, artist A, year Y gives "T (A, Y)".
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With none of the three parts present, no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The result always passes through listening_to, even when the text built above is empty.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

// ------------------------------------------------------------------------
// Saved state.
// ------------------------------------------------------------------------

    private void savePlaylist() {
        // The playlist travels through the manager's static current-playlist slot, not the intent;
        // the SAVE intent names only the file.
        Intent intent = new Intent("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.action.SAVE",
                null, this, Audio621274_PlaylistManager.class);
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME",
                "Audio621274_playlist.json");
        // Set just before startService so the manager saves this list and not one set by an
        // earlier request.
        Audio621274_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved file, passing the maximum acceptable age; the reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long whenStaleMillis) {
        Intent intent = new Intent("com.cytavel.lagumandarin.offline.Audio621274.PlaylistManager.action.LOAD",
                null, this, Audio621274_PlaylistManager.class);
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.FILENAME",
                "Audio621274_playlist.json");
        intent.putExtra("com.cytavel.lagumandarin.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", whenStaleMillis);
        startService(intent);
    }

    /**
     * Reads the row saved by saveListState from the activity's own preferences, which
     * getPreferences keys by activity class, and scrolls to it; 0 when nothing was saved.
     */
    private void restoreListScrollPosition() {
        int listIndex = 0;
        SharedPreferences sharedPreferences =
                getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the list scroll position, the playback state and the current track.
     */
    private void saveListState() {
        // Uses the first fully visible row; -1, when no row is fully visible, is stored as 0. The
        // playback state name and current index are stored too when a playlist exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences =
                    getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously on the calling thread, so the values are on disk
                    // before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    private static String getAudioEventName() {
        // Lower-cases the type and adds a suffix: "Audio" gives "audio_event".
        return EVENT_TYPE_AUDIO.toLowerCase() + "_event";
    }

// ------------------------------------------------------------------------
// Utility methods.
// ------------------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE_AUDIO;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621274_activity_title);
    }

    private SharedPreferences getPlayerPreferences() {
        // A preferences file shared by name, separate from getPreferences, holding the
        // PLAYLIST_MODE and REPEAT_MODE keys that setShuffleMode and setRepeatMode write.
        SharedPreferences preferences = getSharedPreferences("com.cytavel.lagumandarin.offline.AudioActivity", MODE_PRIVATE);
        return preferences;
    }

    /**
     * Shows refresh progress in the toolbar, or remembers to do so once the menu item exists.
     */
    private void showRefreshProgress() {
        // progressRunning is reset as soon as the action view is expanded, so true means the
        // spinner is still owed to a menu not yet built.
        progressRunning = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressRunning = false;
        }
    }

    /** Brings the cache records in line with the list, once both the list and the cache service are there. */
    private void startCacheSync() {
        // The calls from cacheConnection and refreshAdapter cover whichever of the two arrives
        // last; a running sync is cancelled first because both would write item states.
        if (playlist != null && audioCacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields through this reference, so it is set before
            // execute.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /** A new track info dialog starts at the top; only a restored one uses a saved offset. */
    void clearTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /** Drops the info dialog built for an earlier item, so the next one is built from the new fields. */
    void updateTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Works without a menu item too, clearing only the flag; called on expansion end, on
     * ERROR_EXPANDING and in onStop.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressRunning = false;
    }

// ------------------------------------------------------------------------
// Player functions.
// ------------------------------------------------------------------------

    /**
     * Plays the track at the given index. Binds to the service if not yet bound.
     *
     * @param track index of the track in the playlist
     */
    private void playTrack(int track) {
        // Sets the playlist cursor first; then, if the adapter has an item at that index and the
        // service exists, gives the service the playlist and sends a PLAY intent with the index.
        // Without a service or a row item nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem play = adapter != null ? adapter.getItem(track) : null;
        if (play != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            startIntent.putExtra("com.cytavel.lagumandarin.offline.extra.TRACK_INDEX", track);
            startService(startIntent);

            // Nulling the title view makes setTrackTitleText look it up again and lets
            // updateSeekBarAndControls replace the title with the service's text.
            trackTitleView = null;
            // After a lost connection the same intent also rebinds; otherwise the controls are
            // refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * as this one by isSameAs; receivers and buttons check it before acting on the service.
     */
    private boolean isServicePlayingQueue() {
        boolean isAudioServiceRunning = audioService != null && playlist != null;
        return isAudioServiceRunning && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Makes the given playlist the audio service's playlist, keeping the current
     * track and playback state of the service.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        // If the service holds a list that is neither equal to the screen's playlist nor the same
        // as the new one, nothing changes. Otherwise the new list's cursor is moved to the
        // service's current item, found with indexOf and then by uri, and it takes the service's
        // playback state before the service adopts it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the one the service
                    // reports as current; otherwise the item is searched for in the new list.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist.
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An item not found (-1) leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

// ------------------------------------------------------------------------
// UI helpers.
// ------------------------------------------------------------------------

    /**
     * Enables the seekbar and controls if the audio service plays this playlist,
     * else disables and resets them.
     */
    private void updateSeekBarAndControls() {
        // Looked up on every call, since onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With no service, or another playlist playing, everything resets to 0:00 and no_track
            // and the rows are redrawn.
            if (audioService == null || !isServicePlayingQueue()) {
                // Nothing of this playlist is playing.
                // Disable and reset seekbar and other controls.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                hideTrackTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the duration in the service's position units, so progress
                    // values pass straight to seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // If no title set or default, set title from the service.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    position = audioService.getDuration();
                    setTotalTimeText(position != -1
                            ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the progress chain; progressUpdater keeps reposting itself while
                        // the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the seekbar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A new listener replaces the previous one on each call. Only user drags
                        // seek, and only while this playlist is the service's; the time text
                        // follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingQueue()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
        }
    }

    /**
     * Shows the pause button while playing, else the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // isPlaying is also gated by isServicePlayingQueue, so playback of another list shows the
        // play button.
        boolean playing = isPlaying && isServicePlayingQueue();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffle) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            // Shuffle on draws the icon in the primary color, off in the accent color; the
            // drawable is reset only for the off case and for any other mode.
            switch (shuffle) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeat) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // default sits with OFF, so any unexpected mode looks like off. ONE_TRACK swaps to the
            // repeat-one icon; active modes end in primaryColor and OFF in accentColor.
            switch (repeat) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(ShuffleMode shuffle, String toastMessage) {
        // Update the shuffle mode in the playlist user interface.
        if (playlist != null) {
            // Shuffling reorders this playlist in place, and the rows are redrawn in the new
            // order.
            playlist.shuffleMode = shuffle;
            if (shuffle == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The rows are drawn again in the new order, which a tap and the row menu follow.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        // Update the shuffle mode in the audio service's playlist.
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffle;
            if (shuffle == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when it is a different object;
                // when it is the same instance it was already shuffled above, and a second call
                // would reorder it again.
                boolean reshuffle = playlist != null ? !audioServicePlaylist.isSameInstance(playlist) : true;
                if (reshuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle indicator so that user knows the current shuffle mode.
        updateShuffleIndicator(shuffle);

        // Save the shuffle mode in local preferences.
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name; loadSavedShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        // Inform the user about the shuffle mode change.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(RepeatMode repeat, String toastMessage) {
        // Sets the mode on the service and on the playlist, redraws the indicator, stores the name
        // and shows the optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        // Update the repeat indicator so that user knows the current repeat mode.
        updateRepeatIndicator(repeat);

        // Save the repeat mode in local preferences.
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        // Inform the user about the repeat mode change.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns OFF when nothing is stored and null only if no preferences object is returned; a
     * stored name the enum does not know makes valueOf throw.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode repeat = null;
        // Read the repeat mode from local preferences.
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            String saved = sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeat = RepeatMode.valueOf(saved);
        }
        return repeat;
    }

    /**
     * Returns the repeat mode from the first available of: stored shared preferences,
     * playlist, or audio service.
     */
    private RepeatMode getRepeatModeOrDefault() {
        // Because loadSavedRepeatMode supplies OFF as its default, the playlist and service
        // fallbacks are reached only when no preferences object is returned.
        RepeatMode repeat = loadSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                // Final fallback.
                repeat = RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored and null only without a preferences object; an
     * unknown stored name makes valueOf throw.
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode shuffle = null;
        // Read the shuffle mode from local preferences.
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            String saved =
                    sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffle = ShuffleMode.valueOf(saved);
        }
        return shuffle;
    }

    private ShuffleMode getShuffleModeOrDefault() {
        // As with repeat, the playlist and service fallbacks apply only when loadSavedShuffleMode
        // returns null.
        ShuffleMode shuffle = loadSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                // Final fallback.
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private void showToast(String message) {
        // The toast is created once with empty text and reused; setting new text and calling show
        // again updates what it displays.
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

    private void setTrackTitleText(String title) {
        // statusText is updated even when the view is missing, so the value is kept until the view
        // exists and can be saved in the bundle.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String time) {
        // Lazy lookup, like the other view helpers; nothing is shown if the layout has no such
        // view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void hideTrackTitleBlink() {
        // Stops the blinker and forces the time visible, since the blink may have stopped on its
        // hidden phase; before the view has been looked up nothing happens.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the playlist to the adapter, restores the list position and
     * plays a track if one was requested.
     */
    private void refreshAdapter() {
        // Does nothing before onCreate has set up the list.
        if (recyclerView == null) {
            return;
        }

        // Set up the adapter the first time.
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context and as both listeners; later calls only swap the
            // playlist inside the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio621274));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylistIfAny(playlist);
            }
        }

        restoreListScrollPosition();
        // Restarts the cache sync against the new list.
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on another list; &&
                // binds tighter than ||, so a pause on this same list is left alone. Example:
                // service paused on this playlist gives sameQueue true and no playback.
                if (audioService.isStopped() || audioService.isPaused() && !sameQueue) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track and without shouldAutoPlay there is nothing to play.
                if (!shouldAutoPlay) {
                    return;
                }
                boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameQueue) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Syncs the cache state of the playlist's tracks with the files and the player state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; the background loop reads the activity's fields
         * through it.
         */
        Audio621274 activity;

        /**
         * Walks every playlist item, stopping early on cancel, and reconciles the cache records: a
         * downloaded record whose file is missing, or that caching does not allow, loses the flag,
         * and a DOWNLOADED state becomes downloaded or NONE depending on the file. With the
         * service present it also starts queued downloads, marks stale PLAYING or STREAMING items
         * STOPPED and sets the current item's state from the player. Returns whether any record
         * changed.
         */
        @Override
        protected Boolean doInBackground(Object... args) {
            boolean didChange = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String uri;
                boolean isServicePlaylist;
                boolean isCurrentTrack;
                AudioItem currentItem;
                // Read once per run: isCachingAllowed decides whether cached files count, and
                // canDownload whether queued downloads start.
                boolean isWifi = CachePolicy.isCachingAllowed();
                boolean isConnected = CachePolicy.canDownload();

                if (activity.audioService != null) {
                    isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, so isSameTrack matches no row.
                    currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int n = 0, size = activity.playlist.size(); n < size && !isCancelled(); ++n) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            uri = item.uri;
                            isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Example: downloaded true, caching allowed and the file
                                    // present keep the flag; any other combination clears it.
                                    if (!(isWifi && isCachedFile(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        didChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    didChange = true;
                                }
                                // Start queued downloads, and mark items that are no longer playing as stopped.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloading is possible
                                // and the item is cacheable and not a live stream.
                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    didChange = true;
                                }
                            }
                            // Set status of current track based on player status.
                            if (isServicePlaylist && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Neither playing nor paused: the current item's state is left
                                    // as set above.
                                    continue;
                                }
                                activity.audioCacheService.setItemState(uri, state);
                                didChange = true;
                            }
                        }
                    }
                } else {
                    // Audio service is not running - check only the state of the cached files.
                    for (int n = 0, size = activity.playlist.size(); n < size && !isCancelled(); ++n) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (isWifi && isCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                didChange = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return didChange;
        }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(Boolean didChange) {
            // Runs on the main thread; rows are redrawn only when a record changed and the task
            // was not cancelled.
            if (!isCancelled() && didChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
