/*
 * Writes a map held by AudioCacheService to its file in the app's files dir, one request at a
 * time. It reports SAVED or ERROR by local broadcast with FILENAME echoed, and runs in the
 * foreground from onCreate on.
 */
package com.pridarex.justinbieber.song;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the file of that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must enter the foreground at once. The channel
     * is AudioCacheService's, which starts them.
     */
    static void enterForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, since onCreate comes before onHandleIntent.
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FILENAME");

        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

        // ERROR covers both a name with no registered map and a failed write.
        String result = "ERROR";

        if (cacheMap != null) {

            try {
                // The file takes the same name the map is registered under, so AudioCacheLoader
                // can read it back under that name.
                cacheMap.write(getFileStreamPath(filename));

                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent resultIntent = new Intent("com.pridarex.justinbieber.song.AudioCacheSaver.broadcast." + result);

        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.pridarex.justinbieber.song.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
