/*
 * Static helpers that read orientation and width from the resources and resolve theme attributes
 * to resource ids and colours. Every colour lookup goes through getThemeColor, and the public
 * methods differ only in the attribute and the fallback they pass.
 */
package com.cytavel.lagumandarin.offline;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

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

    /** The resource that the theme attribute names; 0 when it names none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource; when the theme
        // lacks the attribute, resolveAttribute returns false and this returns 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context styled by the given theme overlay. */
    public static Context getStyledContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of primary text in the context's theme. */
    public static int getForegroundColor(Context context) {
        // The fixed fallback applies when the theme gives no primary text colour.
        return getThemeColor(context, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /** The colour of secondary text in the context's theme, or the fallback. */
    public static int getSecondaryColor(Context context, int fallback) {
        return getThemeColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour that the theme attribute names. */
    public static int resolveColor(Context context, int attr) {
        // With a fallback of 0, an unset attribute reads as a fully transparent colour.
        return getThemeColor(context, attr, 0);
    }

    private static int getThemeColor(Context context, int attr, int fallback) {
        // The attribute array has one element, so its value sits at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the array even if getColor throws; it must not be
            // touched afterwards.
            values.recycle();
        }
    }
}
