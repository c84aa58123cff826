package com.ValraDex.albukhari_Mp3;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * The test's stand-in for the device's media store as scoped storage (API 29+) has it: an insert
 * that names its file with _data is refused; the store names the row's file itself as
 * external storage/RELATIVE_PATH/DISPLAY_NAME, adding " (1)", " (2)"... while that file exists.
 * Query and update answer with the given selection; a row's own uri ends in its id.
 */
public class ScopedMediaStore extends ContentProvider {
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so rows last only as long as this provider.
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, relative_path TEXT,"
                + " title TEXT, mime_type TEXT, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values.containsKey(MediaStore.MediaColumns.DATA)) {
            throw new IllegalArgumentException("Mutation of _data is not allowed");
        }
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // Both DISPLAY_NAME and RELATIVE_PATH must be given; the file path is built from them.
        File folder = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        File file = new File(folder, name);
        int dot = name.lastIndexOf('.');
        // If "talk.mp3" exists, this tries "talk (1).mp3", then "talk (2).mp3". A name that
        // collides must contain a dot for the split to work.
        for (int count = 1; file.exists(); count++) {
            file = new File(folder, name.substring(0, dot) + " (" + count + ")" + name.substring(dot));
        }
        // The row is a copy, so the caller's values do not gain _data.
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        // The new row id is appended to the uri. SQLiteDatabase.insert returns -1 when the insert
        // fails.
        return ContentUris.withAppendedId(uri, database.insert("audio", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query("audio", projection, rows(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update("audio", values, rows(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Only the app's mp3 copies are stored here.
        return "audio/mpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private static String rows(Uri uri, String selection) {
        // A uri ending in digits targets that one row and ignores the given selection.
        return TextUtils.isDigitsOnly(uri.getLastPathSegment()) ? "_id=" + uri.getLastPathSegment() : selection;
    }
}
