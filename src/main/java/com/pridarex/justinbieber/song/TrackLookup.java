/*
 * Runs one lookup per task. The background step opens the item's path with MediaMetadataRetriever,
 * reads artist, album, year and the embedded picture, and writes any picture to a cache file. The
 * main-thread step then reports the art location, followed by the result. The field albumArtUrl
 * carries the location from the first step to the second. Being an AsyncTask, it can run only
 * once, and if it is cancelled neither listener method is called.
 */
package com.pridarex.justinbieber.song;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads a track's own tags and embedded art off the main thread, and tells the listener on the
 * main thread: first where the art is, then what was found.
 */
final class TrackLookup extends AsyncTask<Void, Void, TrackLookupResult> {

    interface Listener {

        void onResult(TrackLookupResult result);

        /**
         * The count is always ART_SAVED or NO_ART, and the URL is null with NO_ART.
         */
        void onStatus(String albumArtUrl, int artBitmapByteCount);
    }

    // The counts that onStatus gives: the art was saved at the URL, or the track has none.
    static final int ART_SAVED = -1;
    static final int NO_ART = -3;

    private final File artFile;

    private final AudioItem item;

    private final Listener listener;

    private String albumArtUrl;

    TrackLookup(Context context, AudioItem item, Listener listener) {
        // One fixed file name is used, so each lookup overwrites the art of the one before it at
        // the same URL.
        this.artFile = new File(context.getCacheDir(), "album_art");
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected TrackLookupResult doInBackground(Void... params) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(item.path);

            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

            byte[] art = retriever.getEmbeddedPicture();

            if (art != null) {

                FileOutputStream out = new FileOutputStream(artFile);

                try {
                    out.write(art);
                } finally {
                    out.close();
                }

                // The URL is set only after the write has closed, so a failed write leaves it
                // null.
                albumArtUrl = Uri.fromFile(artFile).toString();
            }

            // A track with no tags counts as "nothing found", not as a failure, even when its art
            // was saved. For example, a file holding only a picture gives ART_SAVED and then a
            // null trackInfo.
            if (artist == null && album == null && year == null) {
                return new TrackLookupResult(null, false);
            }

            return new TrackLookupResult(new TrackInfo(artist, album, year), false);
        } catch (RuntimeException | IOException e) {
            // Any runtime failure, such as a path that setDataSource rejects, or a failed art
            // write, gives a failed result with null tags. If the write failed, albumArtUrl is
            // still null and the status is NO_ART.
            return new TrackLookupResult(null, true);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Do nothing.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackLookupResult result) {

        // The status comes first, so a listener can store the art URL before it handles the tags.
        listener.onStatus(albumArtUrl, (albumArtUrl != null) ? ART_SAVED : NO_ART);

        listener.onResult(result);
    }
}
