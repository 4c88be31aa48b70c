/*
 * Drives each screen activity in the parameter list through taps, option and row-menu choices,
 * rotation and dialogs. The activity runs against services hosted by AppHost. The outcome is read
 * from the AudioService, the AudioCacheService, toasts, dialogs and started intents. Tests reach
 * state the screen keeps private by reflection: its playlist field, its failed-page fields and its
 * "_PlaylistManager" service. Local HttpServer instances serve live-stream status pages and
 * downloads. Every action is followed by host.runUntil, so queued work in the activity and its
 * services has run before anything is asserted.
 */
package com.cytavel.lagumandarin.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each screen as the app runs it on Robolectric: its services hosted, its tracks 3 s long. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Each row is the screen class, its title string and callbackFiles; "{0}" labels every run
     * with the class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audio545273.class, R.string.Audio545273_activity_title, false},
            {Audio545284.class, R.string.Audio545284_activity_title, true},
            {Audio545288.class, R.string.Audio545288_activity_title, true},
            {Audio621274.class, R.string.Audio621274_activity_title, true},
        });
    }

    private final Class<? extends Activity> screen;
    private final int title;
    /** Whether the screen's track info goes through its callback files, which show a file's tags. */
    private final boolean callbackFiles;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(Class<? extends Activity> screen, int title, boolean callbackFiles) {
        this.screen = screen;
        this.title = title;
        this.callbackFiles = callbackFiles;
    }

    @Before
    public void launch() throws Exception {
        // Every MediaPlayer source reports a duration of 3000 ms with no preparation delay, which
        // gives the "0:03" total and the seek bar maximum of 3000 asserted below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Mounted external storage, so the screen's storage checks see a card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        // The services are bound before the activity is built, so it starts against them.
        host.bindServices();
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        // Every test starts with at least one row laid out, so getChildAt(0) is valid.
        host.runUntil(() -> rows().getChildCount() > 0);
    }

    private RecyclerView rows() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private AudioService player() {
        return host.get(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        // A condition that is always true is used as a settle step after the click.
        host.runUntil(() -> true);
    }

    private void elapse(long millis) throws InterruptedException {
        // Moves the main looper's clock forward, so timed callbacks such as progress updates run,
        // then settles the host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.runUntil(() -> true);
    }

    private RowMenu rowMenu(int row) {
        // Builds the menu as a long press on that row would, with no menu info.
        RowMenu menu = new RowMenu(activity);
        View view = rows().getChildAt(row);
        ((PlaylistAdapter.RowHolder) rows().getChildViewHolder(view)).onCreateContextMenu(menu, view, null);
        return menu;
    }

    private void choose(RowMenu menu, int group) throws InterruptedException {
        // Fails with the group's number instead of selecting a null item.
        assertNotNull("no group " + group, menu.group(group));
        activity.onContextItemSelected(menu.group(group));
        host.runUntil(() -> true);
    }

    private void option(int id) throws InterruptedException {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.runUntil(() -> true);
    }

    /** Puts a playlist of the given tracks in the screen, as its own code then finds it. */
    private Playlist showTracks(String[] uris, String[] types) throws Exception {
        // Titles are the uris themselves, so each row shows its uri. The third array is left full
        // of nulls.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen.getName(), "test");
        String[] titles = uris.clone();
        expander.addTracks(uris, titles, new String[uris.length], types);
        Playlist playlist = expander.build();
        // Writes the screen's private playlist field, so the screen's own code finds this list;
        // the adapter is given it separately so that the rows redraw.
        Field field = screen.getDeclaredField("playlist");
        field.setAccessible(true);
        field.set(activity, playlist);
        ((PlaylistAdapter) rows().getAdapter()).setPlaylist(playlist);
        // Waits until there is one laid-out row per track.
        host.runUntil(() -> rows().getChildCount() == uris.length);
        return playlist;
    }

    @Test
    public void opensWithItsTitleAndOneRowPerTrack() {
        assertEquals(activity.getString(title), activity.getTitle().toString());
        String[] titles = activity.getResources().getStringArray(
                activity.getResources().getIdentifier(screen.getSimpleName() + "_track_titles", "array", activity.getPackageName()));
        assertEquals(titles.length, rows().getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) rows().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        // Before anything plays, the title line shows no_track.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowThePlayer() throws Exception {
        rows().getChildAt(1).performClick();
        host.runUntil(() -> player().isPlaying());

        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals(player().getCurrentItem().title, text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // From the 3000 ms provider: the total reads "0:03" and the seek bar counts milliseconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        // After 1000 ms of clock the elapsed time reads "0:01".
        elapse(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(visible(R.id.play));
        // While paused, the elapsed-time view flips visibility: after 500 ms it differs from this
        // value, and after another 500 ms it matches again.
        boolean shown = visible(R.id.time_current);
        elapse(500);
        assertNotEquals(shown, visible(R.id.time_current));
        elapse(500);
        assertEquals(shown, visible(R.id.time_current));
    }

    @Test
    public void aTrackThatTheIntentAsksForPlaysAndARotationLetsItGoOn() throws Exception {
        // A second controller launched with AutoPlayTrack 1 replaces the one built in launch.
        controller = Robolectric.buildActivity(screen, new Intent(activity, screen).putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        assertTrue(host.runUntil(() -> player().isPlaying()));
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        elapse(1500);
        controller.recreate();
        activity = controller.get();
        host.runUntil(() -> rows().getChildCount() > 0);
        // At least the 1500 ms played before recreate remain, so playback went on across the
        // rotation.
        assertTrue(player().getCurrentPosition() >= 1500);
    }

    @Test
    public void theControlsCommandThePlayerAndCycleTheModes() throws Exception {
        rows().getChildAt(0).performClick();
        host.runUntil(() -> player().isPlaying());
        click(R.id.next);
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 2000 ms would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.runUntil(() -> true);
        assertTrue(player().getCurrentPosition() >= 2000);
        click(R.id.stop);
        assertTrue(player().isStopped());

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        // Parallel arrays: each repeat tap must show toasts[i] and set modes[i], cycling
        // ONE_TRACK, ALL_TRACKS, OFF.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player().getRepeatMode());
        }
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void turningShuffleOnRedrawsTheRowsInTheOrderThatTheirTapsAndMenusFollow() throws Exception {
        String[] uris = new String[6];
        String[] types = new String[6];
        for (int i = 0; i < 6; i++) {
            uris[i] = "http://127.0.0.1:9/track" + i + ".mp3";
            types[i] = "remote";
        }
        Playlist playlist = showTracks(uris, types);
        click(R.id.indicator_shuffle);
        // Lets the redraw that shuffle triggers run before the rows are read.
        elapse(100);
        for (int i = 0; i < 6; i++) {
            // Row i must show playlist item i, so after shuffling the drawn order and the
            // playlist's item order agree.
            assertEquals(playlist.getItem(i).title, ((TextView) rows().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void theOptionsMenu() throws Exception {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.share));
        // These screens offer share but no refresh.
        assertNull(menu.findItem(R.id.refresh));

        option(R.id.goto_current_track);
        // Nothing has played yet, so going to the current track only toasts.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        option(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, activity.getString(title)), share.getStringExtra(Intent.EXTRA_TEXT));

        option(R.id.shuffle_mode_on);
        // onPrepareOptionsMenu refreshes the check marks from the player's modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        option(R.id.repeat_mode_all);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        rows().getChildAt(0).performClick();
        host.runUntil(() -> player().isPlaying());
        option(R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAfterTheProgressDialog() throws Exception {
        // Robolectric keys file-descriptor sources by this transform; ignoring the descriptor
        // makes the key built here equal to the one made when the screen opens the same asset
        // again.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String asset = ((PlaylistAdapter) rows().getAdapter()).getItem(0).uri;
        AssetFileDescriptor file = activity.getAssets().openFd(asset);
        // Registers an artist tag for exactly that asset source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lagu Mandarin");

        // Group 6 of row 0 first shows a ProgressDialog, and the AlertDialog with the track info
        // only after the lookup ends.
        activity.onContextItemSelected(rowMenu(0).group(6));
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        TextView titleText = (TextView) info.findViewById(R.id.title_text);
        assertEquals(((PlaylistAdapter) rows().getAdapter()).getItem(0).title, titleText.getText().toString());
        TextView artist = (TextView) info.findViewById(R.id.artist_text);
        // Only screens using callback files show the tag; a hidden artist view and an empty one
        // count the same.
        assertEquals(callbackFiles ? "Lagu Mandarin" : "", artist.getVisibility() == View.VISIBLE ? artist.getText().toString() : "");
    }

    /** A stream server on 127.0.0.1 that answers its status page with the given code and page, counting the requests. */
    private static HttpServer statusServer(int code, String page, int[] requests) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // A one-element array, because the lambda can only capture effectively final locals.
            requests[0]++;
            // page.length() is a char count, so it matches the bytes written only for ASCII pages,
            // as all pages here are.
            exchange.sendResponseHeaders(code, page.length());
            exchange.getResponseBody().write(page.getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String streamOf(HttpServer server) {
        // For a stream URL like this, the screen is expected to ask "/7.html" on the same host,
        // the only path the server answers.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
    }

    private TextView infoText(int id) throws InterruptedException {
        // Waits for the info AlertDialog and checks that it is showing before reading its view.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void aLiveStreamsStatusPageIsShown() throws Exception {
        // The page is expected to yield a bitrate of 64 and the title "Now on air".
        HttpServer server = statusServer(200, "<body>3,1,9,50,2,64,Now on air</body>", new int[1]);
        try {
            showTracks(new String[] {streamOf(server)}, new String[] {"live"});
            choose(rowMenu(0), 6);
            assertTrue(infoText(R.id.shoutcast_text).getText().toString().contains(activity.getString(R.string.metadata_bitrate, 64)));
            assertTrue(infoText(R.id.title_text).getText().toString().contains("Now on air"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void eachKindOfStatusPageFailureEndsInTheInfoDialogAndOnlyAnHttpErrorIsAskedAgain() throws Exception {
        int[] httpErrors = {0};
        int[] otherPages = {0};
        // Three failures: an HTTP 500, a 200 page with no status body, and a port with no server
        // behind it.
        HttpServer httpError = statusServer(500, "oops", httpErrors);
        HttpServer otherPage = statusServer(200, "<html>no status here</html>", otherPages);
        HttpServer gone = statusServer(200, "", new int[1]);
        String unreachable = streamOf(gone);
        // Stopped once its port is known, so that row's URL is unreachable.
        gone.stop(0);
        try {
            showTracks(new String[] {unreachable, streamOf(httpError), streamOf(otherPage)}, new String[] {"live", "live", "live"});
            for (int row = 0; row < 3; row++) {
                // Clears earlier dialogs, so getLatestDialog refers to this row's.
                removeDialogs();
                activity.onContextItemSelected(rowMenu(row).group(6));
                assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
                // Every failure still ends in the info dialog, titled with the row's title.
                assertEquals(((PlaylistAdapter) rows().getAdapter()).getItem(row).title, infoText(R.id.title_text).getText().toString());
                // Afterwards nothing remains registered under dialog id 3.
                assertNull(shadowOf(activity).getDialogById(3));
            }
            if (callbackFiles) {
                // Screens using callback files keep the last bad page's URL under one of two field
                // names; here it must be the 200 page without a status body.
                assertEquals(streamOf(otherPage), fieldValue("lastBadHtml", "lastFailedUrl"));
                // Rows 1 and 2 are asked again: the HTTP 500 server is expected to get a second
                // request, giving 2, while the bad page stays at 1.
                for (int row = 1; row < 3; row++) {
                    removeDialogs();
                    choose(rowMenu(row), 6);
                    infoText(R.id.title_text);
                }
                assertEquals(2, httpErrors[0]);
                assertEquals(1, otherPages[0]);
            }
        } finally {
            httpError.stop(0);
            otherPage.stop(0);
        }
    }

    /**
     * Tries the names in order and returns the first field the screen declares.
     */
    private Object fieldValue(String... names) {
        for (String name : names) {
            try {
                Field field = screen.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(activity);
            } catch (ReflectiveOperationException e) {
                // the screen names it otherwise
            }
        }
        throw new AssertionError("no field " + Arrays.toString(names));
    }

    private void removeDialogs() {
        // Forgets the managed dialogs so the next showDialog builds them fresh, then clears
        // Robolectric's record of shown dialogs.
        activity.removeDialog(3);
        activity.removeDialog(2);
        ShadowDialog.reset();
    }

    @Test
    public void aSoundIsSetOnceBothPermissionsAreGiven() throws Exception {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Activity.APP_OPS_SERVICE);
        // Writing system settings is denied, so canWrite reports false.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(activity));
        // Group 3 first asks; its positive button starts ACTION_MANAGE_WRITE_SETTINGS for a
        // result.
        choose(rowMenu(0), 3);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> true);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the right now granted makes the screen request
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;

        // A result of -1 is PERMISSION_DENIED, after which no service may be started.
        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        host.runUntil(() -> true);
        assertNull(shadowOf(activity).getNextStartedService());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(rowMenu(0), 3);
        // With both rights held, choosing group 3 again ends with a default alarm sound set.
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null));
    }

    @Test
    public void aLiveStreamOrAPhonelessDeviceIsRefused() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The asset is an existing file of the Audio545273 screen.
        showTracks(new String[] {"http://127.0.0.1:9/live", "Audio545273/morning.wav"}, new String[] {"live", "asset"});

        // Group 2 on the live row is refused with the notification-sound wording.
        choose(rowMenu(0), 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // Without a phone the row menu leaves group 1 out, yet an item for group 1 sent directly
        // must still be refused with the Wi-Fi toast.
        shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        RowMenu menu = rowMenu(1);
        assertNull(menu.group(1));
        activity.onContextItemSelected(menuItem(1, 1));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void rotationKeepsTheListPositionAndTheShowingTrackInfo() throws Exception {
        choose(rowMenu(0), 6);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        rows().scrollToPosition(1);
        host.runUntil(() -> true);
        assertEquals(1, ((LinearLayoutManager) rows().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        controller.recreate();
        activity = controller.get();
        // Waits until the recreated list has restored its scroll position.
        host.runUntil(() -> ((LinearLayoutManager) rows().getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 1);

        assertEquals(1, ((LinearLayoutManager) rows().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
    }

    @Test
    public void rotationWhileAnAssetsTrackInfoIsFetchedAndThePlaylistStillLoadsShowsItsTags() throws Exception {
        String title = ((PlaylistAdapter) rows().getAdapter()).getItem(0).title;
        // The lookup waits, as a slow one does, so the screen goes down with its progress dialog up.
        List<Runnable> lookups = new ArrayList<>();
        // Queues the AsyncTask work instead of running it, so the lookup can be finished later by
        // hand.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        activity.onContextItemSelected(rowMenu(0).group(6));
        // The service class is found by the name "<screen class>_PlaylistManager".
        Class<?> manager = Class.forName(screen.getName() + "_PlaylistManager");
        // The manager is still loading when the screen comes back, so the playlist is not there yet.
        Object service = host.get(manager.asSubclass(Service.class));
        // Calls whichever of setStatus or updateStatus the manager declares, with LOADING.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().matches("setStatus|updateStatus")) {
                method.setAccessible(true);
                method.invoke(service, PlaylistStatus.LOADING);
            }
        }
        controller.recreate();
        activity = controller.get();
        // Android brings the progress dialog back with the screen; Robolectric's recreate leaves that to the test.
        activity.showDialog(3);
        // Runs the last queued lookup only after recreate, so its result reaches the new activity.
        lookups.get(lookups.size() - 1).run();
        assertEquals(title, infoText(R.id.title_text).getText().toString());
    }

    private static RoboMenuItem menuItem(int group, int row) {
        // The item id carries the row index; 99 in theChecksOfTheCode points past every row.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void theRowMenuDownloadsCancelsAndDeletesACachedCopy() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces 20000 bytes but sends 10000 first and flushes, so the client sees a
            // partial body; "/slow" paths then wait on release before the rest.
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    release.await();
                }
                out.write(new byte[10000]);
            } catch (Exception e) {
                // the download was cancelled
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            showTracks(new String[] {base + "song.mp3", base + "slow.mp3"}, new String[] {"remote", "remote"});
            AudioCacheService cache = host.get(AudioCacheService.class);

            choose(rowMenu(0), 12);
            // Group 12 downloads the row, and the cached copy is on disk.
            assertTrue(host.runUntil(() -> cache.isItemCached(base + "song.mp3")));
            assertTrue(new File(cache.getItemFilePath(base + "song.mp3")).exists());
            // Group 19 removes the cached copy and its file.
            choose(rowMenu(0), 19);
            assertTrue(host.runUntil(() -> !cache.isItemCached(base + "song.mp3")));
            assertFalse(new File(cache.getItemFilePath(base + "song.mp3")).exists());

            choose(rowMenu(1), 12);
            // Waits until the slow download has reached DOWNLOADING, so the cancel lands
            // mid-transfer.
            host.runUntil(() -> cache.getItem(base + "slow.mp3").state == CacheItem.CacheState.DOWNLOADING);
            choose(rowMenu(1), 13);
            // Lets the held handler finish its write, or fail once the client has gone.
            release.countDown();
            assertTrue(host.runUntil(() -> cache.getItem(base + "slow.mp3").state == CacheItem.CacheState.CANCELLED));
            assertFalse(cache.isItemCached(base + "slow.mp3"));
        } finally {
            // Opened again in case an assert failed first, so the handler thread is never left
            // blocked.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void theRowMenuPlaysPausesStopsRewindsAndShares() throws Exception {
        // Group 14 plays row 1; 18 is expected to bring the position back under 1000 ms after 1500
        // ms, 16 to pause, 17 to stop and 4 to share.
        choose(rowMenu(1), 14);
        host.runUntil(() -> player().isPlaying());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        elapse(1500);
        choose(rowMenu(1), 18);
        assertTrue(player().getCurrentPosition() < 1000);
        choose(rowMenu(1), 16);
        assertTrue(player().isPaused());
        choose(rowMenu(1), 17);
        assertTrue(player().isStopped());

        choose(rowMenu(1), 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(((PlaylistAdapter) rows().getAdapter()).getItem(1).title));
    }

    @Test
    public void theChecksOfTheCode() throws Exception {
        // Row 99 does not exist, so the selected item cannot be found.
        activity.onContextItemSelected(menuItem(4, 99));
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        // An asset that is not present. Callback-file screens still show the info dialog, titled
        // with the uri; the others toast file_not_found.
        showTracks(new String[] {"Audio545273/missing.wav"}, new String[] {"asset"});
        activity.onContextItemSelected(menuItem(6, 0));
        if (callbackFiles) {
            host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
            TextView titleText = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
            assertEquals("Audio545273/missing.wav", titleText.getText().toString());
        } else {
            host.runUntil(() -> ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("missing"));
            assertEquals(activity.getString(R.string.file_not_found, "Audio545273/missing.wav"), ShadowToast.getTextOfLatestToast());
        }

        Field field = screen.getDeclaredField("playlist");
        field.setAccessible(true);
        // With the playlist field cleared, next must toast error_no_playlist.
        field.set(activity, null);
        click(R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
