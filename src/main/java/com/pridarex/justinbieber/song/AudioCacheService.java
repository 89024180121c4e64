/*
 * Keeps the download state of one named audio cache in an AudioCacheMap, drives FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater through intents, and reacts to their
 * local broadcasts in four inner receivers. A download starts in startDownload, which marks the
 * item QUEUED, starts the downloader, raises activeDownloadCount and puts the service in the
 * foreground. The broadcast that ends a tracked download lowers the count; at zero the cache is
 * saved if it has unsaved changes and the foreground notification is removed. Switching caches
 * registers and saves the old map, then activates and loads the new one, and a load of a file
 * still being saved waits in queuedCacheName until the saver reports. Maps are kept by cache name
 * in the static sCacheMaps registry, and every outcome is re-sent as an AudioCache local
 * broadcast.
 */
package com.pridarex.justinbieber.song;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventListener {

    /**
     * Prefix of the SharedPreferences keys that mark a cache file as gone; markFileNotFound writes
     * them and mergeAndDeleteCache reads them.
     */
    private static final String KEY_NOT_FOUND_PREFIX = "notfound_";

    /**
     * A downloader broadcast concerns this service when its cache name equals the current one or
     * its URI is in the current map. Downloads still in pendingDownloads are released even when
     * neither holds, so a cache switch does not leave the foreground count raised.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The cache name that startDownload or cancelDownload stamped on the request. It no
            // longer matches currentCacheName once setCurrentCache has switched caches.
            String audioCacheName = intent.getStringExtra("com.pridarex.justinbieber.song.extra.AUDIO_CACHE_FILENAME");

            // Null-safe comparison, so a broadcast without the extra counts as not current.
            boolean isCurrent = (audioCacheName != null && audioCacheName.equals(currentCacheName));

            if ("com.pridarex.justinbieber.song.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FROM_URI");

                // An empty or missing URI is ignored, because every map operation below is keyed
                // by it.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isCached(fromUri))) {

                    String toPath = intent.getStringExtra("com.pridarex.justinbieber.song.extra.TO_PATH");

                    cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);

                    // pendingDownloads is a set, so a URI that startDownload already added is not
                    // counted twice.
                    addPendingDownload(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.pridarex.justinbieber.song.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrent || cacheMap.isCached(fromUri)) {

                        String toPath = intent.getStringExtra("com.pridarex.justinbieber.song.extra.TO_PATH");

                        // The flag is set before the state so that status listeners, which fire on
                        // the state change, already see the file flagged as present.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);

                        // Autoplay is fired only for downloads this branch accepts. For another
                        // cache the extras are forwarded below, and AudioCacheUpdaterReceiver
                        // sends the autoplay intent after the updater saves.
                        boolean autoplay = intent.getBooleanExtra("com.pridarex.justinbieber.song.extra.AUTOPLAY", false);

                        if (autoplay) {

                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridarex.justinbieber.song.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {

                                try {
                                    // A cancelled PendingIntent is ignored, so a stale autoplay
                                    // request never stops the completion handling below.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing.
                                }
                            }
                        }

                        // isBackground must be computed before the URI is removed from
                        // pendingDownloads just below, because after removal isPendingDownload
                        // would report false and a tracked download for another cache would be
                        // treated as background and never release its count.
                        boolean isBackground = (!isCurrent && !isPendingDownload(fromUri));

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when empty; isPendingDownload treats null as
                                // an empty set.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (!isBackground) {

                            // Example: downloads A and B started give a count of 2; A finishing
                            // gives 1 and the notification stays; B finishing gives 0, the cache
                            // is saved if changed and the foreground ends. Clamping at 0 keeps a
                            // surplus broadcast from driving the count negative.
                            activeDownloadCount--;

                            if (activeDownloadCount <= 0) {

                                activeDownloadCount = 0;

                                saveCacheIfChanged();

                                // Passing true also removes the download notification, which
                                // shares its id with the progress updates.
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache is handed to the updater.
                    if (!isCurrent) {

                        // Example: A is requested under cache "old", then setCurrentCache("new")
                        // runs. DOWNLOADED arrives with "old", so isCurrent is false and A is not
                        // in the new map; the block above is skipped, the updater gets the item,
                        // and its SAVED broadcast releases A's count.
                        String toPath = intent.getStringExtra("com.pridarex.justinbieber.song.extra.TO_PATH");

                        if (audioCacheName != null && audioCacheName.length() > 0 && toPath != null && toPath.length() > 0) {

                            Context appContext = getApplicationContext();

                            Intent startIntent = new Intent(appContext, AudioCacheUpdater.class);

                            startIntent.setAction("com.pridarex.justinbieber.song.AudioCacheUpdater.action.SET_DOWNLOADED");

                            // Copying all extras forwards AUTOPLAY and AUTOPLAY_INTENT to the
                            // updater, whose SAVED broadcast hands them back to this service. The
                            // three puts after it add the cache name, key and path under the names
                            // the updater reads.
                            startIntent.putExtras(intent.getExtras());

                            startIntent.putExtra("com.pridarex.justinbieber.song.extra.AUDIO_CACHE_FILENAME", audioCacheName);
                            startIntent.putExtra("com.pridarex.justinbieber.song.extra.KEY", fromUri);
                            startIntent.putExtra("com.pridarex.justinbieber.song.extra.PATH", toPath);

                            // Started as a foreground service so that the start is allowed while
                            // the app is in the background on newer platform versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                        }
                    }
                }
            }

            if ("com.pridarex.justinbieber.song.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isCached(fromUri))) {

                    // Missing extras default to 0, which gives an empty progress bar rather than
                    // an error.
                    long totalBytes = intent.getLongExtra("com.pridarex.justinbieber.song.extra.TOTAL_BYTES", 0);
                    long currentBytes = intent.getLongExtra("com.pridarex.justinbieber.song.extra.PROGRESS_BYTES", 0);

                    String toPath = intent.getStringExtra("com.pridarex.justinbieber.song.extra.TO_PATH");
                    String fileName = "";

                    if (toPath != null) {

                        // Example: "/data/cache/audio/track.mp3" gives "track.mp3". A backslash is
                        // searched only when no forward slash exists, and a path with neither is
                        // shown whole.
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileName = toPath.substring(index + 1);
                        }
                        else {
                            fileName = toPath;
                        }
                    }

                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();

                    // The builder is shared and kept across calls, so the text and progress set
                    // here remain on it until another caller overwrites them.
                    Notification notification = notificationBuilder
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)currentBytes, false)
                            .build();

                    // Posting under the foreground notification's id replaces that notification
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.pridarex.justinbieber.song.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FROM_URI");

                // A download tracked for a cache switched away from is released too, though the
                // current map does not hold it.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isCached(fromUri) || isPendingDownload(fromUri))) {

                    if (isCurrent || cacheMap.isCached(fromUri)) {
                        // State is written only to a map that belongs to this request; a download
                        // tracked only through pendingDownloads has no item in the current map to
                        // update.
                        cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
                    }

                    // Computed before the removal below for the same reason as in the DOWNLOADED
                    // branch.
                    boolean isBackground = (!isCurrent && !isPendingDownload(fromUri));

                    if (!isBackground) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {

                            activeDownloadCount = 0;

                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.pridarex.justinbieber.song.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FROM_URI");

                // A download tracked for a cache switched away from is released too, though the
                // current map does not hold it.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isCached(fromUri) || isPendingDownload(fromUri))) {

                    if (isCurrent || cacheMap.isCached(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.State.ERROR);
                    }

                    String errorMessage = intent.getStringExtra("com.pridarex.justinbieber.song.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {

                        // A non-empty downloader message is passed to broadcastError(String),
                        // which carries it in the FILE extra; otherwise the ERROR broadcast has an
                        // empty FILE.
                        broadcastError(errorMessage);
                    }
                    else {
                        broadcastError();
                    }

                    // A failed download releases its count and its pending entry exactly as a
                    // cancelled one does.
                    boolean isBackground = (!isCurrent && !isPendingDownload(fromUri));

                    if (!isBackground) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {

                            activeDownloadCount = 0;

                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes the save started by startSaver. A broadcast for any other file name is ignored,
     * and each outcome clears savingFilename and then starts a load that waited for this save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pridarex.justinbieber.song.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FILENAME");

                // Only the save this service is waiting on is handled; savingFilename is "" when
                // none is running.
                if (filename != null && filename.equals(savingFilename)) {

                    // The time the save started is recorded, so a change made while it ran still
                    // counts as unsaved. hasUnsavedChanges compares it with lastRequestTime.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(filename);

                    // Clearing the name lets startSaver accept a new save of the same file and
                    // lets startLoader load it.
                    savingFilename = "";

                    if (queuedCacheName != null && queuedCacheName.length() > 0) {

                        // startLoader clears queuedCacheName itself when it starts the load; the
                        // assignment after it repeats that.
                        startLoader(queuedCacheName);

                        queuedCacheName = "";
                    }
                }
            }

            if ("com.pridarex.justinbieber.song.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // lastSaveTime is left unchanged here and on ERROR, so hasUnsavedChanges stays
                    // true and the next saveCacheIfChanged tries again.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedCacheName != null && queuedCacheName.length() > 0) {

                        startLoader(queuedCacheName);

                        queuedCacheName = "";
                    }
                }
            }

            if ("com.pridarex.justinbieber.song.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";

                    if (queuedCacheName != null && queuedCacheName.length() > 0) {

                        startLoader(queuedCacheName);

                        queuedCacheName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of loads. Loads started by startLoader activate the current cache and are
     * matched against loadingFilename. Loads started by mergeAndDeleteCache carry
     * MERGE_AND_DELETE, are not tracked in loadingFilename, and fold an old cache into the current
     * one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pridarex.justinbieber.song.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.pridarex.justinbieber.song.extra.MERGE_AND_DELETE", false);

                    // Merge path: the old cache's map becomes the current map, takes in the items
                    // of the map in use, and the old file is then deleted and blocked from later
                    // merges.
                    if (mergeAndDelete) {

                        boolean merged = false;

                        // The current cache is never merged into itself or deleted.
                        if (!filename.equals(currentCacheName)) {

                            // The loaded map is looked up in the registry under the old file's
                            // name; when none is registered nothing is merged and no LOADED is
                            // broadcast.
                            AudioCacheMap tempCacheMap = getCacheMap(filename);

                            if (tempCacheMap != null) {

                                // The adopted map gets this service's listeners so that its
                                // deletes and status changes are reported like those of the map it
                                // replaces.
                                tempCacheMap.deleteListener = deleteListener;
                                tempCacheMap.statusListener = cacheStatusListener;

                                if (tempCacheMap != cacheMap && cacheMap != null) {

                                    // mergeFrom is called only on two distinct maps, so a map is
                                    // never merged with itself.
                                    tempCacheMap.mergeFrom(cacheMap);
                                }

                                cacheMap = tempCacheMap;

                                // The merged map is registered under the current name, not the old
                                // one. With no current name, registerCacheMap does nothing.
                                registerCacheMap(currentCacheName, cacheMap);

                                File cacheFile = getFileStreamPath(filename);

                                String fromPath = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {

                                    // The old file is deleted off the calling thread and the
                                    // result is ignored; the not-found mark below is written
                                    // whatever the outcome.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onComplete(boolean result) {
                                            // Do nothing.
                                        }
                                    });

                                    task.execute(fromPath);
                                }

                                // Marking the name keeps mergeAndDeleteCache from loading this
                                // file again.
                                markFileNotFound(AudioCacheService.this, filename);

                                merged = true;

                                if (sCacheMaps != null) {
                                    // Removing the old name leaves the merged map reachable only
                                    // under the current cache name.
                                    sCacheMaps.remove(filename);
                                }
                            }
                        }

                        if (merged) {

                            // Stamping a request time makes hasUnsavedChanges true, so the merged
                            // map is written at the next saveCacheIfChanged.
                            lastRequestTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else {

                        // A load for a name other than the current one is ignored, and its
                        // loadingFilename is left as it is.
                        if (filename.equals(currentCacheName)) {

                            // With merge set, the map registered under this name takes in the
                            // items of the map in use when it is a different object.
                            activateCache(filename, true);

                            if (filename.equals(queuedCacheName)) {
                                queuedCacheName = "";
                            }

                            // Marks the freshly activated map as unsaved, as in the merge branch.
                            lastRequestTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // Cleared last, so startLoader keeps refusing a second load of this
                            // name until the result has been applied and broadcast.
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.pridarex.justinbieber.song.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            if ("com.pridarex.justinbieber.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.pridarex.justinbieber.song.extra.MERGE_AND_DELETE", false);

                // For a merge, a missing old file is simply marked so it is not tried again; no
                // error is broadcast, because the user did not ask for this load.
                if (mergeAndDelete) {

                    // markFileNotFound ignores a null or empty name.
                    markFileNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {

                    // The current cache keeps the map activateCache registered for it, so a
                    // missing file leaves it empty or holding the items merged into it.
                    broadcastError();

                    loadingFilename = "";
                }
            }

            if ("com.pridarex.justinbieber.song.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.pridarex.justinbieber.song.extra.MERGE_AND_DELETE", false);

                // Failed merge loads are dropped silently and are not marked not-found, so
                // mergeAndDeleteCache may try them again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Finishes downloads that the FileDownloaderReceiver handed to AudioCacheUpdater because they
     * belonged to a cache other than the current one. A key still in pendingDownloads releases its
     * foreground count here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pridarex.justinbieber.song.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.pridarex.justinbieber.song.extra.KEY");

                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.pridarex.justinbieber.song.extra.PATH");

                    // The autoplay extras arrive here because FileDownloaderReceiver copied all
                    // download extras into the updater's start intent.
                    boolean autoplay = intent.getBooleanExtra("com.pridarex.justinbieber.song.extra.AUTOPLAY", false);

                    if (autoplay) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridarex.justinbieber.song.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {

                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing.
                            }
                        }
                    }

                    // A pending key means this service raised the count for it and has not yet
                    // released it, so the count is released here exactly once.
                    if (isPendingDownload(key)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {

                            activeDownloadCount = 0;

                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                    else {

                        // A background download still reports DOWNLOADED, but it changes neither
                        // the count nor the pending set.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.pridarex.justinbieber.song.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.pridarex.justinbieber.song.extra.KEY");

                // Only pending keys matter on failure; an untracked background download needs no
                // cleanup and no broadcast is sent.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;

                    if (activeDownloadCount <= 0) {

                        activeDownloadCount = 0;

                        saveCacheIfChanged();

                        stopForeground(true);
                    }
                }
            }

            if ("com.pridarex.justinbieber.song.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.pridarex.justinbieber.song.extra.KEY");

                if (key != null && key.length() > 0 && isPendingDownload(key)) {

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;

                    if (activeDownloadCount <= 0) {

                        activeDownloadCount = 0;

                        saveCacheIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Passed as the first argument to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    private LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose map is in cacheMap; "" until setCurrentCache first runs.
     * Requests and downloads are stamped with it.
     */
    private String currentCacheName = "";

    /**
     * Name of a load that startLoader put off because that file was being saved; "" when none
     * waits. The saver receiver starts it once the save ends.
     */
    private String queuedCacheName = "";

    private CacheStatusListener statusListener;

    /**
     * Each call raises the count by one, and calling startForeground again with the same id only
     * updates the notification. The decrements in the receivers must match these calls one for
     * one.
     */
    private void startForegroundNotification(Notification notification) {

        activeDownloadCount++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static, so registered maps outlive a single service instance. Created lazily as a
     * ConcurrentHashMap, which rejects null keys and values; registerCacheMap guards against both.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * A null map removes the entry instead of storing it; a null or empty name is ignored.
     */
    public static void registerCacheMap(String cacheName, AudioCacheMap cacheMap) {

        if (cacheName != null && cacheName.length() > 0) {

            if (sCacheMaps == null) {
                sCacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMap != null) {
                sCacheMaps.put(cacheName, cacheMap);
            }
            else {
                sCacheMaps.remove(cacheName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any map is registered, or when the name is unknown.
     */
    public static AudioCacheMap getCacheMap(String cacheName) {

        if (cacheName == null || cacheName.length() <= 0) {
            return null;
        }

        return (sCacheMaps != null) ? sCacheMaps.get(cacheName) : null;
    }

    /**
     * Sets a flag that mergeAndDeleteCache checks. apply() writes the preferences asynchronously,
     * but later reads in this process see the new value at once.
     */
    private static void markFileNotFound(Context context, String cacheName) {

        if (cacheName != null && cacheName.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {

                String key = KEY_NOT_FOUND_PREFIX + cacheName;

                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {

                    prefsEditor.putBoolean(key, true);

                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * A second save of a file that is already being saved is dropped, not queued. The map is
     * registered under the name before the saver starts, and saveStartTime is taken here so the
     * completed save can be compared with later requests.
     */
    private void startSaver(String cacheName, AudioCacheMap cacheMap) {

        if (cacheName != null && cacheName.length() > 0 && cacheMap != null && !cacheName.equals(savingFilename)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCacheMap(cacheName, cacheMap);

            intent.putExtra("com.pridarex.justinbieber.song.extra.FILENAME", cacheName);

            savingFilename = cacheName;

            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Skips a name already being loaded and defers one being saved. The load is tracked in
     * loadingFilename until LOADED, CANCELLED, FILE_NOT_FOUND or ERROR arrives for it.
     */
    final void startLoader(String cacheName) {

        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(loadingFilename)) {

            // A load of the file that is being saved waits for the saver's broadcast.
            if (cacheName.equals(savingFilename)) {

                queuedCacheName = cacheName;

                return;
            }

            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.pridarex.justinbieber.song.extra.FILENAME", cacheName);

            loadingFilename = cacheName;

            startService(intent);

            if (cacheName.equals(queuedCacheName)) {
                queuedCacheName = "";
            }
        }
    }

    /**
     * Example: setCurrentCache("a") with no current name calls this with merge set; with no map
     * under "a", the map in use is registered as "a" and a load of "a" starts. The later LOADED
     * broadcast then merges into whatever map is registered as "a" by then.
     */
    private void activateCache(String cacheName, boolean merge) {

        AudioCacheMap tempCacheMap = getCacheMap(cacheName);

        // When no map is registered under this name, one is registered at once and filled from
        // disk: the map in memory when merge is set, so its items are kept, else an empty one. The
        // LOADED broadcast then activates it with merge set to true.
        if (tempCacheMap == null) {

            if (!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            }

            cacheMap.statusListener = cacheStatusListener;

            registerCacheMap(cacheName, cacheMap);

            startLoader(cacheName);
        }
        else {

            // An adopted map gets this service's listeners, whether it was registered here or
            // elsewhere.
            tempCacheMap.deleteListener = deleteListener;
            tempCacheMap.statusListener = cacheStatusListener;

            if (merge && cacheMap != null && tempCacheMap != cacheMap) {
                tempCacheMap.mergeFrom(cacheMap);
            }

            cacheMap = tempCacheMap;
        }

        // Updated on both paths, so broadcasts and downloads from here on are stamped with the new
        // name.
        currentCacheName = cacheName;
    }

    /**
     * Writes the map in use under the given name, even when that name is not the current cache.
     */
    private void saveCache(String cacheName) {

        startSaver(cacheName, cacheMap);
    }

    /**
     * Used whenever the download count reaches zero and in onDestroy, so an idle service writes
     * only when a request or load came after the last completed save.
     */
    private void saveCacheIfChanged() {

        if (hasUnsavedChanges()) {

            startSaver(currentCacheName, cacheMap);
        }
    }

    /**
     * Timestamp of the last request to update the cache.
     */
    private long lastRequestTime;

    /**
     * Timestamp of the start of the last completed cache save.
     */
    private long lastSaveTime;

    /**
     * Timestamp of the start of the running save.
     */
    private long saveStartTime;

    private boolean hasUnsavedChanges() {
        // Example: a status change at 1000 ms and a save started at 1200 ms give false once it
        // completes. Another change at 1300 ms gives true again.
        return (lastRequestTime > lastSaveTime);
    }

    /**
     * Handed to every map this service creates or adopts. A successful delete is re-sent as
     * DELETED; a failed one as ERROR with a message that contains the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onComplete(String fromUri, String fromPath, boolean success) {

            if (success) {

                broadcastDeleted(fromUri, fromPath);
            }
            else {

                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fromPath));
            }
        }
    };

    /**
     * Field initializers run in source order, and deleteListener above is assigned first; declared
     * above it, this map would receive a null listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    private static final String FILE_DOWNLOADER_CHANNEL_ID = "audio_cache";

    /**
     * Built once and reused for every download and progress notification. On newer platform
     * versions it posts to the channel onCreate creates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            Context appContext = getApplicationContext();

            notificationBuilder = new NotificationCompat.Builder(appContext, FILE_DOWNLOADER_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // The number of download requests that keep the service in the foreground.
    private int activeDownloadCount;

    /**
     * URIs whose downloads raised activeDownloadCount and have not yet released it. Null when
     * empty, created on the first add.
     */
    private Set<String> pendingDownloads;

    /**
     * Checks to see if a particular download is pending.
     * @param downloadUri The string key for the download to check.
     * @return true if the specified download is pending; false otherwise.
     */
    final boolean isPendingDownload(String downloadUri) {
        return (pendingDownloads != null && downloadUri != null && pendingDownloads.contains(downloadUri));
    }

    /**
     * Lazily creates the set; adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String downloadUri) {

        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(downloadUri);
    }

    /**
     * Every status change from the active map stamps lastRequestTime, which is what makes
     * hasUnsavedChanges true, and is then broadcast as STATUS_CHANGE with the state name.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onComplete(String fileName, CacheItem.State state) {

            lastRequestTime = System.currentTimeMillis();

            broadcastStatusChange(fileName, state);

            if (statusListener != null) {
                statusListener.onComplete(fileName, state);
            }
        }
    };

    /**
     * fileName must not be null. Switching to the same name does nothing. With no current name,
     * the map in use is adopted under the new name. Otherwise the old map is registered and saved
     * under its own name first, and the new cache is then activated without merging. With no map
     * at all, for example after onDestroy, the new cache is activated directly.
     */
    public final void setCurrentCache(String fileName) {

        if (fileName.length() > 0) {

            if (cacheMap != null) {

                if (fileName.equals(currentCacheName)) {
                    return;
                }

                if (currentCacheName == null || currentCacheName.length() <= 0) {

                    activateCache(fileName, true);

                    return;
                }
                else {

                    registerCacheMap(currentCacheName, cacheMap);

                    saveCache(currentCacheName);
                }
            }

            activateCache(fileName, false);
        }
    }

    /**
     * Returns CacheItem.empty() after onDestroy has cleared the map, so callers need no null
     * check.
     */
    public final CacheItem getCacheItem(String key) {

        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * This setter and the three below change the active map only and do nothing once the map has
     * been cleared. The map's status listener then stamps lastRequestTime.
     */
    public final void setItemState(String key, CacheItem.State state) {

        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setItemFlag(String key, boolean flag) {

        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    public final void setItemSize(String key, int fileSize) {

        if (cacheMap != null) {
            cacheMap.setSize(key, fileSize);
        }
    }

    public final void setItemSizeAndState(String key, int fileSize, CacheItem.State state) {

        if (cacheMap != null) {
            cacheMap.setSizeAndState(key, fileSize, state);
        }
    }

    /**
     * oldCacheName must not be null. A name marked not-found, or the current cache's own name,
     * starts no load; otherwise the loader runs with MERGE_AND_DELETE and the loader receiver
     * completes the merge.
     */
    public final void mergeAndDeleteCache(String oldCacheName) {

        if (oldCacheName.length() > 0) {

            boolean notFound = false;

            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {

                String key = KEY_NOT_FOUND_PREFIX + oldCacheName;

                notFound = prefs.getBoolean(key, false);
            }

            if (!notFound) {

                if (!oldCacheName.equals(currentCacheName)) {

                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("com.pridarex.justinbieber.song.extra.FILENAME", oldCacheName);

                    intent.putExtra("com.pridarex.justinbieber.song.extra.MERGE_AND_DELETE", true);

                    // loadingFilename is not set, so this load runs alongside a startLoader load
                    // and is not checked against it.
                    startService(intent);
                }
            }
        }
    }

    /**
     * The state is sent by enum name, the form the SET_ITEM action parses back with valueOf.
     */
    private void broadcastStatusChange(String fileName, CacheItem.State state) {

        Intent intent = new Intent();

        intent.setAction("com.pridarex.justinbieber.song.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.pridarex.justinbieber.song.extra.STATUS", state.name());
        intent.putExtra("com.pridarex.justinbieber.song.extra.FILE", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload instead of starting a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        Intent intent = new Intent();

        intent.setAction("com.pridarex.justinbieber.song.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.pridarex.justinbieber.song.extra.FROM_URI", fromUri);
        intent.putExtra("com.pridarex.justinbieber.song.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {

        Intent intent = new Intent();

        intent.setAction("com.pridarex.justinbieber.song.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.pridarex.justinbieber.song.extra.FROM_URI", fromUri);
        intent.putExtra("com.pridarex.justinbieber.song.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * All AudioCache broadcasts are local to this process through LocalBroadcastManager and carry
     * CATEGORY_DEFAULT, like the filters this service registers for its own inputs.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent intent = new Intent();

        intent.setAction("com.pridarex.justinbieber.song.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.pridarex.justinbieber.song.extra.FROM_URI", fromUri);
        intent.putExtra("com.pridarex.justinbieber.song.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {

        Intent intent = new Intent();

        intent.setAction("com.pridarex.justinbieber.song.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.pridarex.justinbieber.song.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {

        Intent intent = new Intent();

        intent.setAction("com.pridarex.justinbieber.song.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.pridarex.justinbieber.song.extra.FROM_URI", fromUri);
        intent.putExtra("com.pridarex.justinbieber.song.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {

        Intent intent = new Intent();

        intent.setAction("com.pridarex.justinbieber.song.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.pridarex.justinbieber.song.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {

        Intent intent = new Intent();

        intent.setAction("com.pridarex.justinbieber.song.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.pridarex.justinbieber.song.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The three ERROR variants share one action: this one with an empty FILE, the next with a
     * given FILE, and broadcastErrorMessage adding ERROR_MESSAGE as well.
     */
    final void broadcastError() {

        Intent intent = new Intent();

        intent.setAction("com.pridarex.justinbieber.song.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.pridarex.justinbieber.song.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName) {

        Intent intent = new Intent();

        intent.setAction("com.pridarex.justinbieber.song.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.pridarex.justinbieber.song.extra.FILE", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {

        Intent intent = new Intent();

        intent.setAction("com.pridarex.justinbieber.song.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.pridarex.justinbieber.song.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.pridarex.justinbieber.song.extra.FILE", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    // Methods from parent class -----------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns a LocalServiceBinder built around this instance, which gives bound
        // callers the public methods.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Assigned before any receiver is registered, because every broadcast method and
        // registration below uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The connectivity state and the cache directory come from the app's own context.
        ConnectivityChecker.init(this);
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getPath());

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the channel is low importance and
        // hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(FILE_DOWNLOADER_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // When the map is missing or is the static AudioCacheMap.EMPTY, a fresh map is made so
        // listeners and edits are not attached to that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }

        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered only when its field is null; onDestroy unregisters it and
        // sets the field back to null.
        if (downloaderReceiver == null) {

            IntentFilter downloaderFilter = new IntentFilter("com.pridarex.justinbieber.song.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.pridarex.justinbieber.song.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.pridarex.justinbieber.song.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.pridarex.justinbieber.song.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.pridarex.justinbieber.song.FileDownloader.broadcast.ERROR");

            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {

            IntentFilter saverFilter = new IntentFilter("com.pridarex.justinbieber.song.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pridarex.justinbieber.song.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pridarex.justinbieber.song.AudioCacheSaver.broadcast.ERROR");

            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);

            // Both tracking names start as "" together with their receivers, so the equals checks
            // in the receivers and in startSaver and startLoader compare against a non-null value.
            savingFilename = "";
        }

        if (loaderReceiver == null) {

            IntentFilter loaderFilter = new IntentFilter("com.pridarex.justinbieber.song.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pridarex.justinbieber.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.pridarex.justinbieber.song.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pridarex.justinbieber.song.AudioCacheLoader.broadcast.ERROR");

            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);

            loadingFilename = "";
        }

        if (updaterReceiver == null) {

            IntentFilter updaterFilter = new IntentFilter("com.pridarex.justinbieber.song.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.pridarex.justinbieber.song.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.pridarex.justinbieber.song.AudioCacheUpdater.broadcast.ERROR");

            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start intent must carry an action; a null intent or action would throw here.
        // Unknown actions are ignored.
        String action = intent.getAction();

        if (action.equals("com.pridarex.justinbieber.song.AudioCache.action.START")) {
            // Do nothing.
        }
        else if (action.equals("com.pridarex.justinbieber.song.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FILENAME");

            // Unless a file name is explicitly given, assume that we want to save the current cache.
            if (filename == null || filename.length() == 0) {

                if (currentCacheName != null && currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
            }

            boolean ifChanged = intent.getBooleanExtra("com.pridarex.justinbieber.song.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save runs only if a request came after the last
            // completed save. Without a name and without a current cache, filename stays empty and
            // startSaver ignores it.
            if (!ifChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.pridarex.justinbieber.song.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FILENAME");

            // Unless a file name is explicitly given, assume that we want to load the current cache.
            if (filename == null || filename.length() == 0) {

                if (currentCacheName != null && currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
            }

            // An empty name here is ignored by startLoader.
            startLoader(filename);
        }
        else if (action.equals("com.pridarex.justinbieber.song.AudioCache.action.SET_ITEM")) {

            String key = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FROM_URI");

            // Each extra that is given sets that part of the item; the state comes by its name, as
            // STATUS_CHANGE sends it.
            if (key != null && key.length() > 0) {

                if (intent.hasExtra("com.pridarex.justinbieber.song.extra.FLAG")) {
                    setItemFlag(key, intent.getBooleanExtra("com.pridarex.justinbieber.song.extra.FLAG", false));
                }

                if (intent.hasExtra("com.pridarex.justinbieber.song.extra.SIZE")) {
                    setItemSize(key, intent.getIntExtra("com.pridarex.justinbieber.song.extra.SIZE", 0));
                }

                String state = intent.getStringExtra("com.pridarex.justinbieber.song.extra.STATUS");

                if (state != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // CacheItem.State constant.
                    setItemState(key, CacheItem.State.valueOf(state));
                }
            }
        }
        else if (action.equals("com.pridarex.justinbieber.song.AudioCache.action.DOWNLOAD")) {

            String downloadUri = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FROM_URI");

            boolean overwriteCachedItem = intent.getBooleanExtra("com.pridarex.justinbieber.song.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.pridarex.justinbieber.song.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridarex.justinbieber.song.extra.AUTOPLAY_INTENT");

            // The result of startDownload is not used; callers learn the outcome from the
            // AudioCache broadcasts.
            startDownload(downloadUri, overwriteCachedItem, autoplay, autoplayIntent);
        }
        else if (action.equals("com.pridarex.justinbieber.song.AudioCache.action.DELETE")) {

            String downloadUri = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FROM_URI");

            deleteCache(downloadUri);
        }

        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so no broadcast arriving during teardown reaches the map
        // after it is cleared.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {

            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cacheMap is cleared, because startSaver needs the map; it also registers the
        // map in the static registry, which outlives this field.
        saveCacheIfChanged();

        if (cacheMap != null) {

            // Detaching the listeners keeps a map that stays registered from calling back into a
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Delegates to the active map; false once the map has been cleared.
     */
    public final boolean isCached(String downloadUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(downloadUri);
        }

        return false;
    }

    // Download and delete methods begin here.

    /**
     * Checks to see if the cache has a particular file.
     *
     * @param downloadUri The URI of the cached audio file.
     * @return true if the cache has the specified file; false otherwise.
     */
    public final boolean hasCachedFile(String downloadUri) {
        if (cacheMap != null) {
            return cacheMap.hasFile(downloadUri);
        }

        return false;
    }

    /**
     * Returns the full absolute path to the downloaded file for this URI (key).
     *
     * @param downloadUri The URI of the cached audio file.
     * @return The full absolute path to the downloaded file for this URI (key).
     */
    public final String getCacheFilePath(String downloadUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(downloadUri);
        }

        return "";
    }

    public final String getCacheFileName(String downloadUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(downloadUri);
        }

        return "";
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }

        return "";
    }

    /**
     * Starts the download process.
     *
     * @param downloadUri The URI of the file to be downloaded.
     * @return true if the download is pending or the file is already cached; false otherwise.
     */
    public final boolean download(String downloadUri) {
        return startDownload(downloadUri, false, false, null);
    }

    /**
     * Names of the cache file currently being saved and loaded; "" when none. The receivers ignore
     * saver and loader broadcasts for any other name.
     */
    private String savingFilename;
    private String loadingFilename;

    /**
     * Attempts to cancel the download specified by key, if it is queued or downloading.
     *
     * @param downloadUri The URI of the download to cancel.
     */
    public final void cancelDownload(String downloadUri) {

        // Only a QUEUED or DOWNLOADING item is cancelled. The map is not changed here; the
        // CANCELLED broadcast handler sets the state and releases the count.
        if (cacheMap != null && downloadUri != null && downloadUri.length() > 0) {

            CacheItem.State state = cacheMap.getState(downloadUri);

            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {

                Context context = getApplicationContext();

                Intent intent = new Intent("com.pridarex.justinbieber.song.FileDownloader.action.CANCEL", null, context, FileDownloader.class);

                intent.putExtra("com.pridarex.justinbieber.song.extra.FROM_URI", downloadUri);
                intent.putExtra("com.pridarex.justinbieber.song.extra.TIMESTAMP", System.currentTimeMillis());
                // Stamped with the current cache name, the same way startDownload stamps its
                // requests.
                intent.putExtra("com.pridarex.justinbieber.song.extra.AUDIO_CACHE_FILENAME", currentCacheName);

                startService(intent);
            }
        }
    }

    /**
     * Deletes the cached file for this key.
     *
     * @param downloadUri (or key) The URI of the cached file to delete.
     * @return true if the specified file is or was in the cache; false otherwise.
     */
    public final boolean deleteCache(final String downloadUri) {

        // Returns false, and deletes nothing, when there is no network connection, as well as for
        // an empty URI, a cleared map or an item with no file.
        if (cacheMap != null && downloadUri != null && downloadUri.length() > 0 && ConnectivityChecker.isConnected()) {

            if (cacheMap.hasFile(downloadUri)) {

                final String path = cacheMap.getFilePath(downloadUri);

                // An item flagged as having a file but with no path counts as deleted and is left
                // as it is.
                if (path == null || path.length() <= 0) {
                    return true;
                }

                File cachedFile = new File(path);

                if (cachedFile.exists()) {

                    // The map is kept for the callback: it may end after onDestroy clears cacheMap.
                    final AudioCacheMap deletedFromMap = cacheMap;

                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onComplete(boolean result) {

                            if (result) {

                                // On success the item is reset to not present and READY in the map
                                // that held it when the delete began.
                                deletedFromMap.setFlag(downloadUri, false);
                                deletedFromMap.setState(downloadUri, CacheItem.State.READY);

                                broadcastDeleted(downloadUri, path);
                            }
                            else {
                                broadcastErrorMessage(downloadUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    // The delete runs asynchronously, so the true returned below only means the
                    // item had a file; failure is reported later through an ERROR broadcast.
                    task.execute(path);
                }
                else {

                    // A file that is already gone from disk is reset at once, with no DELETED
                    // broadcast.
                    cacheMap.setFlag(downloadUri, false);
                    cacheMap.setState(downloadUri, CacheItem.State.READY);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Starts the download process for a particular item.
     *
     * @param downloadUri        The URI of the element to download.
     * @param overwriteCachedItem True if an existing item should be overwritten.
     * @param autoplay True to indicate that autoplay should be started, when the download completes. False otherwise.
     * @param autoplayIntent The intent to send, to indicate that autoplay should be set and started.
     *                       This intent is sent only after the download completes.
     * @return true if the download is pending or the file is already cached; false otherwise.
     */
    public final boolean startDownload(final String downloadUri, boolean overwriteCachedItem, boolean autoplay, PendingIntent autoplayIntent) {


        // A URI already being downloaded returns true without a second request; the autoplay
        // arguments of the repeat call are dropped.
        if (isPendingDownload(downloadUri)) {
            return true;
        }

        if (cacheMap != null && downloadUri != null && downloadUri.length() > 0) {

            // A flagged item whose file no longer exists falls through and is downloaded again.
            if (!overwriteCachedItem && cacheMap.hasFile(downloadUri)) {

                String toPath = cacheMap.getFilePath(downloadUri);

                File toFile = new File(toPath);

                if (toFile.exists()) {

                    // Setting READY also stamps lastRequestTime through the status listener.
                    cacheMap.setState(downloadUri, CacheItem.State.READY);

                    broadcastAlreadyInCache(downloadUri, toPath);

                    return true;
                }
            }

            // When offline, the item is left unchanged and false is returned.
            boolean isConnected = ConnectivityChecker.isConnected();

            if (isConnected) {

                // Marked QUEUED before the downloader starts, so cancelDownload can cancel it at
                // once.
                cacheMap.setState(downloadUri, CacheItem.State.QUEUED);

                String dirPath = cacheMap.getDirectory();

                File newDir = new File(dirPath);

                // Creates the cache directory if needed; the result is not checked.
                newDir.mkdirs();

                // The temporary path is recorded in the map before the download begins.
                String tempPath = cacheMap.getTempPath(downloadUri);

                cacheMap.setTempPath(downloadUri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.pridarex.justinbieber.song.extra.FROM_URI", downloadUri);

                String toPath = cacheMap.getFilePath(downloadUri);

                intent.putExtra("com.pridarex.justinbieber.song.extra.TO_PATH", toPath);
                intent.putExtra("com.pridarex.justinbieber.song.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra("com.pridarex.justinbieber.song.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.pridarex.justinbieber.song.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                intent.putExtra("com.pridarex.justinbieber.song.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.pridarex.justinbieber.song.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // OVERWRITE is always sent as false; overwriteCachedItem only decides above
                // whether an existing file is reused.
                intent.putExtra("com.pridarex.justinbieber.song.extra.OVERWRITE", false);

                // Responses of type text/html are listed as unacceptable, so an HTML page served
                // in place of audio is not stored as the file.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                unacceptableMimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.pridarex.justinbieber.song.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // A plain startService; only the foreground notification started just below keeps
                // this service in the foreground.
                startService(intent);

                NotificationCompat.Builder notificationBuilder = getNotificationBuilder();

                Notification notification = notificationBuilder
                        .setContentText("")
                        .build();

                // Only a request that starts a download raises activeDownloadCount, here. The
                // matching decrements happen in the broadcast receivers.
                startForegroundNotification(notification);

                // Added after the count is raised, so each pending URI stands for exactly one
                // increment that a receiver later releases.
                addPendingDownload(downloadUri);

                return true;
            }
        }

        // Reached for an empty or null URI, after onDestroy cleared the map, or when offline.
        return false;
    }
}
