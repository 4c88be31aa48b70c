/*
 * Runs RemoteInfoTask, AssetInfoTask and FileInfoTask against local inputs and records every
 * callback, in order, in calls. A local HTTP server plays a stream server: given a stream address,
 * RemoteInfoTask reads the status page /7.html from the same host and port, and the parsed result
 * is checked field by field. The tag tasks read through Robolectric's metadata retriever shadow,
 * whose tags are registered per data source. Callbacks are posted to the main looper, so
 * awaitCalls idles it until the expected number of calls arrive.
 */
package com.cytavel.lagumandarin.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The track-info tasks as the screens start them; the stream server's status page is served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {
    /**
     * Results and track infos are stored as objects, and errors as the string "address code".
     */
    private final List<Object> calls = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test, so every test gets its own server on a free port
     * (port 0), and stop() ends it.
     */
    private final HttpServer server = serve();
    private final String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";

    private static HttpServer serve() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/7.html", exchange -> {
                // Only a User-Agent starting with "Mozilla" gets the status line. Any other agent,
                // or none (String.valueOf turns a missing header into "null"), gets a page without
                // it, so the task succeeds only when it sends such an agent.
                boolean browser = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).startsWith("Mozilla");
                byte[] body = (browser ? "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Singer - A song, live</body></html>"
                        : "<html><body>Use a browser</body></html>").getBytes(StandardCharsets.UTF_8);
                // The length is fixed to the body's size, so the client reads the whole page and
                // sees where it ends.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            http.start();
            return http;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private final RemoteInfoTask.DownloadListener remoteListener = new RemoteInfoTask.DownloadListener() {
        @Override
        public void onResult(DownloadResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String address, int code) {
            calls.add(address + " " + code);
        }
    };

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
     * posted callbacks run. It then requires exactly count calls, so a surplus call also fails.
     */
    private void awaitCalls(int count) throws InterruptedException {
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, calls.size());
    }

    @Test
    public void readsALiveStreamsStatusPage() throws Exception {
        new RemoteInfoTask(remoteListener).execute(stream);
        awaitCalls(1);

        DownloadResult result = (DownloadResult) calls.get(0);
        // Fields are read in order from the comma-separated line: 12 current, 1 status, 30 peak,
        // 100 max, 9 unique and 128 bitrate. Everything after the sixth comma is the title, its
        // own comma included.
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Singer - A song, live", result.getStreamTitle());
    }

    @Test
    public void theRunnableFormReadsTheResultWhenDone() throws Exception {
        final RemoteInfoTask[] task = new RemoteInfoTask[1];
        // The one-element array lets the lambda reach the task it is passed to, which does not
        // exist yet when the lambda is made.
        task[0] = new RemoteInfoTask(() -> calls.add(task[0].getResult()));
        task[0].execute(stream);
        awaitCalls(1);
        assertEquals(128, ((DownloadResult) calls.get(0)).bitrate);
    }

    @Test
    public void aFailureGivesTheAddressAndWhyThenAnEmptyResult() throws Exception {
        // Replaces the page with one that has no status line, to make the parse fail.
        server.removeContext("/7.html");
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        new RemoteInfoTask(remoteListener).execute(stream);
        awaitCalls(2);
        // A page without a status line reports -3, followed by the shared empty result, which is
        // the very same instance.
        assertEquals(stream + " -3", calls.get(0));
        assertTrue(calls.get(1) == DownloadResult.empty());

        // With the server stopped the connection fails, reported as -1, again followed by the
        // empty result.
        server.stop(0);
        new RemoteInfoTask(remoteListener).execute(stream);
        awaitCalls(4);
        assertEquals(stream + " -1", calls.get(2));
    }

    @Test
    public void aCancelledTaskCallsNothing() throws Exception {
        RemoteInfoTask task = new RemoteInfoTask(remoteListener);
        task.execute(stream);
        // Cancelled straight after execute; the sleep and the idle give any callback time to
        // arrive before the check.
        task.cancel(true);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }

    @Test
    public void readsTheTagsOfAnAssetOrAFileOrNoneWhenThereAreNone() throws Exception {
        // The retriever stands in for the device's: it knows the tags registered for a source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("Audio545273/morning.wav");
        // The key is built from the asset's descriptor, offset and length, so with the
        // offset-based transform it names the same source the retriever is given for this asset.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lagu Mandarin");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Offline Songs");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/genre.mp3", MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        // Each call adds a TrackInfo, or null when the source has no tags.
        TrackInfoListener listener = calls::add;

        new AssetInfoTask(listener).execute(tagged);
        awaitCalls(1);
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Lagu Mandarin", info.artist);
        assertEquals("Offline Songs", info.album);
        assertEquals("2019", info.year);

        new AssetInfoTask(listener).execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio545273/evening.wav"));
        awaitCalls(2);
        // evening.wav has no registered tags, so the listener gets null rather than an empty
        // TrackInfo.
        assertNull(calls.get(1));

        new FileInfoTask(listener).execute("/sdcard/Music/tagged.mp3");
        awaitCalls(3);
        assertEquals("Someone", ((TrackInfo) calls.get(2)).artist);
        // A tag not registered for a file comes back as null.
        assertNull(((TrackInfo) calls.get(2)).album);

        new FileInfoTask(listener).execute("/sdcard/Music/genre.mp3");
        awaitCalls(4);
        assertEquals("Pop", ((TrackInfo) calls.get(3)).genre);
    }
}
