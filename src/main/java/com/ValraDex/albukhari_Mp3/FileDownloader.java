/*
 * Fetches one uri per queued request into a ".part" file beside the target path and renames it
 * onto the target only after the whole body has been written. Cancel requests are handled in
 * onStartCommand, so they take effect while a download is running or still waiting. They store a
 * timestamp per uri, which onHandleIntent checks before it starts and after each read. Every state
 * change, progress step and error goes out as a local broadcast built by newBroadcast, which
 * echoes the request's uri, path, cache filename and autoplay extras.
 */
package com.ValraDex.albukhari_Mp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri per intent, in order, into a temporary file beside the target that is
 * renamed only when complete, so a file at the target path is always a whole download.
 */
public class FileDownloader extends IntentService {
    /**
     * A download in progress lives at the target path plus this suffix, so a half-written body
     * never sits at the target path itself.
     */
    static final String TEMP_SUFFIX = ".part";

    private static final String PREFIX = "com.ValraDex.albukhari_Mp3.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    private static final int BUFFER_SIZE = 8 * 1024;
    /**
     * A progress broadcast goes out once at least 64 KB more has been written since the last one,
     * so a 1 MB body gives about 16 besides the first and last.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * onStartCommand sees a cancel at once, while downloads wait their turn. It records the
     * cancel's TIMESTAMP under its uri, and every download of that uri requested no later (the
     * running one or one still queued) is cancelled; later requests are not.
     */
    private final Map<String, Long> cancelTimestamps = new ConcurrentHashMap<>();

    public FileDownloader() {
        // IntentService uses this name for its single worker thread, which runs each
        // onHandleIntent call in turn.
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A later cancel for the same uri replaces the earlier timestamp, and a cancel without
            // a TIMESTAMP stores 0.
            cancelTimestamps.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        // The cancel intent is still queued, so it also reaches the worker thread, where
        // onHandleIntent drops it at once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has done its work in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // This runs before the target check, so a cancelled request reports CANCELLED even when
        // its file already exists.
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File target = new File(toPath);
        // A file at the target is a finished download (see the class comment).
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File temp = new File(toPath + TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);
            // Only 200 counts as success; any other code is reported with its reason, for example
            // "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                String reason = connection.getResponseMessage();
                broadcastError(intent, "HTTP " + code + (reason != null ? " " + reason : ""));
                return;
            }
            String type = connection.getContentType();
            if (type != null) {
                // Parameters are stripped before the comparison, so "Audio/MPEG; charset=x" is
                // compared as "audio/mpeg".
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String refusedType : intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)) {
                    if (type.equalsIgnoreCase(refusedType)) {
                        broadcastError(intent, "Refused type " + type);
                        return;
                    }
                }
            }
            // getContentLengthLong needs API 24; the int form covers what the cache service shows.
            long total = connection.getContentLength();
            long written = 0;
            InputStream in = connection.getInputStream();
            // FileOutputStream truncates any ".part" file left by an earlier attempt, so each
            // download starts from byte zero.
            OutputStream out = new FileOutputStream(temp);
            try {
                broadcastProgress(intent, 0, total);
                long reported = 0;
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // The check runs after each read and before the write, so a cancel takes
                    // effect within one buffer. The partial file is deleted, and the target is
                    // left as it was.
                    if (isCancelled(intent)) {
                        out.close();
                        temp.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    written += count;
                    if (written - reported >= PROGRESS_STEP) {
                        reported = written;
                        broadcastProgress(intent, written, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // When the server sends no length, getContentLength gives -1, so the final report uses
            // the written count as the total. For example, 300000 bytes with no length are
            // reported as 300000 of 300000.
            broadcastProgress(intent, written, total >= 0 ? total : written);
            // A file still at the target, such as one replaced under OVERWRITE, is removed first
            // so the finished file takes its place.
            target.delete();
            if (!temp.renameTo(target)) {
                temp.delete();
                broadcastError(intent, "Unable to rename " + temp + " to " + target);
                return;
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Any I/O failure, a timeout included, discards the partial file. An exception without
            // a message is reported by its toString instead.
            temp.delete();
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCancelled(Intent intent) {
        // A request is cancelled when its own TIMESTAMP is no later than the stored one. For
        // example, a cancel stamped 500 stops requests stamped 400 and 500, but not 600.
        Long cancelTimestamp = cancelTimestamps.get(intent.getStringExtra(EXTRA_FROM_URI));
        return cancelTimestamp != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTimestamp;
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = newBroadcast(request, "PROGRESS");
        intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast(request, "ERROR");
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, name));
    }

    /** Every broadcast echoes what the receivers need to find the request again. */
    private static Intent newBroadcast(Intent request, String name) {
        // The action is the shared prefix plus the state name, such as "PROGRESS" or "ERROR".
        // Receivers filter on these actions together with the default category.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        return intent;
    }
}
