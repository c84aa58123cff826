package com.ValraDex.albukhari_Mp3;

/** How a metadata task reports to the screen; every call arrives on the main thread. */
public interface TaskCallbacks {
    void progressDialogShown();

    void onCancelled();

    /**
     * StreamInfo.empty() means nothing was found; compare by identity.
     */
    void onPostExecute(StreamInfo streamInfo);
}
