/*
 * Downloads one URI per queued request on the IntentService worker thread into TO_PATH plus
 * ".part", and renames that file to TO_PATH once complete. It reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR by local broadcast. A CANCEL is seen twice. onStartCommand adds
 * its URI to cancelledUris at once, where the running copy loop and any queued request see it.
 * onHandleIntent drops it later, when the CANCEL reaches the head of the queue.
 */
package com.pridarex.justinbieber.song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on the worker thread. CANCEL is
 * taken in onStartCommand, so that it reaches the download that is running.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.pridarex.justinbieber.song.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.pridarex.justinbieber.song.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.pridarex.justinbieber.song.extra.FROM_URI";

    // How often PROGRESS is broadcast at the most.
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /**
     * The main thread adds to this set while the worker reads and removes, so it is a concurrent
     * set.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        // The downloads queued before the cancel have been handled by now, so it is done with.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Example: with the queue A, CANCEL A, A, the first A sees the cancel and reports
            // CANCELLED, this CANCEL clears it, and the second A downloads.
            cancelledUris.remove(fromUri);
            return;
        }

        if (cancelledUris.contains(fromUri)) {
            // A request cancelled before it starts sends only CANCELLED, and no connection is
            // made.
            broadcast("CANCELLED", intent);
            return;
        }

        File toFile = new File(intent.getStringExtra("com.pridarex.justinbieber.song.extra.TO_PATH"));
        File tempFile = new File(toFile.getPath() + ".part");

        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();

            String acceptHeader = intent.getStringExtra("com.pridarex.justinbieber.song.extra.ACCEPT_HEADER");

            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Any answer other than 200, even another 2xx, ends as ERROR with a message such
                // as "HTTP 404 Not Found".
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }

            // Example: "text/html; charset=utf-8" is checked as "text/html".
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();

            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.pridarex.justinbieber.song.extra.UNACCEPTABLE_MIME_TYPES");

            // A missing Content-Type becomes the text "null" through String.valueOf, so it is
            // refused only if the list holds "null".
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable type " + mimeType);
            }

            // Sent only after the status and type checks pass, so a refused download goes straight
            // to ERROR.
            broadcast("DOWNLOADING", intent);

            // The value is -1 when the server gives no length, and receivers get it as is in
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send PROGRESS; with chunks at t, t+100
            // and t+260 ms, PROGRESS goes out at t and t+260.
            long lastProgressTime = 0;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);

            try {
                byte[] buffer = new byte[8192];
                int count;

                // The cancel set is checked before each read, so a cancel stops the copy within
                // one buffer.
                while (!cancelledUris.contains(fromUri) && (count = in.read(buffer)) > 0) {

                    out.write(buffer, 0, count);

                    progressBytes += count;

                    long now = System.currentTimeMillis();

                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {

                        lastProgressTime = now;

                        // Each PROGRESS copies the request, so it carries the request's extras
                        // besides the two byte counts.
                        Intent progressIntent = new Intent(intent);

                        progressIntent.putExtra("com.pridarex.justinbieber.song.extra.TOTAL_BYTES", totalBytes);
                        progressIntent.putExtra("com.pridarex.justinbieber.song.extra.PROGRESS_BYTES", progressBytes);

                        broadcast("PROGRESS", progressIntent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // A cancelled copy deletes the partial file; the URI stays in cancelledUris until its
            // CANCEL intent is handled.
            if (cancelledUris.contains(fromUri)) {

                tempFile.delete();

                broadcast("CANCELLED", intent);
            }
            else if (tempFile.renameTo(toFile)) {

                broadcast("DOWNLOADED", intent);
            }
            else {
                // A failed rename goes to the catch below, which deletes the partial file and
                // reports ERROR.
                throw new IOException("Unable to write " + toFile.getPath());
            }
        } catch (IOException e) {

            // Runs for every IOException, including ones raised before the partial file exists;
            // deleting a missing file just returns false.
            tempFile.delete();

            Intent errorIntent = new Intent(intent);

            errorIntent.putExtra("com.pridarex.justinbieber.song.extra.ERROR_MESSAGE", e.getMessage());

            broadcast("ERROR", errorIntent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // The request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT)
    // go back with each broadcast.
    private void broadcast(String event, Intent request) {

        Intent intent = new Intent(BROADCAST_PREFIX + event);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
