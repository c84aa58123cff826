package com.ValraDex.albukhari_Mp3;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports on it whether all of them are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // A failed delete does not stop the loop; every path is still tried.
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            success &= file.delete() || !file.exists();
        }
        // With no paths the result is true.
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread; callback must not be null.
        callback.onComplete(success);
    }
}
