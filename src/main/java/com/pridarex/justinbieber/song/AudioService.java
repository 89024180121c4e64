/*
 * Keeps one static playlist, replaced by the loaded or expanded playlist passed in.
 */
package com.pridarex.justinbieber.song;

/**
 * The player's side of the playlists: it keeps the playlist that the player plays, as the
 * playlist managers hand it on.
 */
public final class AudioService {

    /**
     * Volatile, as it may be set on one thread and read on another.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {

        // A cancelled read gives no playlist; the one kept stays.
        if (loaded != null) {
            playlist = loaded;
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
