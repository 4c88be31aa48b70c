/*
 * Only the first path is used. A missing file or a refused delete gives false, which reaches the
 * listener as deleted false.
 */
package com.cytavel.lagumandarin.offline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and tells the listener on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleted(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // AsyncTask runs onPostExecute on the main thread, so the listener is called there.
        listener.onDeleted(deleted);
    }
}
