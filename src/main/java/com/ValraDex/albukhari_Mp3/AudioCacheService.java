/*
 * Keeps one in-memory AudioCacheMap of downloaded audio per cache file name, starts the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, and turns
 * their local broadcasts back into this service's own AudioCache broadcasts. Clients reach it by
 * binding (ServiceBinder) or by start intents, and each call acts on currentCache, the map tied to
 * currentFileName. Download bookkeeping is shared between the public methods and the receivers:
 * pendingDownloads and activeDownloadCount rise when a download is queued and fall on its final
 * broadcast, and when the count reaches zero the cache is saved and the foreground notification
 * removed. lastChangeTime and lastSaveTime decide whether a save is needed. onCreate must run
 * first, because it sets localBroadcastManager, which every broadcast helper uses.
 */
package com.ValraDex.albukhari_Mp3;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file that currentCache belongs to. It is empty until a file is selected,
     * and it is attached to each download request so that later downloader broadcasts can be
     * matched back to this map.
     */
    private String currentFileName = "";
    /**
     * File name of the load in flight, or empty. loadCache will not start a second load for the
     * same name while this is set, and the loader receiver clears it when that load ends.
     */
    private String loadingFileName;
    /**
     * File name of the save in flight, or empty. startSaving refuses a second save of the same
     * name, and the saver receiver acts only on broadcasts naming this file.
     */
    private String savingFileName;
    /**
     * A load that waits for the running save to finish. Each saver outcome (saved, cancelled or
     * error) starts it and then clears it.
     */
    private String pendingLoadFileName = "";
    /**
     * Set on every status change and after a cache load or merge. While it is greater than
     * lastSaveTime, hasUnsavedChanges reports unsaved changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the running save. When that save succeeds it becomes lastSaveTime, so a change
     * made after this instant still counts as unsaved.
     */
    private long savingStartTime;
    /**
     * Optional second receiver of status changes; it is called after the local broadcast, and a
     * null value skips it.
     */
    private AudioCacheApi.StatusListener externalListener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Assigned in onCreate; every broadcast method and receiver registration goes through it.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it is shared by all service instances in the process. It maps a cache file name
     * to its map, is created on the first registerCache call, and findCache returns null until
     * then.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Turns the map's delete callbacks into a DELETED broadcast on success, or into an ERROR
     * broadcast whose message is the formatted unable_to_delete_file string with the path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * onCreate replaces this map only when it is null or AudioCacheMap.EMPTY, and it attaches the
     * status listener there.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
    /**
     * Each status change stamps lastChangeTime, which marks the cache as changed for the next
     * save. It then broadcasts STATUS_CHANGE with the state's enum name and the URI.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ValraDex.albukhari_Mp3.extra.STATUS", status.name());
            intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };
    /**
     * URIs whose download this service queued or saw reported as DOWNLOADING. Every removal sets
     * the field back to null once the set is empty, so readers must allow for null, as
     * isPendingDownload does.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Count of downloads holding the foreground notification. Each decrement clamps it at zero, so
     * an extra final broadcast cannot push it negative.
     */
    private int activeDownloadCount;

    /**
     * Size argument passed to every new AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Called only for a download that is queued, so the downloader's final broadcast for it is
     * what lowers the count again.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        // The same notification id is used every time, so each further queued download replaces
        // the one foreground notification instead of adding a new one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles the five FileDownloader broadcasts. Each branch first needs a non-empty FROM_URI,
     * and it acts only when the broadcast names the current cache file or when the current map's
     * isDownloaded check passes for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested under the cache file that is current now.
            // A file switch made after the request makes this false.
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            if ("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                // Ignores downloads that belong to neither the current file nor the current map.
                if (!isCurrent && !currentCache.isDownloaded(fromUri)) return;
                String path = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.TO_PATH");
                // Marking DOWNLOADING goes through the status listener, so a STATUS_CHANGE
                // broadcast also goes out before the DOWNLOADING broadcast below.
                currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                // Tracking the URI here lets its final broadcast lower activeDownloadCount even
                // when the download was not queued by download().
                trackPendingDownload(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.ValraDex.albukhari_Mp3.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }

            if ("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isCurrent || currentCache.isDownloaded(fromUri)) {
                    String path = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.TO_PATH");
                    // The item is marked to keep, and then its state becomes DOWNLOADED, which
                    // also stamps lastChangeTime.
                    currentCache.setKeep(fromUri, true);
                    currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // Autoplay fires the PendingIntent the requester supplied. A cancelled
                    // PendingIntent is ignored, so the cache update still finishes.
                    if (intent.getBooleanExtra("com.ValraDex.albukhari_Mp3.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ValraDex.albukhari_Mp3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try { pendingIntent.send(); }
                            catch (PendingIntent.CanceledException e) { /* ignore */ }
                        }
                    }

                    // Computed before the URI is removed from pendingDownloads, because after the
                    // removal isPendingDownload would return false and the count would never drop.
                    boolean isMine = isCurrent || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, path);

                    // Only downloads this service owns lower the count. When the last one ends,
                    // the changes are saved and the notification is removed together with the
                    // foreground state.
                    if (isMine) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                if (!isCurrent) {
                    // The download belongs to another cache file; let the updater record it there.
                    String toPath = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.TO_PATH");
                    // The updater is started only when the cache file name, the URI and the target
                    // path are all non-empty; otherwise the result is not recorded anywhere else.
                    if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                        Intent updaterIntent = new Intent("com.ValraDex.albukhari_Mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // All downloader extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied
                        // first; then the file name, key and path are written under the updater's
                        // extra names.
                        if (intent != null) updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.ValraDex.albukhari_Mp3.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.ValraDex.albukhari_Mp3.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.ValraDex.albukhari_Mp3.extra.PATH", toPath);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            // Updates the shared notification's progress bar. The byte counts arrive as longs and
            // are cast to int, and the target file name becomes the content text.
            if ("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrent && !currentCache.isDownloaded(fromUri)) return;
                int progressBytes = (int)intent.getLongExtra("com.ValraDex.albukhari_Mp3.extra.PROGRESS_BYTES", 0);
                int totalBytes = (int)intent.getLongExtra("com.ValraDex.albukhari_Mp3.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.TO_PATH");
                // For example, a TO_PATH of "/data/audio/track.mp3" shows "track.mp3"; a missing
                // path shows an empty text.
                String fileNamePart = toPath != null ? getFileNameFromPath(toPath) : "";
                notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder().setContentText(fileNamePart).setProgress(totalBytes, progressBytes, false).build());
            }

            // Records CANCELLED in the map. Only downloads this service owns change the pending
            // set and the count, as in the DOWNLOADED branch.
            if ("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isCurrent || currentCache.isDownloaded(fromUri)) {
                    currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Records ERROR, then broadcasts ERROR. A non-empty downloader message is put in the
            // FILE extra; otherwise broadcastError sends an empty FILE extra.
            if ("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isCurrent || currentCache.isDownloaded(fromUri)) {
                    currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ValraDex.albukhari_Mp3.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // The same ownership rule and count handling as for DOWNLOADED and CANCELLED.
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * With a live instance the save happens at once, and only if there are changes. Otherwise a
     * SAVE_CACHE intent with ONLY_IF_CHANGED and no FILENAME is sent, so onStartCommand falls back
     * to currentFileName.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveCurrentCache();
        } else {
            Intent intent = new Intent("com.ValraDex.albukhari_Mp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ValraDex.albukhari_Mp3.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Handles the results of downloads handed to AudioCacheUpdater for a cache file that was no
     * longer current. Only keys this service still tracks as pending change the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.albukhari_Mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.PATH");
                    // The autoplay extras here are read from the updater's broadcast.
                    if (intent.getBooleanExtra("com.ValraDex.albukhari_Mp3.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ValraDex.albukhari_Mp3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try { pendingIntent.send(); }
                            catch (PendingIntent.CanceledException e) { /* ignore */ }
                        }
                    }
                    // An owned key finishes its bookkeeping like a downloader result. A key not
                    // owned here still produces a DOWNLOADED broadcast so that listeners hear of
                    // it.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ValraDex.albukhari_Mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.ValraDex.albukhari_Mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * An empty or null name is ignored, and a null cache removes the name's entry. For example,
     * registerCache("a", null) drops "a" from the registry.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry != null) {
            if (cache != null) cacheRegistry.put(fileName, cache);
            else cacheRegistry.remove(fileName);
        }
    }

    /**
     * Stores the flag "notfound_" plus the file name in this service's private preferences.
     * loadAndMerge reads that flag and skips files that carry it.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Nothing happens for an empty name, a null map, or a name that is already being saved.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, so findCache returns this map under that name
            // while the save runs.
            registerCache(fileName, cache);
            intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME", fileName);
            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();
            // startForegroundService is used because a plain background start of a service is
            // restricted on newer Android versions.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A map already in the registry is reused and takes over the listeners. With merge set,
     * entries from the previous current map are merged into it. When nothing is registered, a new
     * map (holding the previous entries when merge is set) is installed at once and filled later
     * by an asynchronous load.
     */
    private void selectCache(String fileName, boolean merge) {
        AudioCacheMap found = findCache(fileName);
        if (found == null) {
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            // The new map gets the status listener at once, so changes made before the load
            // completes still stamp lastChangeTime.
            currentCache.statusListener = statusListener;
            if (merge && previous != null) currentCache.mergeFrom(previous);
            registerCache(fileName, currentCache);
            // loadCache skips the request when the same name is already loading, so a repeated
            // select does not start two loads.
            loadCache(fileName);
        } else {
            found.deleteListener = cacheDeleteListener;
            found.statusListener = statusListener;
            if (merge && currentCache != null && found != currentCache) {
                found.mergeFrom(currentCache);
            }
            currentCache = found;
        }
        // Set in both branches, after the map is chosen, so currentFileName and currentCache
        // always change together.
        currentFileName = fileName;
    }

    // Merges the current cache into the one loaded from fileName, then deletes that file and marks it as gone.
    private boolean mergeAndDelete(String fileName) {
        // The file being merged must differ from the current file; merging the current file into
        // itself returns false at once.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap found = findCache(fileName);
            // Only a map the registry holds under that name is merged. With no such map, false is
            // returned and nothing is deleted.
            if (found != null) {
                if (found != null) {
                    found.deleteListener = cacheDeleteListener;
                    found.statusListener = statusListener;
                    if (found != currentCache && currentCache != null) {
                        found.mergeFrom(currentCache);
                    }
                    currentCache = found;
                    // The merged map replaces the registry entry of the current file, because it
                    // now holds that file's entries too.
                    registerCache(currentFileName, currentCache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The file is deleted asynchronously, and a failure is reported only as an ERROR
                // broadcast.
                File file = getFileStreamPath(fileName);
                final String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (!success) {
                                broadcastErrorMessage(absolutePath, getString(R.string.unable_to_delete_file, absolutePath));
                            }
                        }
                    }).execute(absolutePath);
                }
                // The merged file is flagged and removed from the registry, so loadAndMerge will
                // not load it again.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty name, or while no map has been registered yet.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Saves only when changes are newer than the last successful save; saveCache saves without
     * this check.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Sent when download finds the URI already cached and its file on disk, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.ValraDex.albukhari_Mp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * lastSaveTime is set only when AudioCacheSaver reports SAVED for the file in savingFileName,
     * to the time that save started.
     * A cancelled or failed save leaves the cache counted as changed.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates change the same notification. setOnlyAlertOnce
     * keeps those updates silent, and the channel "audio_cache" is created in onCreate on Android
     * O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Returns the part after the last '/' (or, failing that, the last '\').
    private static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex < 0) {
            separatorIndex = path.lastIndexOf('\\');
        }
        if (separatorIndex >= 0) {
            path = path.substring(separatorIndex + 1);
        }
        return path;
    }

    /**
     * Saves the current map under the given name whether or not anything changed.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * A set, so a URI reported more than once is stored once.
     */
    private void trackPendingDownload(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns -1 when no map is set (after onDestroy); otherwise the value comes from the map.
     */
    @Override
    public final int getProgress(String fromUri) {
        return currentCache != null ? currentCache.getProgress(fromUri) : -1;
    }

    public final void setProgress(String fromUri, int progress) {
        if (currentCache != null) currentCache.setProgress(fromUri, progress);
    }

    public final void setProgressState(String fromUri, int progress, CacheItem.CacheState state) {
        if (currentCache != null) currentCache.setProgressState(fromUri, progress, state);
    }

    public final void setState(String fromUri, CacheItem.CacheState state) {
        if (currentCache != null) currentCache.setState(fromUri, state);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.ValraDex.albukhari_Mp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shorthand that does not force a new download and passes no autoplay intent.
     */
    public final boolean download(String fromUri, boolean autoplay) {
        return download(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, already on disk, or queued now. Returns false
     * for a null, empty or unconnected request. Only a queued download starts the foreground
     * notification.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending is not requested again; this call only reports success.
        if (isPendingDownload(fromUri)) {
            return true;
        } else {
            if (currentCache != null && fromUri != null && fromUri.length() > 0) {
                // Without overwrite, a cached URI whose file still exists is reported READY and
                // ALREADY_IN_CACHE. If that file is gone, the code falls through to a new
                // download.
                if (!overwrite && currentCache.isCached(fromUri)) {
                    String path = currentCache.getFilePath(fromUri);
                    if (new File(path).exists()) {
                        currentCache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        return true;
                    }
                }
                if (ConnectivityHelper.isConnected()) {
                    // The notification starts before QUEUED is set and is counted in
                    // activeDownloadCount. Its matching decrement comes from a final downloader or
                    // updater broadcast.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
                    new File(currentCache.getDirectory()).mkdirs();
                    // The item's path is set to its temp path before TO_PATH is read back through
                    // getFilePath.
                    currentCache.setPath(fromUri, currentCache.getTempPath(fromUri));
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI", fromUri);
                    intent.putExtra("com.ValraDex.albukhari_Mp3.extra.TO_PATH", currentCache.getFilePath(fromUri));
                    intent.putExtra("com.ValraDex.albukhari_Mp3.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ValraDex.albukhari_Mp3.extra.AUTOPLAY", autoplay);
                    // This tag is what the receivers compare with currentFileName to compute
                    // isCurrent.
                    intent.putExtra("com.ValraDex.albukhari_Mp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.ValraDex.albukhari_Mp3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.ValraDex.albukhari_Mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decides whether the cached-file shortcut above is skipped.
                    intent.putExtra("com.ValraDex.albukhari_Mp3.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // Responses of type text/html are listed as unacceptable to the downloader.
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.ValraDex.albukhari_Mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    // Tracked after the request goes out, so a second call for the same URI
                    // returns true early.
                    trackPendingDownload(fromUri);
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public final CacheItem.CacheState getState(String fromUri) {
        return currentCache != null ? currentCache.getState(fromUri) : CacheItem.CacheState.NONE;
    }

    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.ValraDex.albukhari_Mp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setKeep(String fromUri, boolean keep) {
        if (currentCache != null) currentCache.setKeep(fromUri, keep);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A request for the file already loading is dropped. Starting a load also clears a waiting
     * pendingLoadFileName with the same name, so that file is not loaded twice.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * The URI or path goes in the FILE extra and the readable text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.albukhari_Mp3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE set; the loader receiver
     * then merges it through mergeAndDelete. Files flagged as not found and the current file are
     * skipped. loadingFileName is not set, so these requests are not deduplicated.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean skip = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) skip = prefs.getBoolean("notfound_" + fileName, false);
            }
            if (!skip && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME", fileName);
                intent.putExtra("com.ValraDex.albukhari_Mp3.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Reselecting the current file does nothing. With a named current file, its map is registered
     * and saved before the switch, and the new file is selected without a merge. With no name yet,
     * the unnamed map's entries are merged into the new file's map.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCache(currentFileName, currentCache);
                    saveCache(currentFileName);
                } else {
                    selectCache(fileName, true);
                    return;
                }
            }
            selectCache(fileName, false);
        }
    }

    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Sends a cancel only for QUEUED or DOWNLOADING items. The state and count change later, when
     * the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ValraDex.albukhari_Mp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.ValraDex.albukhari_Mp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ValraDex.albukhari_Mp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final boolean delete(final String fromUri) {
        // Requires connectivity and a cached URI. The result is true as soon as the request is
        // accepted, before the asynchronous delete finishes.
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && ConnectivityHelper.isConnected() && currentCache.isCached(fromUri)) {
            final String path = currentCache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                currentCache.setKeep(fromUri, false);
                                currentCache.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    currentCache.setKeep(fromUri, false);
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public final CacheItem getItem(String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isDownloaded(String fromUri) {
        return currentCache != null ? currentCache.isDownloaded(fromUri) : false;
    }

    public final boolean isCached(String fromUri) {
        return currentCache != null ? currentCache.isCached(fromUri) : false;
    }

    public final String getFilePath(String fromUri) {
        return currentCache != null ? currentCache.getFilePath(fromUri) : "";
    }

    public final String getFileName(String fromUri) {
        return currentCache != null ? currentCache.getFileName(fromUri) : "";
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new binder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the static directory shared by all AudioCacheMap instances to this app's external
        // podcasts directory.
        AudioCacheMap.directory = getExternalFilesDir(android.os.Environment.DIRECTORY_PODCASTS);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the low-importance channel shows no
        // badge, lights, vibration or lock-screen content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }
        // The status listener is attached whether or not the map was replaced, so status changes
        // on this map reach the service.
        currentCache.statusListener = statusListener;
        // Each receiver is registered only if its field is null, which keeps a receiver from being
        // registered twice.
        if (this.fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.albukhari_Mp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ValraDex.albukhari_Mp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.albukhari_Mp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A new instance starts with no save in flight, so startSaving is not blocked by
                // an old name.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.albukhari_Mp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ValraDex.albukhari_Mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ValraDex.albukhari_Mp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.albukhari_Mp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.albukhari_Mp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ValraDex.albukhari_Mp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.albukhari_Mp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Receivers are unregistered before the final save, so broadcasts arriving during teardown
        // no longer change state.
        if (this.fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Changes not yet saved start one last save before the map is released.
        saveCurrentCache();
        if (currentCache != null) {
            // The map can still be held in the static registry, so its listeners are cleared so it
            // no longer calls back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override // android.app.Service, android.content.ComponentCallbacks
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START does nothing beyond starting the service, and SET_ITEM is ignored.
        String action = intent.getAction();
        if (!action.equals("com.ValraDex.albukhari_Mp3.AudioCache.action.START")) {
            if (action.equals("com.ValraDex.albukhari_Mp3.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current file name.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
                // hasUnsavedChanges is true.
                if (!intent.getBooleanExtra("com.ValraDex.albukhari_Mp3.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(fileName);
                }
            } else if (action.equals("com.ValraDex.albukhari_Mp3.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                loadCache(fileName);
            } else if (!action.equals("com.ValraDex.albukhari_Mp3.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.ValraDex.albukhari_Mp3.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI"),
                            intent.getBooleanExtra("com.ValraDex.albukhari_Mp3.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.ValraDex.albukhari_Mp3.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.ValraDex.albukhari_Mp3.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.ValraDex.albukhari_Mp3.AudioCache.action.DELETE")) {
                    delete(intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override // android.app.Service
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    /**
     * Handles AudioCacheSaver results for the file in savingFileName only. Each outcome clears
     * savingFileName and then starts any load that waited for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.albukhari_Mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A change made while the save ran is newer than the save and stays unsaved.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // The load that waited for this save runs only now, after the save has ended.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.ValraDex.albukhari_Mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.ValraDex.albukhari_Mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Used for both cancelled saves and cancelled loads; the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader results. Loads requested by loadAndMerge carry MERGE_AND_DELETE and
     * go through mergeAndDelete; plain loads are adopted only if their file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.albukhari_Mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.ValraDex.albukhari_Mp3.extra.MERGE_AND_DELETE", false)) {
                        // A successful merge counts as a change, so the merged entries are saved
                        // later. When the merge returns false, nothing further happens.
                        if (mergeAndDelete(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            return;
                        }
                    } else if (fileName.equals(currentFileName)) {
                        selectCache(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.ValraDex.albukhari_Mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ValraDex.albukhari_Mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME");
                // A merge source that does not exist is only flagged, so loadAndMerge skips it
                // next time; no error is broadcast.
                if (intent.getBooleanExtra("com.ValraDex.albukhari_Mp3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.ValraDex.albukhari_Mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME");
                // Errors from merge requests are ignored; only the plain load in loadingFileName
                // reports an error.
                if (!intent.getBooleanExtra("com.ValraDex.albukhari_Mp3.extra.MERGE_AND_DELETE", false)
                        && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
}
