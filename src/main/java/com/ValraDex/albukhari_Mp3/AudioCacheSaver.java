package com.ValraDex.albukhari_Mp3;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Saves the registered map of a cache file to that file. It is started as a foreground service,
 * so that the save finishes while the app is in the background on Android O and later.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.ValraDex.albukhari_Mp3.extra.FILENAME";
    static final String CHANNEL_ID = "audio_cache";

    /** Intents not yet handled; the service leaves the foreground only when none is left. */
    private final AtomicInteger pending = new AtomicInteger();

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService must be answered with startForeground, on the main thread
        // and at once rather than when the worker gets to the intent.
        pending.incrementAndGet();
        // Every start uses the same notification id, so repeated starts update one notification
        // instead of adding more.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this, R.string.cache_saving));
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Only a map registered in AudioCacheService is saved; an unknown file name gives
            // ERROR.
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            String result = "ERROR";
            if (map != null) {
                try {
                    map.save(getFileStreamPath(fileName));
                    result = "SAVED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
            Intent broadcast = new Intent("com.ValraDex.albukhari_Mp3.AudioCacheSaver.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } finally {
            // In finally, so a failed save still counts down; the count can reach zero between two
            // starts and rise again at the next one.
            if (pending.decrementAndGet() <= 0) stopForeground(true);
        }
    }

    /**
     * The notification of a cache service's foreground start. The channel is normally made by
     * AudioCacheService; it is made here too when missing, since startForeground on an unknown
     * channel crashes.
     */
    static Notification buildNotification(Service service, int textId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Created only when missing; later calls find the channel and skip this.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        // Before Android O the channel id has no effect.
        return new NotificationCompat.Builder(service.getApplicationContext(), CHANNEL_ID)
                .setContentTitle(service.getString(textId))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
