/*
 * Checks how Playlist.PlaylistExpander turns parallel arrays of uris, titles, a third per-track
 * array and types into a Playlist, and how a built Playlist moves between tracks. Entries typed
 * "playlist" are fetched over HTTP from a local HttpServer that each test instance starts in its
 * field initializers. The server has two handlers. One answers a fixed M3U body at once. The other
 * counts down requested and then blocks on release, so a test can cancel while a fetch is still
 * open. stopServer opens release before stopping the server, so no handler thread is left parked.
 */
package com.cytavel.lagumandarin.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/** Expanding a remote playlist, served on 127.0.0.1, and the rules of moving through a playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Started during construction, and JUnit makes a fresh instance for every test method, so each
     * test gets its own server on a port chosen by the system through port 0.
     */
    private final HttpServer server = startServer();
    /**
     * Needs server to be assigned already, so this field must stay below it.
     */
    private final String base = "http://127.0.0.1:" + server.getAddress().getPort();
    /**
     * Counted down by the slow handler once its request has arrived, so the test thread knows the
     * fetch is in flight.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow handler until the test or stopServer opens it.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    private HttpServer startServer() {
        try {
            HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            httpServer.createContext("/list.m3u", exchange -> {
                // Traced through expandingReplacesARemotePlaylistByItsTracks, the body yields two
                // tracks: the relative "songs/one.mp3" resolved against the list's URL and titled
                // "First" from its #EXTINF, and the absolute URI; the blank line between them must
                // add no track, or the size would be 4.
                byte[] body = "#EXTM3U\n#EXTINF:120,First\nsongs/one.mp3\n\nhttp://other.invalid/two.mp3\n".getBytes(StandardCharsets.UTF_8);
                // The length is known in advance, so it is sent as a fixed Content-Length.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            httpServer.createContext("/slow.m3u", exchange -> {
                requested.countDown();
                try {
                    // Blocks until release opens; stopServer also opens it, so a test that never
                    // does still finishes.
                    release.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared, instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
                // A length of 0 makes HttpServer send the body chunked, so the handler can write
                // after the headers without knowing the size.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("late.mp3\n".getBytes(StandardCharsets.UTF_8));
                exchange.close();
            });
            httpServer.start();
            return httpServer;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stopServer() {
        // Opens release before stop so a handler parked in await returns; stop(0) does not wait
        // for open exchanges.
        release.countDown();
        server.stop(0);
    }

    private static Playlist.PlaylistExpander expander() {
        // Owner and name are arbitrary here; ScreenTest passes a screen's class name instead.
        return new Playlist.PlaylistExpander("owner", "name");
    }

    @Test
    public void expandingReplacesARemotePlaylistByItsTracks() {
        Playlist.PlaylistExpander expander = expander();
        // Trace: "a.wav" typed asset stays as item 0, and the remote list typed playlist is
        // replaced by its two entries, giving 3 items. The entry without #EXTINF keeps the row's
        // own title "Radio list" and is typed REMOTE.
        expander.addTracks(new String[] {"a.wav", base + "/list.m3u"}, new String[] {"A", "Radio list"},
                new String[] {"local", "remote"}, new String[] {"asset", "playlist"});
        Playlist playlist = expander.build();

        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals(base + "/songs/one.mp3", playlist.getItem(1).uri);
        assertEquals("First", playlist.getItem(1).title);
        assertEquals("Radio list", playlist.getItem(2).title);
        assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(2).trackType);
        // build stamps the playlist, so a positive time shows this list came from build.
        assertTrue(playlist.timestamp > 0);
    }

    @Test
    public void aFailedFetchBuildsNothing() {
        Playlist.PlaylistExpander expander = expander();
        // No context matches "/missing.m3u", so HttpServer answers 404, and the whole build then
        // yields null rather than a partial list.
        expander.addTracks(new String[] {base + "/missing.m3u"}, new String[] {"x"}, new String[] {"x"}, new String[] {"playlist"});
        assertNull(expander.build());
    }

    @Test
    public void aCancelWhileFetchingBuildsNothing() throws Exception {
        Playlist.PlaylistExpander expander = expander();
        // addTracks blocks on the fetch, so it runs on its own thread while this thread cancels.
        Thread worker = new Thread(() -> expander.addTracks(new String[] {base + "/slow.m3u", "b.wav"},
                new String[] {"x", "b"}, new String[] {"x", "b"}, new String[] {"playlist", "asset"}));
        worker.start();
        // Waits until the server holds the request, so the cancel lands in the middle of the
        // fetch.
        requested.await();
        assertTrue(expander.isRunning());
        expander.cancel();
        // Lets the held response go out, so the worker's fetch returns and addTracks can finish
        // after the cancel.
        release.countDown();
        // Bounded wait, so a worker that never returns cannot hang the suite.
        worker.join(10000);

        assertTrue(expander.isCancelled());
        assertFalse(expander.isRunning());
        assertNull(expander.build());
    }

    @Test
    public void onlyAListWithARemotePlaylistIsExpandable() {
        // The Audio545273 arrays are expected to hold no remote playlist, so that screen's list is
        // not expandable.
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio545273_track_types, R.array.Audio545273_track_files));
    }

    @Test
    public void movingOnFollowsTheRepeatMode() {
        Playlist.PlaylistExpander expander = expander();
        // Type "file" is neither asset nor playlist, so both entries are kept as they are.
        expander.addTracks(new String[] {"a", "b"}, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"file", "file"});
        Playlist playlist = expander.build();
        // Starts on the last of the two tracks.
        playlist.setCurrentIndex(1);

        // With the repeat mode as built, a manual move past the last track is refused.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes a track end stay on index 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps a track end from index 1, the last, to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        // With ALL_TRACKS still set, previous from index 0 wraps back to 1.
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
    }
}
