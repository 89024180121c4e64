/*
 * Loads a saved audio cache map from the app's files dir on the IntentService worker thread. It
 * hands the map to AudioCacheService under its file name and reports the outcome by local
 * broadcast, with an action ending in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.pridarex.justinbieber.song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.pridarex.justinbieber.song.extra.FILENAME");

        File file = getFileStreamPath(filename);

        // Stays FILE_NOT_FOUND when the file is missing, and no read is tried then.
        String result = "FILE_NOT_FOUND";

        if (file.exists()) {

            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize()));

                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();

                // Covers read failures and a file that AudioCacheMap.read refuses; no map is
                // registered in either case.
                result = "ERROR";
            }
        }

        Intent resultIntent = new Intent("com.pridarex.justinbieber.song.AudioCacheLoader.broadcast." + result);

        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.pridarex.justinbieber.song.extra.FILENAME", filename);
        // MERGE_AND_DELETE is echoed back as the request gave it, and is false when the request
        // had none.
        resultIntent.putExtra("com.pridarex.justinbieber.song.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.pridarex.justinbieber.song.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
