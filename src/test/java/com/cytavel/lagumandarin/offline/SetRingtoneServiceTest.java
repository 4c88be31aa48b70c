/*
 * Drives SetRingtoneService through the Services host. set builds an asset AudioItem, starts the
 * service with the prefixed extras, and pumps the host until both a broadcast and a toast have
 * appeared. The success test walks three sound types in one host, so it clears the recorded
 * broadcasts and the toast shadow before each pass. Without that, the next wait would end at once
 * on the previous pass's results. The failure test checks that a track absent from the assets
 * yields only ERROR and sets no alarm default.
 */
package com.cytavel.lagumandarin.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/** SetRingtoneService started as the screens start it, for each sound type and for a track it can't copy. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.cytavel.lagumandarin.offline.SetRingtoneService.";
    /**
     * No service classes are named, so every started service is delivered.
     */
    private final Services services = new Services(PREFIX, new String[] {"RINGTONE_SET", "ERROR"});

    private void set(String uri, int type) throws InterruptedException {
        AudioItem item = new AudioItem(uri, "Morning song", "", AudioItem.TrackType.ASSET);
        services.start(new Intent(services.context, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "").putExtra(PREFIX + "RINGTONE_TYPE", type));
        // Waiting for the toast as well as the broadcast lets each pass's toast assertion read
        // that pass's toast.
        services.runUntil(() -> !services.broadcasts.isEmpty() && ShadowToast.getLatestToast() != null);
    }

    @Test
    public void makesAnAssetTheDefaultSoundOfEachType() throws Exception {
        // Each row holds the RingtoneManager type, the expected RELATIVE_PATH, the word shown in
        // the toast and the MediaStore flag column that must read 1.
        Object[][] types = {
            {RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "ringtone", MediaStore.Audio.AudioColumns.IS_RINGTONE},
            {RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "notification sound", MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
            {RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "alarm sound", MediaStore.Audio.AudioColumns.IS_ALARM},
        };
        for (Object[] type : types) {
            services.broadcasts.clear();
            ShadowToast.reset();
            set("Audio545273/morning.wav", (Integer) type[0]);

            assertEquals("[RINGTONE_SET]", services.names().toString());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(services.context, (Integer) type[0]);
            try (Cursor row = services.context.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(type[1], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow((String) type[3])));
            }
            try (InputStream copy = services.context.getContentResolver().openInputStream(uri)) {
                // Only the byte counts are compared: the copy must be exactly as long as the
                // asset, so a truncated copy fails, but equal-length content is not checked.
                assertEquals(services.context.getAssets().openFd("Audio545273/morning.wav").getLength(), copy.readAllBytes().length);
            }
            assertEquals("Morning song is now your " + type[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aTrackThatCantBeCopiedIsAnError() throws Exception {
        set("Audio545273/missing.wav", RingtoneManager.TYPE_ALARM);

        assertEquals("[ERROR]", services.names().toString());
        // A fresh host has no alarm default, so null shows the failed copy left none behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(services.context, RingtoneManager.TYPE_ALARM));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to set Morning song"));
    }
}
