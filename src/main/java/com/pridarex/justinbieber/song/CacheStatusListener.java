/*
 * AudioCacheMap passes the item's URI as the first argument, after it has let go of its lock.
 */
package com.pridarex.justinbieber.song;

/**
 * Told of each state change of a cache item.
 */
public interface CacheStatusListener {

    void onComplete(String fileName, CacheItem.State state);
}
