/*
 * Checks when ColumnGridLayoutManager changes its span count. In landscape it replaces the
 * constructor's 3 with 5 for a 2000 px wide view, while portrait keeps 3. The change waits for the
 * view's first layout and is made again after a detach and reattach.
 */
package com.cytavel.lagumandarin.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A RecyclerView 2000 px wide in a shown activity; the manager is attached before or after its first layout. */
    private static ColumnGridLayoutManager attach(boolean afterLayout) {
        // setup() creates, starts and resumes the activity, so the content view set below is
        // attached to a shown window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(2000, 300));
        activity.setContentView(root);
        if (afterLayout) {
            // Idling the main looper runs the pending layout pass, so the view already has its
            // 2000 px width when the manager is set.
            shadowOf(Looper.getMainLooper()).idle();
        }
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        return manager;
    }

    @Test
    @Config(qualifiers = "w1200dp-h600dp-land-mdpi")
    public void landscapePicksTheCountClosestToTheScreensColumnWidthAgainOnEachAttach() {
        ColumnGridLayoutManager manager = attach(true);
        assertEquals(5, manager.getSpanCount());
        RecyclerView view = manager.recyclerViewRef.get();
        FrameLayout root = (FrameLayout) view.getParent();
        // Removing and re-adding the view detaches it from the window and attaches it again; the
        // idle then lays it out once more.
        root.removeView(view);
        root.addView(view, new FrameLayout.LayoutParams(2000, 300));
        shadowOf(Looper.getMainLooper()).idle();
        // Still 5, neither 3 nor a further change: the count is picked afresh from the same width
        // on each attach.
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w600dp-h1200dp-port-mdpi")
    public void portraitKeepsTheCount() {
        assertEquals(3, attach(true).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h600dp-land-mdpi")
    public void aViewNotLaidOutKeepsTheCountUntilLayoutFinishes() {
        ColumnGridLayoutManager manager = attach(false);
        assertEquals(3, manager.getSpanCount());
        // Only once the queued layout has run does the count become 5.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }
}
