package com.ValraDex.albukhari_Mp3;

import android.os.Environment;

public final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * Downloads go to external storage, which must be mounted writable.
     */
    public static boolean isExternalStorageAvailable() {
        // Read-only, removed and shared states all give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
