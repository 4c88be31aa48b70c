/*
 * Shows no ads: loadContentAd only clears the container.
 */
package com.cytavel.lagumandarin.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: the ad container stays empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Would load a banner into the container; leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /** Would refresh the ad when a screen comes back; there is none. */
    public static void resume() {
    }
}
