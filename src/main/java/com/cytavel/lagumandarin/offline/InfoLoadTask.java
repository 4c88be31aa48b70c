/*
 * The result is stored before deliver and the Runnable run, so both can read it through getResult.
 * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, which is why a
 * cancelled task neither tells the listener nor runs the Runnable.
 */
package com.cytavel.lagumandarin.offline;

import android.os.AsyncTask;

/**
 * Gets a track's information off the main thread for the track-info dialog. When it is done it
 * tells its listener, or runs its Runnable, which can read getResult; a cancelled task does neither.
 */
public abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {
    private final Runnable done;
    private R result;

    protected InfoLoadTask(Runnable done) {
        this.done = done;
    }

    /** The server data of a remote task that finished; null before, after a failure, or for a local task. */
    public DownloadResult getResult() {
        // instanceof is false for null, so a failed task also gives null here.
        return result instanceof DownloadResult ? (DownloadResult) result : null;
    }

    @Override
    protected void onPostExecute(R result) {
        this.result = result;
        deliver(result);
        if (done != null) {
            done.run();
        }
    }

    /** Tells the listener, if the task has one. */
    abstract void deliver(R result);
}
