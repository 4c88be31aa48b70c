/*
 * A mutable record for one cached track; callers read and set its fields directly.
 */
package com.cytavel.lagumandarin.offline;

/** One entry of the audio cache: a track's download state and where its file is kept. */
public class CacheItem {

    /** Stored and broadcast by name, so the names are never changed. */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * A new item starts as NONE, not downloaded, with position 0.
     */
    public CacheState state = CacheState.NONE;
    /** Set once the file is complete in the cache directory. */
    public boolean downloaded;
    /** The file's name in the cache directory. */
    public String fileName;
    /** The saved playback position in ms. */
    public int savedPosition;
    public String tempPath;

    public static CacheItem empty() {
        // Creates a new item on each call rather than sharing one, so a change to one result never
        // shows in another.
        return new CacheItem();
    }
}
