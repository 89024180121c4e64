/*
 * Carries a lookup's outcome to its listener. TrackLookup sets failed only together with a null
 * trackInfo.
 */
package com.pridarex.justinbieber.song;

/**
 * What a track lookup found: the track's tags, none (trackInfo null), or a failed read.
 */
final class TrackLookupResult {

    final TrackInfo trackInfo;

    final boolean failed;

    TrackLookupResult(TrackInfo trackInfo, boolean failed) {
        this.trackInfo = trackInfo;
        this.failed = failed;
    }
}
