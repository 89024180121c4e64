/*
 * The constructor maps each null argument to "", so the three final fields are never null.
 */
package com.pridarex.justinbieber.song;

/**
 * The tags of a track; a tag that the track lacks is empty.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = (artist != null) ? artist : "";
        this.album = (album != null) ? album : "";
        this.year = (year != null) ? year : "";
    }
}
