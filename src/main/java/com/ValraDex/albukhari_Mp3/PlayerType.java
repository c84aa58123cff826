package com.ValraDex.albukhari_Mp3;

/**
 * How the episode screen plays a remote episode by default: stream it, or download it to the
 * cache and play the file. The names are the values the settings' list stores.
 */
public enum PlayerType {
    /**
     * Renaming a constant stops values the settings already stored from matching.
     */
    STREAM,
    DOWNLOAD
}
