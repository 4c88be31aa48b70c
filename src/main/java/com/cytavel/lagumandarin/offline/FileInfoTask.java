/*
 * Reads a track's tags with MediaMetadataRetriever on the background thread, and readTags turns
 * the retriever's data into a TrackInfo. The constructor chosen decides how the result is
 * reported: the listener is told, or the Runnable is run.
 */
package com.cytavel.lagumandarin.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track given by its path or its address. */
public class FileInfoTask extends TagInfoTask<String> {

    public FileInfoTask(TrackInfoListener listener) {
        super(listener, null);
    }

    public FileInfoTask(Runnable done) {
        super(null, done);
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // A string containing "://" is opened as an address, using the overload that takes a
            // header map; any other string is opened as a file path.
            if (paths[0].contains("://")) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
