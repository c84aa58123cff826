package com.ValraDex.albukhari_Mp3;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/** Reads an episode's embedded title with MediaMetadataRetriever, off the main thread. */
public class MetadataTask extends TrackInfoTask<String> {
    private final TaskCallbacks callbacks;

    public MetadataTask(TaskCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onPreExecute() {
        // The screen starts the task while it shows its progress dialog.
        callbacks.progressDialogShown();
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        // Only the first uri is read.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The headers overload is the one that accepts a network uri.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            // An unreachable or unreadable file just means there is nothing extra to show.
            return StreamInfo.empty();
        } finally {
            // Released on every path, the empty result included.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        callbacks.onPostExecute(streamInfo);
    }

    @Override
    protected void onCancelled() {
        callbacks.onCancelled();
    }

    /** Shared with AssetMetadataTask: the embedded title, or StreamInfo.empty() without one. */
    static StreamInfo read(MediaMetadataRetriever retriever) {
        // A blank or missing title makes the whole result empty, even when a bit rate is known.
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null || title.trim().length() == 0) {
            return StreamInfo.empty();
        }
        StreamInfo streamInfo = new StreamInfo();
        streamInfo.songTitle = title.trim();
        // The source answered, so the dialog reports it online, with its bit rate in kbps.
        streamInfo.status = 1;
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // The key gives bits per second, e.g. "128000" becomes 128 kbps; no value gives 0.
        streamInfo.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        return streamInfo;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release declares IOException on the SDK this builds against, so the call must catch
            // it.
            retriever.release();
        } catch (IOException e) {
            // Nothing more can be done with a retriever that fails to close.
        }
    }
}
