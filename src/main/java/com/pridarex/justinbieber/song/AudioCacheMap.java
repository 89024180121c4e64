/*
 * Keeps one audio cache's items by URI in an access-ordered LinkedHashMap capped at a size. The
 * item used longest ago is pushed out, and its downloaded file is deleted on a FileDeleteTask. The
 * setters lock the map and create the item on first use; state changes go to statusListener after
 * the lock is let go. write and read store the whole map in a binary file and keep the use order,
 * and all maps share one static directory.
 */
package com.pridarex.justinbieber.song;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, kept under their URIs. It holds at most the given number of
 * items: the one used longest ago is pushed out, and its file deleted.
 */
public class AudioCacheMap {

    /**
     * Called after an evicted item's file delete ends, with its URI, its path and File.delete's
     * result; an item whose flag is false is dropped with no call.
     */
    public interface DeleteListener {
        void onComplete(String fromUri, String fromPath, boolean success);
    }

    /**
     * With a size of 0 every put is pushed out at once, so this map never holds an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Set once at start from the app's storage. Every map keeps its files there.
    private static String directory = "";

    public DeleteListener deleteListener;

    /**
     * Neither listener is locked, and a null one means no calls.
     */
    public CacheStatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {

        this.deleteListener = deleteListener;

        // Access order, so the eldest entry is the one used longest ago.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {

                // Example: with size 2, put A and then B, and hasFile(A) moves A to the newest
                // end; putting C makes 3 > 2, so the eldest, B, is pushed out. containsKey in
                // isCached does not count as a use.
                if (size() <= size) {
                    return false;
                }

                // The entry is dropped even when no file is deleted or the delete later fails.
                deleteFile(eldest.getKey(), eldest.getValue());

                return true;
            }
        };
    }

    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    private void deleteFile(final String uri, CacheItem item) {

        // Only an item whose file is present has something to delete; the listener runs from the
        // task's onPostExecute.
        if (item.flag) {

            final String path = item.filePath;

            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onComplete(boolean result) {

                    if (deleteListener != null) {
                        deleteListener.onComplete(uri, path, result);
                    }
                }
            });

            task.execute(path);
        }
    }

    // Returns the item of this URI, adding one with its file path when there is none.
    private CacheItem item(String uri) {

        CacheItem item = items.get(uri);

        if (item == null) {

            item = new CacheItem();
            item.filePath = getFilePath(uri);

            items.put(uri, item);
        }

        return item;
    }

    private void reportState(String uri, CacheItem.State state) {

        CacheStatusListener listener = statusListener;

        if (listener != null) {
            listener.onComplete(uri, state);
        }
    }

    public synchronized boolean isCached(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean hasFile(String uri) {

        CacheItem item = items.get(uri);

        return (item != null && item.flag);
    }

    public synchronized CacheItem getItem(String uri) {

        CacheItem item = items.get(uri);

        // A stored item is returned as is, so changing it changes the map; a missing URI gets a
        // fresh READY item that is not stored.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String uri) {
        return getItem(uri).state;
    }

    public void setState(String uri, CacheItem.State state) {

        synchronized (this) {
            item(uri).state = state;
        }

        // Runs outside the lock, so the listener does not hold this map; an unknown URI has
        // already been added above.
        reportState(uri, state);
    }

    public synchronized void setFlag(String uri, boolean flag) {
        item(uri).flag = flag;
    }

    public synchronized void setSize(String uri, int size) {
        item(uri).size = size;
    }

    public void setSizeAndState(String uri, int size, CacheItem.State state) {

        // Size and state change under one lock, so no reader sees one without the other.
        synchronized (this) {

            CacheItem item = item(uri);

            item.size = size;
            item.state = state;
        }

        reportState(uri, state);
    }

    /**
     * The path of the item's file; for a URI that has no item yet, the path its download gets.
     */
    public synchronized String getFilePath(String uri) {

        CacheItem item = items.get(uri);

        if (item != null) {
            return item.filePath;
        }

        // Example: "http://host/a/song.mp3" gives "<directory>/1b2c3d4e-song.mp3". The hash keeps
        // files of the same name from different places apart.
        String name = Uri.parse(uri).getLastPathSegment();

        return new File(directory, Integer.toHexString(uri.hashCode()) + "-" + (name != null ? name : "audio")).getPath();
    }

    public String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    public synchronized String getTempPath(String uri) {

        CacheItem item = items.get(uri);

        // An empty tempPath means none was set, and the default beside the file path is returned
        // instead.
        if (item != null && item.tempPath.length() > 0) {
            return item.tempPath;
        }

        return getFilePath(uri) + ".part";
    }

    public synchronized void setTempPath(String uri, String tempPath) {
        item(uri).tempPath = tempPath;
    }

    /**
     * Copies the other map's items into this one; they replace items under the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {

        // The other map is locked first. putAll puts entry by entry, so this map's cap still
        // applies, and both maps then hold the same CacheItem objects.
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    synchronized void write(File file) throws IOException {

        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));

        try {
            // Layout: the count, then for each entry its URI, state name, flag, size, file path
            // and temp path; read must take them in the same order. Entries go out eldest first.
            out.writeInt(items.size());

            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {

                CacheItem item = entry.getValue();

                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.flag);
                out.writeInt(item.size);
                out.writeUTF(item.filePath);
                out.writeUTF(item.tempPath);
            }
        } finally {
            out.close();
        }
    }

    static AudioCacheMap read(File file, int size) throws IOException {

        AudioCacheMap map = new AudioCacheMap(size, null);

        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

        try {
            // Entries come back eldest first, so the use order survives; if the file holds more
            // entries than size, the eldest are pushed out as they are read.
            for (int count = in.readInt(); count > 0; count--) {

                String uri = in.readUTF();

                CacheItem item = new CacheItem();

                item.state = CacheItem.State.valueOf(in.readUTF());
                item.flag = in.readBoolean();
                item.size = in.readInt();
                item.filePath = in.readUTF();
                item.tempPath = in.readUTF();

                map.items.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an audio cache file", e);
        } finally {
            in.close();
        }

        return map;
    }
}
