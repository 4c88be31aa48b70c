/*
 * Base for the background tasks that read a track's embedded tags. A subclass supplies the input
 * type P and fills a TrackInfo with readTags, and deliver hands the result to the listener given
 * at construction.
 */
package com.cytavel.lagumandarin.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a track's own tags and hands them to a TrackInfoListener, or runs a Runnable when done. */
abstract class TagInfoTask<P> extends InfoLoadTask<P, TrackInfo> {
    private final TrackInfoListener listener;

    TagInfoTask(TrackInfoListener listener, Runnable done) {
        super(done);
        this.listener = listener;
    }

    @Override
    void deliver(TrackInfo info) {
        // A null listener is allowed; the result is then dropped.
        if (listener != null) {
            listener.onTrackInfo(info);
        }
    }

    /** Reads the tags the retriever's source carries; null when it has none of artist, album, year and genre. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) throws IOException {
        try {
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // A source with no tags, or with only tags outside these four, yields null rather than
            // an empty TrackInfo.
            return info.artist == null && info.album == null && info.year == null && info.genre == null ? null : info;
        } finally {
            // Runs even when extraction throws, so the retriever is always released and the caller
            // must not use it again.
            retriever.release();
        }
    }
}
