/*
 * Runs on the IntentService worker thread: reads the named cache file, registers its parsed map
 * with AudioCacheService, then broadcasts locally one of three outcomes with the request's file
 * name and merge flag passed back.
 */
package com.ValraDex.albukhari_Mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache file from the app's files and registers its map under the file name, where
 * AudioCacheService picks it up when the LOADED broadcast arrives.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.ValraDex.albukhari_Mp3.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ValraDex.albukhari_Mp3.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // Resolves the name in the app's private files folder, where AudioCacheSaver also writes.
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // load throws IOException on a short read or unreadable JSON, so nothing is
                // registered and the outcome is ERROR.
                AudioCacheService.registerCache(fileName, AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize()));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The outcome is the action's last segment, so receivers filter by result.
        Intent broadcast = new Intent("com.ValraDex.albukhari_Mp3.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Passed back unchanged, false when the request had none.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
