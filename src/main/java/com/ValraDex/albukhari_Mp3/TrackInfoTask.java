package com.ValraDex.albukhari_Mp3;

import android.os.AsyncTask;

/**
 * The one type the screen keeps for whichever track info lookup is running, so its progress
 * dialog and onDestroy can cancel it without knowing which kind it is. AsyncTask delivers
 * onPostExecute and onCancelled on the main thread, where the subclasses call their callbacks.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
}
