/*
 * Loads a saved cache index in the background. The FILENAME extra names an app-private file, read
 * converts it into a fresh AudioCacheMap, and on success the map is registered with
 * AudioCacheService under the same name. A local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR then reports the outcome, carrying back FILENAME and the
 * MERGE_AND_DELETE flag.
 */
package com.cytavel.lagumandarin.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index FILENAME into a new map, registers it under that name with the audio
 * cache service and answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Prefix of every extra key; for example, the file name travels under this prefix plus
     * "FILENAME".
     */
    private static final String EXTRA = "com.cytavel.lagumandarin.offline.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Also used by AudioCacheUpdater. The map gets the default capacity and no delete listener,
     * and its eviction runs while reading: with capacity N and a file of N+1 entries, putting the
     * last entry evicts the first read, and its file is deleted if it was downloaded.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // The stream is closed even when map.read throws.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        try {
            // Registered only when the whole file was read; any exception skips registration.
            AudioCacheService.registerCache(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            // Caught before IOException, of which it is a subclass, so a missing file is reported
            // apart from other errors.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the prefix plus the result, for example ending in ".LOADED".
        // MERGE_AND_DELETE is false when the starting intent lacked it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.cytavel.lagumandarin.offline.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }
}
