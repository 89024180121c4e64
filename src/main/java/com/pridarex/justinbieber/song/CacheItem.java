/*
 * A new item is READY, has size 0 and has empty paths; AudioCacheMap keeps one per URI.
 */
package com.pridarex.justinbieber.song;

/**
 * One entry of the audio cache, kept under its URI.
 */
public class CacheItem {

    public enum State {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public State state = State.READY;

    // True while the downloaded file is present.
    public boolean flag;

    public int size;

    public String filePath = "";

    public String tempPath = "";

    /**
     * Returns a fresh item on each call, so changing it affects no other caller.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
