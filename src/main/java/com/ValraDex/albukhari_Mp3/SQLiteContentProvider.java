package com.ValraDex.albukhari_Mp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    // Transaction flag, kept per thread.
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
