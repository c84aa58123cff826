package com.ValraDex.albukhari_Mp3;

/**
 * What a track info lookup found: a SHOUTcast server's status for a live stream, or the embedded
 * title of an episode file.
 */
public class StreamInfo {
    // Shared so the screen can tell "nothing found" apart by identity; never modify it.
    private static final StreamInfo EMPTY = new StreamInfo();

    /**
     * The server's STREAMSTATUS field, kept as the integer it sent.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts as "" rather than null, so callers can show it without a null check.
     */
    public String songTitle = "";

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
