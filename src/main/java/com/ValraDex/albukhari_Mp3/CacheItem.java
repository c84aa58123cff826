package com.ValraDex.albukhari_Mp3;

import android.content.Context;

/**
 * One track's entry in an AudioCacheMap. Instances handed out by the map are copies, so reading
 * them on a worker thread needs no lock.
 */
public class CacheItem {
    public boolean keep;
    public String fileName;
    public String path;
    public CacheState state = CacheState.NONE;
    /**
     * Starts at -1, below any real position in ms.
     */
    public int progress = -1;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR;

        public String getDescription(Context context) {
            switch (this) {
                case QUEUED: return context.getString(R.string.cache_state_queued);
                case DOWNLOADING: return context.getString(R.string.status_downloading);
                case DOWNLOADED: return context.getString(R.string.cache_state_downloaded);
                case READY: return context.getString(R.string.cache_state_ready);
                case STREAMING: return context.getString(R.string.cache_state_streaming);
                case PLAYING: return context.getString(R.string.cache_state_playing);
                case PAUSED: return context.getString(R.string.cache_state_paused);
                case STOPPED: return context.getString(R.string.cache_state_stopped);
                case CANCELLED: return context.getString(R.string.cache_state_cancelled);
                case ERROR: return context.getString(R.string.cache_state_error);
                // NONE has no description and shows as the empty string.
                default: return "";
            }
        }
    }

    /** A fresh item each time, because callers may change the fields of what they get. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies each field; the Strings are immutable, so the copy stays independent of the map's
     * entry.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.keep = keep;
        item.fileName = fileName;
        item.path = path;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
