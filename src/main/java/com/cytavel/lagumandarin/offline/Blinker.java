/*
 * All ticks go through one Handler on the main looper. Each tick posts the next one only after the
 * task returns, so a task that throws ends the chain.
 */
package com.cytavel.lagumandarin.offline;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread, from start until stop; starting again restarts it. */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Posted after the task, so the interval runs from the end of one tick to the
                // start of the next.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing the pending tick first keeps a second start from leaving two chains, each
        // posting its own next tick.
        handler.removeCallbacks(tick);
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
