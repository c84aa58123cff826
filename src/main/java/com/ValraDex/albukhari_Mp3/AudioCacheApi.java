package com.ValraDex.albukhari_Mp3;

/**
 * What the list adapter needs from a download cache: the state and saved progress of a track,
 * without binding it to AudioCacheService.
 */
public interface AudioCacheApi {
    /** The saved playback position in milliseconds, -1 when none is known. */
    int getProgress(String uri);

    CacheItem.CacheState getState(String uri);

    /**
     * Called only after a state has actually changed; the call can come from a worker thread.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
