package com.ValraDex.albukhari_Mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records a finished download into a cache file other than the service's current one: the
 * registered map of that file, else the map in the file, else a new one, is marked and saved.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ValraDex.albukhari_Mp3.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ValraDex.albukhari_Mp3.extra.KEY";
    private static final String EXTRA_PATH = "com.ValraDex.albukhari_Mp3.extra.PATH";

    /** Intents not yet handled; the service leaves the foreground only when none is left. */
    private final AtomicInteger pending = new AtomicInteger();

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: answered at once on the main thread.
        pending.incrementAndGet();
        // Uses its own notification id, so its notification and the saver's do not replace each
        // other.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this, R.string.cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String result;
            try {
                File file = getFileStreamPath(fileName);
                // A registered map is changed in memory, so a later save of that map does not
                // overwrite this change.
                AudioCacheMap map = AudioCacheService.findCache(fileName);
                if (map == null) {
                    int capacity = AudioCacheService.getDefaultCacheSize();
                    // A missing file starts a new map; an unreadable one ends in ERROR.
                    map = file.exists() ? AudioCacheMap.load(file, capacity) : new AudioCacheMap(capacity, null);
                }
                // A null or empty key leaves the map unchanged, yet the file is still saved and
                // SAVED is sent.
                map.markDownloaded(intent.getStringExtra(EXTRA_KEY), intent.getStringExtra(EXTRA_PATH));
                // Saved whether the map came from the service or was loaded here.
                map.save(file);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
            // All the request's extras go back, AUTOPLAY_INTENT among them, for the autoplay
            // that AudioCacheService starts on SAVED.
            Intent broadcast = new Intent("com.ValraDex.albukhari_Mp3.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } finally {
            if (pending.decrementAndGet() <= 0) stopForeground(true);
        }
    }
}
