package com.ValraDex.albukhari_Mp3;

/**
 * How a live stream's status lookup reports to the screen; every call arrives on the main thread.
 * The raw status page comes along so the screen can skip asking again for the same stream.
 */
public interface StreamTaskCallbacks {
    void progressDialogShown();

    void onCancelled();

    /**
     * From RemoteMetadataTask, html is null unless a status page was read.
     */
    void onPostExecute(StreamInfo streamInfo, String html);
}
