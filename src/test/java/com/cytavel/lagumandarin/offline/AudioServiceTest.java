/*
 * Robolectric tests that command AudioService with explicit intents and check its state, position
 * and the broadcasts it sends. A media info provider makes every source a 3000 ms track, with
 * BAD_FILE failing 500 ms in. Time passes only when the main looper is idled, so command and
 * elapse drive playback step by step. The playlist holds two tracks, Morning song at index 0 and
 * Evening song at index 1.
 */
package com.cytavel.lagumandarin.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** AudioService on Robolectric's MediaPlayer, each track 3 s long, commanded by intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.cytavel.lagumandarin.offline.extra.";
    private static final String BAD_FILE = "/sdcard/Music/broken.mp3";

    private final Services services = new Services("com.cytavel.lagumandarin.offline.broadcast.",
            new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"},
            Audio545273_PlaylistManager.class);
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // A 3000 ms duration with no preparation delay.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            if (source.equals(DataSource.toDataSource(BAD_FILE))) {
                // The error fires 500 ms into playback, and only for this path.
                info.scheduleErrorAtOffset(500, 1, -1004);
            }
            return info;
        });
        service = services.get(AudioService.class);
        // Built from the Audio545273 resource arrays of files, titles, descriptions and types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "Audio545273/playlist_0");
        playlist = expander.addTracks(services.context, R.array.Audio545273_track_files, R.array.Audio545273_track_titles,
                R.array.Audio545273_track_descriptions, R.array.Audio545273_track_types).build();
    }

    private void command(String action, int index) {
        services.start(new Intent(action, null, services.context, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
        // Idling runs whatever the command posted to the main thread before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The state carried by the latest STATE_CHANGED broadcast, or null when none was sent.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : services.broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                state = intent.getStringExtra(EXTRA + "STATE");
            }
        }
        return state;
    }

    private void elapse(long millis) {
        // Advances the main looper's clock, which also moves the shadow player's playback along.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsATrackAndTellsTheScreens() {
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 1);

        assertTrue(service.isPlaying());
        // The track change and its text come before the two state broadcasts.
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED, STATE_CHANGED]", services.names().subList(0, 4).toString());
        assertEquals("Playing", lastState());
        assertEquals("Evening song", service.getNowPlayingText());
        assertEquals("Evening song", service.getCurrentItem().title);
        assertEquals(3000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        services.broadcasts.clear();
        elapse(1000);
        // A second of playback is reported as position 1000.
        assertEquals(1000, services.find("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
    }

    @Test
    public void pausesResumesAndStops() {
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        elapse(1000);
        command(service.getPauseAction(), 0);
        assertEquals("Paused", lastState());
        int position = service.getCurrentPosition();
        elapse(1000);
        // The position does not move while paused.
        assertEquals(position, service.getCurrentPosition());

        // Index -1 resumes the current track instead of picking another.
        command(service.getPlayAction(), -1);
        assertEquals("Playing", lastState());
        assertEquals("Morning song", service.getCurrentItem().title);

        command(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        // A stopped service reports duration -1 and clears the now playing text in its last
        // broadcast.
        assertEquals(-1, service.getDuration());
        assertEquals("", services.broadcasts.get(services.broadcasts.size() - 1).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheRepeatMode() {
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 1);
        // With the default repeat mode, next on the last track stays at index 1, and the end of
        // the track stops playback.
        command(service.getNextAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        elapse(3100);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 1);
        // With ONE_TRACK, 3100 ms passes the 3000 ms end and the same track plays again.
        elapse(3100);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, next wraps from index 1 to 0, previous wraps back to 1, and the end of
        // track 1 moves on to 0.
        command(service.getNextAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        command(service.getPreviousAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        elapse(3100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aDeferredPlayStartsOnceItsPlaylistIsLoaded() throws Exception {
        playlist.id = "com.cytavel.lagumandarin.offline.Audio545273";
        // The playlist is saved under its id so the load intent can read it back.
        new Playlist.PlaylistLoader(playlist).save(services.context, "Audio545273_playlist.json");
        Intent load = Audio545273_PlaylistManager.createLoadIntent(services.context, "Audio545273_playlist.json");
        // The play intent names the playlist and the title and carries the PendingIntent that
        // loads it, since the service has no playlist yet.
        services.start(new Intent(service.getPlayAction(), null, services.context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "TITLE", "Evening song")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(services.context, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // Until the load finishes, the title shows and playback waits.
        assertEquals("Evening song", service.getNowPlayingText());
        assertTrue(service.isStopped());

        assertTrue(services.runUntil(() -> service.isPlaying()));
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aPlayerErrorStopsAndIsReported() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "files");
        expander.addTracks(new String[] {BAD_FILE}, new String[] {"Broken"}, new String[] {""}, new String[] {"file"});
        service.setPlaylist(expander.build());
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // 600 ms passes the error scheduled at 500 ms.
        elapse(600);

        assertTrue(service.isStopped());
        // The error message names the failing track's title.
        assertEquals("Unable to play Broken", services.find("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void refusesToPlayWithoutAPlaylistOrAValidIndexAndIgnoresUnknownActions() {
        command(service.getPlayAction(), 0);
        assertEquals("There is no playlist", services.find("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        services.broadcasts.clear();

        service.setPlaylist(playlist);
        // Index 7 lies outside the two-track playlist.
        command(service.getPlayAction(), 7);
        assertEquals("Could not get the selected track", services.find("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        services.broadcasts.clear();

        command("com.cytavel.lagumandarin.offline.audio.action.REWIND", 0);
        // An unknown action sends no broadcast and starts nothing.
        assertTrue(services.broadcasts.isEmpty());
        assertFalse(service.isPlaying());
    }
}
