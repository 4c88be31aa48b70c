package com.cytavel.lagumandarin.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track given by its path or its address. */
public class FileInfoTask extends InfoLoadTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        super(null);
        this.listener = listener;
    }

    public FileInfoTask(Runnable done) {
        super(done);
        this.listener = null;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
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

    @Override
    void deliver(TrackInfo info) {
        if (listener != null) {
            listener.onTrackInfo(info);
        }
    }
}
