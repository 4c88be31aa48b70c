/*
 * A single callback that receives the tags read; implementations must accept null.
 */
package com.cytavel.lagumandarin.offline;

/** Gets the tags that AssetInfoTask or FileInfoTask read, or null when the file has none. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
