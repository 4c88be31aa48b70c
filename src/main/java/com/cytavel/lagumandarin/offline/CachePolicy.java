/*
 * Static checks made before a track is stored or downloaded. The storage check reads only the
 * external storage state. The network check needs the context that setContext stores, and it
 * answers false until that context has been set.
 */
package com.cytavel.lagumandarin.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the audio cache may be used and filled now, read from the device's state. The audio
 * cache service gives it the application's context when it starts.
 */
public final class CachePolicy {
    /**
     * Static and shared by every caller; the last call to setContext replaces the earlier context.
     */
    private static Context context;

    private CachePolicy() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /** The cached files live on external storage: they can be kept and used only while it is mounted. */
    public static boolean isCachingAllowed() {
        // Only MEDIA_MOUNTED passes, so read-only, removed or shared storage all count as not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A download may start while the device has a connected network. */
    public static boolean canDownload() {
        // No download is allowed until setContext has been called.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a missing active network both count as no network.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
