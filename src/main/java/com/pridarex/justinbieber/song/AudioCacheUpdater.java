/*
 * Handles SET_DOWNLOADED: in the named cache it marks one key as having its file and being
 * DOWNLOADED, writes that whole cache to its file, and broadcasts SAVED or ERROR with all of the
 * request's extras.
 */
package com.pridarex.justinbieber.song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: in its map where this
 * process still holds it, and in its saved file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String cacheName = intent.getStringExtra("com.pridarex.justinbieber.song.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pridarex.justinbieber.song.extra.KEY");

        String result = "ERROR";

        // Any other action changes nothing and reports ERROR.
        if ("com.pridarex.justinbieber.song.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {

            try {
                File file = getFileStreamPath(cacheName);

                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheName);

                // With no map held under this name, the saved file is read, or an empty map is
                // made when there is no file, so the change is written either way.
                if (cacheMap == null) {

                    int size = AudioCacheService.getDefaultCacheSize();

                    cacheMap = file.exists() ? AudioCacheMap.read(file, size) : new AudioCacheMap(size, null);
                }

                // flag is set before the state; setState also tells the map's statusListener, and
                // a map read or made here has none.
                cacheMap.setFlag(key, true);
                cacheMap.setState(key, CacheItem.State.DOWNLOADED);

                cacheMap.write(file);

                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) go back with the result.
        Intent resultIntent = new Intent("com.pridarex.justinbieber.song.AudioCacheUpdater.broadcast." + result);

        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
