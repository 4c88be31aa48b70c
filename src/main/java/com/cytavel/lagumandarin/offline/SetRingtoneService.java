/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, folder
 * and sound type from extras and derives the media store flags and shared directory from the type.
 * It then copies the track's bytes into a new media store entry and makes that entry the type's
 * default. On Q and later the media store places the file under RELATIVE_PATH; older releases
 * write the file to the public directory first and register its path.
 */
package com.cytavel.lagumandarin.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (a packaged asset, a
 * file, or the audio cache's copy of a remote track) into the shared folder of that sound type,
 * registered with the media store under that type, and sets it as the type's default. Answers
 * RINGTONE_SET or ERROR, and tells the user.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.cytavel.lagumandarin.offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than TYPE_ALARM or TYPE_NOTIFICATION, including a missing extra, gets the
        // ringtone label and directory.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        int typeName = type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone;
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // An untitled track is named by its uri in the media store and in the messages.
        String title = item.title != null ? item.title : item.uri;
        String fileName = AudioCacheService.getFileNameFromPath(item.uri);
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Exactly one IS_ flag is true for each of the three known types; IS_MUSIC is always
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        try (InputStream in = open(item, folder)) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store keeps the copy in the shared folder of the sound type.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when the media store declines the row; throwing sends the
                // request to the ERROR branch.
                if (uri == null) {
                    throw new IOException("The media store did not take " + fileName);
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                File shared = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder still cannot be made, opening the copy fails with an IOException
                // and the request ends in ERROR.
                shared.mkdirs();
                File copy = new File(shared, fileName);
                try (OutputStream out = new FileOutputStream(copy)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                // The DATA column tells the media store where the already written file lives, and
                // getContentUriForPath picks the audio table for that path's volume.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + copy);
                }
            }
            // Only reached once a media store entry exists and holds the copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish(PREFIX + "RINGTONE_SET", getString(R.string.sound_set, title, getString(typeName)));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            finish(PREFIX + "ERROR", getString(R.string.unable_to_set_sound, title, getString(typeName)));
        }
    }

    /** The track's bytes: a packaged asset, a file, or the audio cache's copy of a remote track. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up under the folder when one is given: folder audio and uri a.mp3
            // open audio/a.mp3.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        if (item.trackType == AudioItem.TrackType.FILE) {
            return new FileInputStream(item.uri);
        }
        // Every track that is neither an asset nor a FILE must have a cached copy.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || !cache.isCached(item.uri)) {
            throw new IOException(item.uri + " is not downloaded");
        }
        return new FileInputStream(cache.getFilePath(item.uri));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which stops the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Broadcasts the result locally, then posts the toast to the main looper, because this runs on
     * the worker thread.
     */
    private void finish(String action, final String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
