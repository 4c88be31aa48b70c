/*
 * Marks one key as downloaded in a cache index that may not be loaded. The service takes the map
 * registered under AUDIO_CACHE_FILENAME, else reads it from its file, else starts an empty one. It
 * sets the key downloaded and DOWNLOADED, then rewrites that file through AudioCacheSaver.write. A
 * local broadcast ending in SAVED or ERROR returns every extra of the starting intent. It runs in
 * the foreground with the saver's notification.
 */
package com.cytavel.lagumandarin.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished under another cache index than the current one: marks KEY
 * downloaded in the index AUDIO_CACHE_FILENAME (registered, else read from its file) and writes that
 * file; answers SAVED or ERROR with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.cytavel.lagumandarin.offline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same foreground notification as AudioCacheSaver, shown before the intent is queued.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so its status listener hears both changes and
            // any copy in memory stays current.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // Without a file, a new map of default size is started, so the file written
                    // below holds only this key.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Two separate changes, each notifying the listener; between them a reader can see
            // downloaded true with the old state.
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Rewrites the whole index file, the same file AudioCacheSaver writes for this name.
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // putExtras copies all extras of the starting intent, so receivers get
        // AUDIO_CACHE_FILENAME and KEY back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.cytavel.lagumandarin.offline.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
