/*
 * Changes the grid's column count in landscape so each column in the attached RecyclerView comes
 * close to the width it would have if the whole screen were split by the requested count.
 * setSpanCount records the requested count in spanCount, while only the computed count is passed
 * to the base grid. If the view has no width yet when attached, a one-shot global layout listener
 * repeats the computation after layout.
 */
package com.cytavel.lagumandarin.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * A weak reference, cleared on detach, so the manager does not keep the view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * In portrait, or with no attached view, the requested count is returned unchanged.
     */
    protected final int computeSpanCount(int spanCount) {
        int newSpanCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return newSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return newSpanCount;
        }
        Context context = recyclerView.getContext();
        final boolean isLandscape = ThemeUtils.isLandscape(context);
        final int recyclerViewWWidth = recyclerView.getWidth();
        if (isLandscape) {
            // For example, with a 1920-pixel screen and 3 requested, the target is 640. In a
            // 1600-pixel view, 3 columns give 533 (off by 107) and 4 give 400 (off by 240). The
            // gap grew, so the loop stops and 3 is kept.
            final int desiredColumnWidth = ThemeUtils.getScreenWidth(context) / spanCount;
            int spanCountOffset = 0;
            // Tries at most nine counts, from the requested count up to eight more.
            final int maxSpanCountOffset = 9;
            newSpanCount = spanCount;
            int minDiff = Integer.MAX_VALUE;
            int prevDiff = minDiff;
            int diff;

            while (spanCountOffset < maxSpanCountOffset) {
                diff = spanCount + spanCountOffset;
                int columnWidth = recyclerViewWWidth / diff;
                int diffFromDesired = columnWidth - desiredColumnWidth;
                if (diffFromDesired < 0) {
                    diffFromDesired  = -diffFromDesired;
                }
                if (diffFromDesired < minDiff) {
                    newSpanCount = diff;
                    minDiff = diffFromDesired;
                } else if (diffFromDesired > prevDiff) {
                    break;
                }
                prevDiff = diffFromDesired;
                spanCountOffset++;
            }
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The computed count goes to the grid alone; spanCount keeps the count that was asked for.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first, so it recomputes only once; SDK versions before 16 have only
            // the older removal method.
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
