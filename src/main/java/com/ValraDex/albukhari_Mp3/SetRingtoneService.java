/*
 * Handles each request on the IntentService worker thread, one intent at a time. It reads the
 * item, asset folder and sound type from the intent and opens a source: the episode's file on the
 * phone if there is one, else its bundled asset. It copies that source into the public folder for
 * the sound type, records the copy in the media store as that type, and then makes it the default.
 * A failing step sends ERROR with a message and stops, and success sends RINGTONE_SET. Both
 * broadcasts carry the type and the item, so the receiver can tell which request finished.
 */
package com.ValraDex.albukhari_Mp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an episode the phone's ringtone, notification or alarm sound: copies its audio into the
 * shared folder for that sound type, adds the copy to the media store as that type and sets it as
 * the default. The result is announced with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The first three are intent extra keys and ERROR_MESSAGE is an extra key too; RINGTONE_SET
     * and ERROR are local broadcast actions.
     */
    public static final String AUDIO_ITEM = "com.ValraDex.albukhari_Mp3.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.ValraDex.albukhari_Mp3.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.ValraDex.albukhari_Mp3.SetRingtoneService.RINGTONE_TYPE";
    public static final String ERROR_MESSAGE = "com.ValraDex.albukhari_Mp3.SetRingtoneService.ERROR_MESSAGE";
    public static final String RINGTONE_SET = "com.ValraDex.albukhari_Mp3.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.ValraDex.albukhari_Mp3.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type reads as -1, which getDirectoryName and addToMediaStore both treat as an
        // alarm.
        int type = intent.getIntExtra(RINGTONE_TYPE, -1);
        String title = item.title != null ? item.title : "";
        String directoryName = getDirectoryName(type);
        // A file on the phone is preferred over the asset copy bundled with the app.
        File source = findFile(item);
        String fileName;
        InputStream in;
        try {
            if (source != null) {
                fileName = source.getName();
                in = new FileInputStream(source);
            } else if (item.isAsset()) {
                // For example, the folder "audio" and the uri "x.mp3" open the asset "audio/x.mp3"
                // and name the copy "x.mp3"; an empty folder opens "x.mp3".
                fileName = new File(item.uri).getName();
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                // Nothing on the phone to copy: a remote episode never downloaded, or a local file gone.
                broadcastError(item, type, getString(R.string.set_ringtone_error_no_source, title));
                return;
            }
        } catch (IOException e) {
            // Opening the file or the asset failed, which is reported the same way as having no
            // source.
            broadcastError(item, type, getString(R.string.set_ringtone_error_no_source, title));
            return;
        }
        // The same file name lands on the same path, so setting an episode again overwrites the
        // earlier copy and reuses its media store row.
        File target = new File(Environment.getExternalStoragePublicDirectory(directoryName), fileName);
        try {
            // copy closes in even when it fails, so in needs no closing here.
            copy(in, target);
        } catch (IOException e) {
            broadcastError(item, type, getString(R.string.set_ringtone_error_copy, title));
            return;
        }
        // The media store title falls back to the file name when the episode has none.
        Uri newUri = addToMediaStore(target, title.length() > 0 ? title : fileName, type, directoryName);
        if (newUri == null) {
            broadcastError(item, type, getString(R.string.set_ringtone_error_default, title));
            return;
        }
        // Runs only after the row exists, because the default is stored as the row's content URI.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        Intent done = new Intent(RINGTONE_SET);
        // Local broadcasts are matched against IntentFilter categories, so a receiver's filter
        // must list CATEGORY_DEFAULT.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(RINGTONE_TYPE, type);
        done.putExtra(AUDIO_ITEM, item);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    private static String getDirectoryName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        default:
            // Every type other than ringtone and notification, including -1, uses the alarms
            // folder.
            return Environment.DIRECTORY_ALARMS;
        }
    }

    /** The downloaded copy of a remote episode, or a local episode's own file; null when none. */
    private static File findFile(AudioItem item) {
        File file = null;
        if (item.isRemote()) {
            // The path AudioCacheMap.EMPTY gives for the uri; it counts only if a file is there.
            file = new File(AudioCacheMap.EMPTY.getFilePath(item.uri));
        } else if (item.isLocal()) {
            file = new File(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        // A missing path or a directory gives null, so the caller moves on to the asset.
        return file != null && file.isFile() ? file : null;
    }

    private static void copy(InputStream in, File target) throws IOException {
        // The mkdirs result is not checked; if the folder cannot be made, FileOutputStream throws
        // IOException.
        target.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            // The input is always closed here, so callers hand over their stream.
            in.close();
        }
    }

    /**
     * The media store row for the copy, marked as the given sound type. A row already there for the
     * same file is updated rather than replaced, so a default that points at it keeps working.
     */
    @SuppressWarnings("deprecation")
    private Uri addToMediaStore(File file, String title, int type, String directoryName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Sets exactly one type flag, for example IS_ALARM for TYPE_ALARM or -1.
        values.put(type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : MediaStore.Audio.AudioColumns.IS_ALARM, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        String path = file.getAbsolutePath();
        ContentResolver resolver = getContentResolver();
        // Picks the internal or the external audio table from the path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        try {
            String existingId = queryFirst(resolver, contentUri, MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            if (existingId == null) {
                // Copies the values so _data stays out of those used for the update and for the
                // insert in the catch block.
                ContentValues withPath = new ContentValues(values);
                withPath.put(MediaStore.MediaColumns.DATA, path);
                try {
                    return resolver.insert(contentUri, withPath);
                } catch (IllegalArgumentException e) {
                    // A scoped storage media store refuses _data and names the row's file itself, so
                    // that file gets the copy's bytes too; a row it made before is found by folder and title.
                    existingId = queryFirst(resolver, contentUri, MediaStore.MediaColumns._ID,
                            MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.TITLE + "=?",
                            new String[] { directoryName + "/", title });
                    if (existingId == null) {
                        // With no earlier row, the store is given a name and folder, picks the
                        // file itself, and its path is read back from _data.
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName + "/");
                        Uri newUri = resolver.insert(contentUri, values);
                        String chosenPath = newUri != null
                                ? queryFirst(resolver, newUri, MediaStore.MediaColumns.DATA, null, null) : null;
                        if (chosenPath == null) {
                            return null;
                        }
                        // The copy went to the public folder, but the row points at the store's
                        // chosen file, so the bytes are copied there too.
                        copy(new FileInputStream(file), new File(chosenPath));
                        return newUri;
                    }
                }
            }
            // existingId comes from either lookup; updating keeps the row id, so a default that
            // already points at it stays valid.
            Uri existing = ContentUris.withAppendedId(contentUri, Long.parseLong(existingId));
            resolver.update(existing, values, null, null);
            return existing;
        } catch (IOException | RuntimeException e) {
            // Any failure, including a bad id in parseLong, gives null, and the caller then sends
            // the default error.
            return null;
        }
    }

    /** The column's value in the first matching row, or null when there is none. */
    private static String queryFirst(ContentResolver resolver, Uri uri, String column, String selection,
            String[] selectionArgs) {
        Cursor cursor = resolver.query(uri, new String[] { column }, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row counts; any further matches are ignored.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private void broadcastError(AudioItem item, int type, String message) {
        Intent error = new Intent(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(ERROR_MESSAGE, message);
        error.putExtra(RINGTONE_TYPE, type);
        error.putExtra(AUDIO_ITEM, item);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
