package com.pridarex.justinbieber.song;

/**
 * Marks a component that takes the audio cache's events.
 */
public interface CacheEventListener {
}
