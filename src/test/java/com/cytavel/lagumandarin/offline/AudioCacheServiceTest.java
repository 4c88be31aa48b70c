/*
 * Robolectric tests that drive AudioCacheService with explicit intents and direct calls, then
 * check its broadcasts, cache states and files. An embedded HttpServer on a free local port serves
 * fixed-size bodies, and it stops /slow requests halfway until a latch is released. The Services
 * helper collects the named broadcasts, and await and runUntil block until a broadcast or a
 * condition appears.
 */
package com.cytavel.lagumandarin.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.cytavel.lagumandarin.offline.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/** AudioCacheService with its four workers, run as Android runs them; downloads come from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes joined with names such as DOWNLOAD and FROM_URI to form the service's intent
     * actions and extras.
     */
    private static final String ACTION = "com.cytavel.lagumandarin.offline.AudioCache.action.";
    private static final String EXTRA = "com.cytavel.lagumandarin.offline.extra.";
    /**
     * Every served body is exactly this many bytes, so a finished download must have this length.
     */
    private static final int SIZE = 200000;

    private final Services services = new Services("com.cytavel.lagumandarin.offline.AudioCache.broadcast.",
            new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"},
            FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class);
    private final AudioCacheService service = services.get(AudioCacheService.class);
    /**
     * Counted down once; until then a /slow response stalls after its first half.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Field order matters: the server starts before base reads its port.
     */
    private final HttpServer server = serve();
    private final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

    private HttpServer serve() {
        try {
            // Port 0 lets the system choose a free port.
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // The extension decides the response: .html and .mp3 are served with their content
                // types, and anything else gets a 404 with no body.
                if (path.endsWith(".html")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                } else if (path.endsWith(".mp3")) {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // The declared length is SIZE, so the client sees a 200000-byte body, written as
                // two 100000-byte halves.
                exchange.sendResponseHeaders(200, SIZE);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[SIZE / 2]);
                    out.flush();
                    // Only paths starting with /slow wait here, which is what lets a test cancel
                    // in the middle of a download.
                    if (path.startsWith("/slow")) {
                        release.await();
                    }
                    out.write(new byte[SIZE / 2]);
                } catch (Exception e) {
                    // the client went away
                }
            });
            http.start();
            return http;
        } catch (Exception e) {
            // Wraps the checked failure so that serve can run from a field initializer.
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stop() {
        // Releasing first lets a handler blocked on /slow return before the server stops without
        // delay.
        release.countDown();
        server.stop(0);
    }

    private Intent download(String uri) {
        return new Intent(ACTION + "DOWNLOAD", null, services.context, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    private void downloaded(String uri) throws InterruptedException {
        services.start(download(uri));
        services.await("DOWNLOADED");
    }

    @Test
    public void downloadsATrackIntoTheCacheAndPlaysItWhenAsked() throws Exception {
        String uri = base + "morning.mp3";
        // The autoplay intent targets AudioService's PLAY action and is passed along with the
        // download request.
        PendingIntent play = PendingIntent.getService(services.context, 1,
                new Intent("com.cytavel.lagumandarin.offline.audio.action.PLAY", null, services.context, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        services.start(download(uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        Intent done = services.await("DOWNLOADED");
        assertTrue(services.names().indexOf("DOWNLOADING") < services.names().indexOf("DOWNLOADED"));
        String path = done.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getItemFilePath(uri), path);
        assertEquals(SIZE, new File(path).length());
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent was sent, seen as the first start outside the cache services.
        assertEquals("com.cytavel.lagumandarin.offline.audio.action.PLAY", services.otherStarts.get(0).getAction());

        // A second request for a cached uri answers ALREADY_IN_CACHE with the same path, and the
        // foreground is still stopped afterwards.
        services.start(download(uri));
        assertEquals(path, services.await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        String uri = base + "slow.mp3";
        services.start(download(uri));
        services.await("DOWNLOADING");
        // Cancelled while the server holds the body at its halfway point.
        service.cancelDownload(uri);
        // The rest of the body is let through only once a FileDownloader exists, so the cancel
        // reaches a running download.
        services.runUntil(() -> services.get(FileDownloader.class) != null);
        release.countDown();
        services.runUntil(() -> service.getItem(uri).state == CacheState.CANCELLED);

        assertEquals(CacheState.CANCELLED, service.getItem(uri).state);
        // Neither the finished file nor its .part companion may remain.
        assertFalse(new File(service.getItemFilePath(uri)).exists());
        assertFalse(new File(service.getItemFilePath(uri) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedFetchIsAnErrorWithItsMessage() throws Exception {
        services.start(download(base + "missing.ogg"));
        // A 404 fails with the status in the message and leaves the entry in ERROR.
        assertTrue(services.await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheState.ERROR, service.getItem(base + "missing.ogg").state);
        // Cleared so the next await cannot match this ERROR.
        services.broadcasts.clear();

        services.start(download(base + "index.html"));
        // A text/html response is refused by its content type and never cached.
        assertTrue(services.await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(service.isItemCached(base + "index.html"));
        services.broadcasts.clear();

        // With the server gone the connection itself fails, which also ends in ERROR.
        server.stop(0);
        services.start(download(base + "gone.mp3"));
        services.await("ERROR");
        assertEquals(CacheState.ERROR, service.getItem(base + "gone.mp3").state);
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        String uri = base + "evening.mp3";
        downloaded(uri);
        String path = service.getItemFilePath(uri);

        services.start(new Intent(ACTION + "DELETE", null, services.context, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(path, services.await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(uri));
        // Deleting returns the entry to READY instead of removing it.
        assertEquals(CacheState.READY, service.getItem(uri).state);

        // deleteCached reports false for an uncached entry and true once setItemDownloaded has
        // marked it, after which the entry is uncached again.
        assertFalse(service.deleteCached(uri));
        service.setItemDownloaded(uri, true);
        assertTrue(service.deleteCached(uri));
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void aNewServiceReadsWhatWasDownloadedFromTheSavedIndex() throws Exception {
        // Nothing has been saved under this name yet; the ERROR that follows is awaited before the
        // download starts.
        service.setCurrentFile("audio_cache.dat");
        services.await("ERROR");
        String uri = base + "night.mp3";
        downloaded(uri);
        // SAVED shows the index was written before the service is destroyed.
        services.await("SAVED");
        services.destroy(AudioCacheService.class);
        AudioCacheService.registerCache("audio_cache.dat", null);

        AudioCacheService next = services.get(AudioCacheService.class);
        assertFalse(next.isItemCached(uri));
        // An entry set before the load must survive the merge with what the file holds.
        next.setItemState("gathered", CacheState.QUEUED);
        next.setCurrentFile("audio_cache.dat");
        services.await("LOADED");
        assertTrue(next.isItemCached(uri));
        assertEquals(CacheState.QUEUED, next.getItem("gathered").state);
        assertEquals(CacheState.DOWNLOADED, next.getItem(uri).state);
    }

    @Test
    public void mergesAndDeletesAScreensOlderIndex() throws Exception {
        // The index to merge is written directly with AudioCacheSaver under the screen's own file
        // name.
        AudioCacheMap older = new AudioCacheMap(10, null);
        older.setState("old-track", CacheState.DOWNLOADED);
        AudioCacheSaver.write(services.context, "Audio545273_cache.dat", older);
        service.setCurrentFile("audio_cache.dat");

        service.mergeAndDelete("Audio545273_cache.dat");
        services.await("LOADED");
        assertTrue(service.isItemAvailable("old-track"));
        // The merged file is deleted in the background, so the test waits for it.
        services.runUntil(() -> !services.context.getFileStreamPath("Audio545273_cache.dat").exists());
        assertFalse(services.context.getFileStreamPath("Audio545273_cache.dat").exists());

        services.broadcasts.clear();
        // With the file gone, a second merge starts no service at all.
        service.mergeAndDelete("Audio545273_cache.dat");
        assertNull(shadowOf(services.context).peekNextStartedService());
    }

    @Test
    public void aDownloadThatEndsUnderAnotherIndexIsRecordedThere() throws Exception {
        service.setCurrentFile("first.dat");
        String uri = base + "noon.mp3";
        // The index is switched while the download runs, so the result belongs to first.dat.
        service.download(uri, false, false, null);
        service.setCurrentFile("second.dat");
        services.await("DOWNLOADED");

        // The current map, for second.dat, does not get the finished track; first.dat on disk
        // records it, which the loop polls for.
        assertFalse(service.isItemAvailable(uri));
        assertTrue(services.runUntil(() -> {
            try {
                return AudioCacheLoader.read(services.context, "first.dat").isCached(uri);
            } catch (java.io.IOException e) {
                return false;
            }
        }));

        // One that fails under another index, which this map does not hold, ends too.
        String missing = base + "missing.ogg";
        service.download(missing, false, false, null);
        service.setCurrentFile("third.dat");
        // The foreground ending and the uri no longer pending show that the failed download was
        // closed out.
        assertTrue(services.runUntil(() -> shadowOf(service).isForegroundStopped()));
        assertFalse(service.isPendingDownload(missing));
    }

    @Test
    public void evictingTheLeastRecentlyUsedEntryDeletesItsFile() throws Exception {
        String uri = base + "dawn.mp3";
        downloaded(uri);
        // Adds as many fresh keys as the default cache size, which pushes out the downloaded entry
        // as the least recently used.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemState("key" + i, CacheState.NONE);
        }
        // Eviction deletes the file and announces it with DELETED and the file's path.
        assertEquals(service.getItemFilePath(uri), services.await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isItemAvailable(uri));
        assertFalse(new File(service.getItemFilePath(uri)).exists());
    }
}
