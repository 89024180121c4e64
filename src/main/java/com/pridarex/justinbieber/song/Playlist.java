/*
 * Holds a playlist's fields and tracks, with two helpers that produce one. PlaylistStore saves a
 * playlist to a binary file in the app's files dir and reads it back, and PlaylistExpander builds
 * one from parallel arrays. Both helpers keep volatile started, running and cancel flags, so
 * another thread can watch their progress and stop them between tracks.
 */
package com.pridarex.justinbieber.song;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A playlist and its tracks.
 */
public class Playlist {

    public String id = "";
    public String title = "";
    public String description = "";
    public String artwork = "";
    public String artist = "";
    public String genre = "";

    public final ArrayList<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads and writes a playlist file in the app's files dir: a header (a mark and the time of
     * the save), then the playlist's fields and its tracks. A read is done in two steps, so the
     * header's time can be checked before the tracks are read.
     */
    public static class PlaylistStore {

        public enum CancelMode {
            NONE,
            ABORT
        }

        /**
         * Written first and checked first on read; a file that starts with any other int is
         * refused.
         */
        private static final int FILE_MARK = 0x504c5354;

        /**
         * Another thread sets this to ABORT; readPlaylist checks it before each track, and write
         * ignores it.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;

        // The time of the save, in ms.
        public long timestamp;

        /**
         * write takes its fields from the playlist given to the constructor, and reading does not
         * use it.
         */
        private final Playlist playlist;

        /**
         * Opened by readHeader and left open only when a header was read; readPlaylist reads on
         * from it and closes it, so the two must be called in that order.
         */
        private DataInputStream in;

        private volatile boolean started;
        private volatile boolean running;
        /**
         * Set only by readHeader, and true when the file is empty.
         */
        private boolean failed;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the file and reads its header. An empty file fails; any other file without the
         * header is damaged and throws.
         */
        public void readHeader(Context context, String filename) throws IOException {

            started = true;

            in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

            // The length is checked after opening, and openFileInput throws FileNotFoundException
            // for a missing file. For example, a 0-byte file sets failed, is closed, and throws
            // nothing.
            failed = (context.getFileStreamPath(filename).length() == 0);

            boolean hasHeader = false;

            try {
                if (!failed) {

                    // A file too short for the header throws EOFException here, and in both cases
                    // the finally closes the stream.
                    if (in.readInt() != FILE_MARK) {
                        throw new IOException("Not a playlist file: " + filename);
                    }

                    timestamp = in.readLong();

                    hasHeader = true;
                }
            } finally {
                if (!hasHeader) {
                    close();
                }
            }
        }

        /**
         * Reads the rest of the file opened by readHeader. A cancel stops it between tracks, and
         * no playlist is given.
         */
        public Playlist readPlaylist(Context context) throws IOException {

            running = true;

            try {
                Playlist playlist = new Playlist();

                playlist.id = in.readUTF();
                playlist.title = in.readUTF();
                playlist.description = in.readUTF();
                playlist.artwork = in.readUTF();
                playlist.artist = in.readUTF();
                playlist.genre = in.readUTF();

                // Fields and tracks are read in the order write puts them, and a truncated file
                // throws EOFException.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {

                    AudioItem track = new AudioItem();

                    track.title = in.readUTF();
                    track.path = in.readUTF();
                    track.description = in.readUTF();
                    track.trackType = in.readUTF();

                    playlist.tracks.add(track);
                }

                // Checked again, so a cancel that ends the loop, or comes after the last track,
                // gives null.
                return isCancelled() ? null : playlist;
            } finally {
                // Closes the stream and clears the flags whatever the outcome.
                close();
            }
        }

        public void write(Context context, String filename) throws IOException {

            started = true;
            running = true;

            // Taken before the file is opened, so it is set even when the write fails.
            timestamp = System.currentTimeMillis();

            // MODE_PRIVATE replaces any earlier file of this name.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));

            try {
                out.writeInt(FILE_MARK);
                out.writeLong(timestamp);

                String[] fields = {playlist.id, playlist.title, playlist.description, playlist.artwork, playlist.artist, playlist.genre};

                for (String field : fields) {
                    writeText(out, field);
                }

                out.writeInt(playlist.tracks.size());

                for (AudioItem track : playlist.tracks) {
                    writeText(out, track.title);
                    writeText(out, track.path);
                    writeText(out, track.description);
                    writeText(out, track.trackType);
                }
            } finally {
                out.close();

                started = false;
                running = false;
            }
        }

        private static void writeText(DataOutputStream out, String text) throws IOException {
            // writeUTF cannot take null, so a null field is saved as empty text and read back as
            // empty.
            out.writeUTF(text != null ? text : "");
        }

        private void close() throws IOException {

            started = false;
            running = false;

            in.close();
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.ABORT;
        }

        public boolean hasFailed() {
            return failed;
        }
    }

    /**
     * Builds a whole playlist from a partial one's id, title and fields and the given tracks.
     */
    public static class PlaylistExpander {

        /**
         * Null until set; build copies them as they are, and PlaylistStore saves a null as empty
         * text.
         */
        public String description;
        public String artwork;
        public String artist;
        public String genre;

        private final String id;
        private final String title;

        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index.
         * A cancel stops it between tracks.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {

            started = true;
            running = true;

            // titles, descriptions and trackTypes are read at every index of files, so each must
            // be at least as long; 3 files with 2 titles throw ArrayIndexOutOfBoundsException at
            // index 2.
            for (int i = 0; i < files.length && !cancelled; i++) {

                AudioItem track = new AudioItem();

                track.path = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.trackType = trackTypes[i];

                // Tracks add up across calls; a cancel keeps the ones already added, but build
                // then gives null.
                tracks.add(track);
            }

            running = false;

            // Returning this lets build be chained onto the call.
            return this;
        }

        /**
         * Gives the playlist, or null after a cancel.
         */
        public Playlist build() {

            // started is cleared even when a cancel makes the result null.
            started = false;

            if (cancelled) {
                return null;
            }

            Playlist playlist = new Playlist();

            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.artist = artist;
            playlist.genre = genre;
            // The playlist gets its own list, filled with the same AudioItem objects.
            playlist.tracks.addAll(tracks);

            return playlist;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }
}
