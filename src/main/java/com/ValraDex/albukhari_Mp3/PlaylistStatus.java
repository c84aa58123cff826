package com.ValraDex.albukhari_Mp3;

/** What the playlist manager last did, stored so screens can ask whether it is still busy. */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * The values come in groups per operation: a busy state, then its outcomes.
     */
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
