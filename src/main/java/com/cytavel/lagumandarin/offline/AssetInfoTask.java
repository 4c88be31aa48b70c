/*
 * Reads an asset's tags off the UI thread. The asset's file descriptor, offset and length go to
 * MediaMetadataRetriever, and readTags produces the TrackInfo. Each constructor sets either a
 * TrackInfoListener or a completion Runnable, and passes null for the other.
 */
package com.cytavel.lagumandarin.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a packaged asset, given as its AssetFileDescriptor, which it closes. */
public class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoListener listener) {
        super(listener, null);
    }

    public AssetInfoTask(Runnable done) {
        super(null, done);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // try-with-resources closes the descriptor whether reading succeeds or throws.
        try (AssetFileDescriptor asset = assets[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length limit the retriever to this asset's byte range within the
            // descriptor's file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure yields null and is not rethrown.
            return null;
        }
    }
}
