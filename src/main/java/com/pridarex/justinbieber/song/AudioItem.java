/*
 * Holds one track's title, path, description and type, each empty until set.
 */
package com.pridarex.justinbieber.song;

/**
 * A track of a playlist.
 */
public class AudioItem {

    public String title = "";

    public String path = "";

    public String description = "";

    public String trackType = "";
}
