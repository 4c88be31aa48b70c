/*
 * Builds an AppHost that delivers every service and has its binds wired, then sets up through
 * Robolectric each activity that answers a MAIN/LAUNCHER intent in the app's package. For each
 * screen it runs the host until the recycler has an adapter with items and at least one laid-out
 * child, then prints show's report. show reads views only by id through text, which returns an
 * empty string for a missing, GONE or non-text view. A layout lacking some of these ids therefore
 * still prints.
 */
package com.cytavel.lagumandarin.offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on its host, Robolectric: launches each launcher activity of the app's manifest,
 * with the app's resources and assets, lets its playlist load, and prints what the screen shows: its
 * title, its rows and, on a player screen, the player's text and controls.
 * Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // Binds are wired before any activity is set up, because setup runs the lifecycle in which
        // the screens bind.
        host.bindServices();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.context.getPackageName());
        for (ResolveInfo screen : host.context.getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type).setup().get();
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            // The child count is awaited too, since show reads laid-out rows. runUntil's result is
            // ignored, so a screen that never fills still prints whatever it has.
            host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0 && rows.getChildCount() > 0);
            System.out.println(show(activity, rows));
        }
    }

    private static String show(Activity activity, RecyclerView rows) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
        // Only attached children are listed, so a long playlist shows just the rows laid out on
        // screen.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            out.append("  ").append(i + 1).append(". ").append(text(row, R.id.row_title)).append(" - ").append(text(row, R.id.row_description));
            String state = text(row, R.id.row_state);
            // An empty state adds nothing, giving "  1. Title - Desc"; otherwise the state is
            // bracketed, as in "  1. Title - Desc [x]".
            out.append(state.isEmpty() ? "" : " [" + state + "]").append('\n');
        }
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        if (seekBar == null) {
            // a screen that only lists its playlist
            return out.toString();
        }
        out.append("  now playing: ").append(text(activity.getWindow().getDecorView(), R.id.track_title)).append('\n');
        out.append("  time: ").append(text(activity.getWindow().getDecorView(), R.id.time_current)).append(" of ")
                .append(text(activity.getWindow().getDecorView(), R.id.time_total))
                .append(", seek bar ").append(seekBar.isEnabled() ? "enabled" : "disabled").append('\n');
        out.append("  controls:");
        // Once a seek bar exists, every one of these ids must be found, because getVisibility is
        // called without a null check.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat}) {
            View control = activity.findViewById(id);
            if (control.getVisibility() == View.VISIBLE) {
                // Hidden controls are skipped, and the resource entry name, such as "play", labels
                // each visible one.
                out.append(' ').append(activity.getResources().getResourceEntryName(id)).append(control.isEnabled() ? "" : " (disabled)");
            }
        }
        return out.append('\n').toString();
    }

    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        // Only GONE views are blanked; INVISIBLE ones are still read.
        return view instanceof TextView && view.getVisibility() != View.GONE ? ((TextView) view).getText().toString() : "";
    }
}
