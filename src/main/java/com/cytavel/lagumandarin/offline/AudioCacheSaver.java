/*
 * Saves a cache index in the background. The FILENAME extra names the map registered with
 * AudioCacheService, and write streams that map's binary form into the app-private file of the
 * same name. A local broadcast ending in SAVED or ERROR reports back with FILENAME. Each start
 * command puts the service in the foreground with the shared worker notification, and onDestroy
 * removes it once the queue is done. AudioCacheUpdater reuses startForeground and write.
 */
package com.cytavel.lagumandarin.offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app-private file of that name, and
 * answers SAVED or ERROR. Started in the foreground, as it may outlive the audio cache service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The same string as AudioCacheLoader's prefix plus "FILENAME", so one intent extra serves
     * both services.
     */
    private static final String EXTRA_FILENAME = "com.cytavel.lagumandarin.offline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** What a worker started by startForegroundService shows while it runs. */
    static void startForeground(Service service) {
        // The notification id and the "audio_cache" channel are shared with AudioCacheUpdater, so
        // both workers show in one notification slot instead of two.
        service.startForeground(R.id.audio_cache_worker_notification,
                new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel)).build());
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name; the stream is closed even when
        // write throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the intent is queued, so the service is in the foreground
        // even while earlier intents are still being handled.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        try {
            // A name with no registered map is turned into an IOException so that it ends in the
            // ERROR broadcast like any write failure.
            if (map == null) {
                throw new IOException("No cache registered under " + fileName);
            }
            write(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.cytavel.lagumandarin.offline.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself when its queue is empty; this then removes the worker
        // notification.
        stopForeground(true);
        super.onDestroy();
    }
}
