/*
 * Declares the single callback through which cache entries report their new state.
 */
package com.cytavel.lagumandarin.offline;

/** Told of every change to an entry of an AudioCacheMap, with the entry's state after it. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
