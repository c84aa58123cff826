package com.ValraDex.albukhari_Mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset's embedded title through its file descriptor, off the main thread. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TaskCallbacks callbacks;

    public AssetMetadataTask(TaskCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before the background work starts.
        callbacks.progressDialogShown();
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; the task closes it, so the caller must not use it
        // afterwards.
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Assets live inside the apk, so only the offset and length pick out this one.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return MetadataTask.read(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            // The retriever is released and the descriptor is closed on every path, whether the
            // read succeeds or fails.
            MetadataTask.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // The descriptor is no longer used either way.
            }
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
}
