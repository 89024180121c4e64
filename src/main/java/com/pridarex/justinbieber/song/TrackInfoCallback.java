/*
 * Receives the tags a lookup found for one item, or null.
 */
package com.pridarex.justinbieber.song;

interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
