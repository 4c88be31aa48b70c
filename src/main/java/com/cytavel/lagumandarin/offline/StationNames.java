/*
 * Looks up a label resource for a context and turns a resource id into text.
 */
package com.cytavel.lagumandarin.offline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** The name a screen's share text gives its station: the screen's own label. */
public final class StationNames {
    private StationNames() {
    }

    /** The string resource of the screen's label, or of the app's when the screen has none. */
    public static int getSourceId(Context context) {
        // Starts from the app's label; only an Activity with its own nonzero label replaces it.
        int label = context.getApplicationInfo().labelRes;
        if (context instanceof Activity) {
            try {
                int activityLabel = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
                if (activityLabel != 0) {
                    label = activityLabel;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // not registered: the app's label
            }
        }
        return label;
    }

    public static String getName(Context context, int sourceId) {
        // An id of 0, meaning no label resource, gives an empty name instead of a failed resource
        // lookup.
        return sourceId != 0 ? context.getString(sourceId) : "";
    }
}
