package com.cytavel.lagumandarin.offline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Reads the device's configuration and the screens' theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The display's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
