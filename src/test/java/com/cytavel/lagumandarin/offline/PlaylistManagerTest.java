/*
 * Runs each playlist manager service with the intents it is sent, then checks the local broadcasts
 * it sends back and the static state it keeps. Each parameter row pairs a manager class with the
 * screen whose name prefixes its actions and broadcasts, while all extras share one fixed prefix.
 * Services starts the intents and records the broadcasts named in listen(), and awaitBroadcast
 * waits on them because the manager works on another thread. readStatus, getCurrentPlaylist,
 * setCurrentPlaylist and the busy flags are static members reached by reflection, so a test can
 * set the current playlist before an intent and read the outcome after.
 */
package com.cytavel.lagumandarin.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

/** Each of the eleven managers, run as Android runs an IntentService: intents in, local broadcasts out. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One extras prefix serves every manager, FILENAME and STATUS included, unlike the per-screen
     * action and broadcast prefixes.
     */
    private static final String EXTRA = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row holds the manager's simple class name and its screen; the test is named after
        // the first.
        return Arrays.asList(new Object[][] {
            {"PlaylistManager", "Audioplayer_1582784054_8c29399aa6"},
            {"Audio545273_PlaylistManager", "Audio545273"},
            {"Audio545284_PlaylistManager", "Audio545284"},
            {"Audio545288_PlaylistManager", "Audio545288"},
            {"Audio545291_PlaylistManager", "Audio545291"},
            {"Audio545295_PlaylistManager", "Audio545295"},
            {"Audio621274_PlaylistManager", "Audio621274"},
            {"Audioplayer_1582778751_1a0c6072ec_PlaylistManager", "Audioplayer_1582778751_1a0c6072ec"},
            {"Audioplayer_1582784329_5ab2cb8707_PlaylistManager", "Audioplayer_1582784329_5ab2cb8707"},
            {"Audioplayer_1582784999_faf4796e6f_PlaylistManager", "Audioplayer_1582784999_faf4796e6f"},
            {"Audioplayer_1608097825_e13a7d3c83_PlaylistManager", "Audioplayer_1608097825_e13a7d3c83"},
        });
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private Services services;
    private Application context;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String manager, String screen) throws Exception {
        // The class is loaded by name and cast unchecked; a missing class fails the constructor.
        this.manager = (Class<? extends Service>) Class.forName("com.cytavel.lagumandarin.offline." + manager);
        this.prefix = "com.cytavel.lagumandarin.offline." + screen + ".PlaylistManager.";
    }

    @Before
    public void listen() {
        // @Before runs before each test, so every test starts with a new recorder and an empty
        // broadcast list.
        services = new Services(prefix + "broadcast.", new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"});
        context = services.context;
    }

    private Intent intent(String action, String fileName) {
        // An explicit intent aimed at the manager class. FILENAME is always put, even when null,
        // as the CANCEL intent sends it.
        return new Intent(prefix + "action." + action, null, context, manager).putExtra(EXTRA + "FILENAME", fileName);
    }

    private void start(Intent intent) {
        services.start(intent);
    }

    /** Waits until the manager's worker thread has sent this many broadcasts; returns the name of the last of them. */
    private String awaitBroadcast(int count) throws InterruptedException {
        // Waits until at least count broadcasts are in, then fails with the names received so far
        // if there are too few. It returns the count-th name, which need not be the newest if more
        // have already arrived.
        services.runUntil(() -> services.broadcasts.size() >= count);
        assertTrue(services.names().toString(), services.broadcasts.size() >= count);
        return services.names().get(count - 1);
    }

    private String broadcastStatus(int index) {
        return services.broadcasts.get(index).getStringExtra(EXTRA + "STATUS");
    }

    private Object callStatic(String name, Object... args) throws Exception {
        // Invokes the first declared method with this name and argument count, without comparing
        // argument types; the null receiver requires the method to be static.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                // Needed for members that are not public.
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) callStatic("readStatus", (ContextWrapper) context);
    }

    private Playlist currentPlaylist() throws Exception {
        return (Playlist) callStatic("getCurrentPlaylist");
    }

    private static Playlist twoTracks(long timestamp) {
        // Two tracks of types asset and remote in a playlist named for Audio545273. The timestamp
        // is overwritten afterwards to set the saved copy's age.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "Audio545273/playlist_0");
        expander.addTracks(new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"asset", "remote"});
        Playlist playlist = expander.build();
        playlist.timestamp = timestamp;
        return playlist;
    }

    private void saveFile(Playlist playlist) throws Exception {
        new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");
    }

    @Test
    public void loadsAFreshPlaylist() throws Exception {
        // One second old, well inside the age limit.
        saveFile(twoTracks(System.currentTimeMillis() - 1000));
        start(intent("LOAD", "test_playlist.json"));

        assertEquals("PLAYLIST_LOADED", awaitBroadcast(1));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = currentPlaylist();
        assertEquals(2, loaded.size());
        // The second track keeps its uri and its remote type through the save and the load.
        assertEquals("b.wav", loaded.getItem(1).uri);
        assertEquals(AudioItem.TrackType.REMOTE, loaded.getItem(1).trackType);
        assertEquals("Audio545273/playlist_0", loaded.name);
    }

    @Test
    public void aCopyOlderThanTheMaxAgeIsStaleUnlessTheCheckIsOff() throws Exception {
        // One day and one minute old, past the limit applied when no MAX_AGE extra is given.
        saveFile(twoTracks(System.currentTimeMillis() - DAY - 60000));
        start(intent("LOAD", "test_playlist.json"));
        assertEquals("PLAYLIST_NOT_LOADED", awaitBroadcast(1));
        assertEquals("STALE", broadcastStatus(0));
        assertEquals(PlaylistStatus.STALE, status());

        // A maximum age of 0 turns the age check off, so the same file now loads.
        start(intent("LOAD", "test_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("PLAYLIST_LOADED", awaitBroadcast(2));
    }

    @Test
    public void aMissingOrUnreadableFileIsNotLoaded() throws Exception {
        // A file that does not exist sets the status NOT_FOUND.
        start(intent("LOAD", "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED", awaitBroadcast(1));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Truncated JSON: the file exists but cannot be parsed, which is reported as
            // ERROR_LOADING.
            out.write("{\"tracks\": [".getBytes());
        }
        start(intent("LOAD", "broken.json"));
        assertEquals("PLAYLIST_NOT_LOADED", awaitBroadcast(2));
        assertEquals("ERROR_LOADING", broadcastStatus(1));
    }

    @Test
    public void loadWithoutAFileNameIsAnError() throws Exception {
        // An empty file name yields ERROR rather than PLAYLIST_NOT_LOADED.
        start(intent("LOAD", ""));
        assertEquals("ERROR", awaitBroadcast(1));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheArraysThenSavesIt() throws Exception {
        // A template with a name and a description but no tracks; EXPAND fills it from the four
        // Audio545273 arrays.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander("owner", "Audio545273/playlist_0");
        template.description = "Songs";
        callStatic("setCurrentPlaylist", template.build());
        start(intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio545273_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio545273_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio545273_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio545273_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // Because of SAVE_AFTER_EXPANDING, the expansion broadcast is followed by a save
        // broadcast.
        assertEquals("PLAYLIST_SAVED", awaitBroadcast(2));
        assertEquals("PLAYLIST_EXPANDED", services.names().get(0));
        assertEquals(PlaylistStatus.SAVED, status());
        // The expanding flag is cleared once both steps have ended.
        assertFalse((Boolean) callStatic("isExpanding", (ContextWrapper) context));
        Playlist expanded = currentPlaylist();
        assertEquals(2, expanded.size());
        assertEquals("Evening song", expanded.getItem(1).title);
        assertTrue(expanded.getItem(0).isAsset());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "expanded.json");
        // The saved file keeps the track's uri as its asset path.
        assertEquals("Audio545273/morning.wav", loader.read(context).getItem(0).uri);
    }

    @Test
    public void savesTheCurrentPlaylistOrReportsWhyNot() throws Exception {
        // A fixed timestamp, so the test can show that the saved file keeps it.
        callStatic("setCurrentPlaylist", twoTracks(123456789L));
        start(intent("SAVE", "saved.json"));
        assertEquals("PLAYLIST_SAVED", awaitBroadcast(1));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        assertEquals(123456789L, loader.timestamp);

        // Saving with an empty name fails with ERROR and the status ERROR_SAVING.
        start(intent("SAVE", ""));
        assertEquals("ERROR", awaitBroadcast(2));
        assertEquals("ERROR_SAVING", broadcastStatus(1));
        // The busy flag is cleared after the failure as well.
        assertFalse((Boolean) callStatic("isSavingOrExpanding", (ContextWrapper) context));
    }

    @Test
    public void aCancelReachesTheLoadAndTheExpansionItPrecedes() throws Exception {
        saveFile(twoTracks(System.currentTimeMillis()));
        callStatic("setCurrentPlaylist", twoTracks(0));
        // CANCEL comes first, and the LOAD that follows is the one it stops, even though its file
        // is fresh.
        start(intent("CANCEL", null));
        start(intent("LOAD", "test_playlist.json"));
        assertEquals("ERROR", awaitBroadcast(1));
        assertEquals("CANCELLED_LOADING", broadcastStatus(0));

        start(intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio545273_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio545273_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio545273_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio545273_track_types));
        // The cancel also stops the expansion that comes after the load, reported as
        // CANCELLED_EXPANDING.
        assertEquals("ERROR", awaitBroadcast(2));
        assertEquals("CANCELLED_EXPANDING", broadcastStatus(1));
        // The current playlist still has the two tracks set above, so the cancelled expansion
        // changed nothing.
        assertEquals(2, currentPlaylist().size());

        // The cancelled expansion ends there: the next broadcast is the next intent's.
        start(intent("SAVE", ""));
        // The third broadcast is the SAVE's, so the cancelled expansion sent nothing more, and no
        // save in particular.
        awaitBroadcast(3);
        assertEquals("ERROR_SAVING", broadcastStatus(2));
    }
}
