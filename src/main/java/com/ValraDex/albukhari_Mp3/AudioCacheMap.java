package com.ValraDex.albukhari_Mp3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries by track uri, oldest first. Savers and the updater use a map on worker threads
 * while the service changes it on the main thread, so every access holds the map's lock; the
 * listeners are called after the lock is released, since they broadcast and may call back in.
 */
public class AudioCacheMap {
    /** Stands for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * Each call reads the listener once into a local, so a listener cleared meanwhile is never
     * called through a null reference.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * Entry count above which trim drops entries; EMPTY has 0, so every entry added to it is
     * trimmed unless it is kept, queued or downloading.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** True when the entry is kept, i.e. its file belongs in the cache. */
    public boolean isCached(String uri) {
        synchronized (this) {
            CacheItem item = entries.get(uri);
            return item != null && item.keep;
        }
    }

    /** True when the map has any entry for the uri. */
    public boolean isDownloaded(String uri) {
        synchronized (this) {
            return entries.containsKey(uri);
        }
    }

    public CacheItem.CacheState getState(String uri) {
        synchronized (this) {
            CacheItem item = entries.get(uri);
            return item != null ? item.state : CacheItem.CacheState.NONE;
        }
    }

    public void setState(String uri, CacheItem.CacheState state) {
        setProgressState(uri, null, state);
    }

    public int getProgress(String uri) {
        synchronized (this) {
            CacheItem item = entries.get(uri);
            return item != null ? item.progress : -1;
        }
    }

    public void setProgress(String uri, int progress) {
        setProgressState(uri, progress, null);
    }

    public void setProgressState(String uri, int progress, CacheItem.CacheState state) {
        setProgressState(uri, Integer.valueOf(progress), state);
    }

    /** A null progress or state leaves that field as it is. */
    private void setProgressState(String uri, Integer progress, CacheItem.CacheState state) {
        // The change is decided under the lock, but the listener is called outside it and after
        // trim.
        boolean changed = false;
        synchronized (this) {
            CacheItem item = obtain(uri);
            // A null or empty uri is ignored without notice.
            if (item == null) return;
            if (progress != null) item.progress = progress;
            // Setting the state it already has sends no notification.
            if (state != null && state != item.state) {
                item.state = state;
                changed = true;
            }
        }
        // obtain may have added an entry, which can take the map past capacity.
        trim();
        if (changed) notifyStatus(uri, state);
    }

    public void setKeep(String uri, boolean keep) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item == null) return;
            item.keep = keep;
        }
        // An entry let go may be the one past capacity.
        trim();
    }

    public void setPath(String uri, String path) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item != null) item.path = path;
        }
        trim();
    }

    /** Records a finished download: kept, DOWNLOADED, at path (whose name becomes the file name). */
    void markDownloaded(String uri, String path) {
        // Notifies only when the state was not DOWNLOADED already; keep and the path are updated
        // either way.
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item == null) return;
            item.keep = true;
            item.path = path;
            // A path such as "/a/b/track.mp3" gives the file name "track.mp3".
            item.fileName = new File(path).getName();
            changed = item.state != CacheItem.CacheState.DOWNLOADED;
            item.state = CacheItem.CacheState.DOWNLOADED;
        }
        trim();
        if (changed) notifyStatus(uri, CacheItem.CacheState.DOWNLOADED);
    }

    /** A copy of the entry, or an empty item when there is none. */
    public CacheItem getItem(String uri) {
        synchronized (this) {
            CacheItem item = entries.get(uri);
            // A copy, so callers cannot change the entry outside the lock.
            return item != null ? item.copy() : CacheItem.empty();
        }
    }

    /** The app's own external files folder, which needs no permission; the cache service sets it in onCreate. */
    static File directory;

    /**
     * Requires directory to be set first; until then this throws NullPointerException.
     */
    public String getDirectory() {
        return directory.getPath();
    }

    /**
     * The file of a uri in the cache directory. An unknown key goes through getFileName, which
     * leaves a bare file name as it is, so an entry's fileName resolves to the entry's file.
     */
    public String getFilePath(String uriOrFileName) {
        String fileName;
        synchronized (this) {
            CacheItem item = entries.get(uriOrFileName);
            // An empty stored file name counts as none.
            fileName = item != null && item.fileName != null && item.fileName.length() > 0 ? item.fileName : getFileName(uriOrFileName);
        }
        // The path is built outside the lock; only the name lookup needs it.
        return new File(getDirectory(), fileName).getPath();
    }

    /** The last path segment without query or fragment; applying it twice changes nothing. */
    public String getFileName(String uri) {
        if (uri == null) return "";
        String name = uri;
        int cut = name.indexOf('#');
        if (cut >= 0) name = name.substring(0, cut);
        cut = name.indexOf('?');
        if (cut >= 0) name = name.substring(0, cut);
        // With no '/', lastIndexOf gives -1 and the whole string is kept.
        name = name.substring(name.lastIndexOf('/') + 1);
        // A uri ending in '/' has no name of its own; its hash keeps files of such uris apart.
        return name.length() > 0 ? name : "audio_" + Integer.toHexString(uri.hashCode());
    }

    /** Where FileDownloader writes the uri's file until it is complete. */
    public String getTempPath(String uri) {
        return getFilePath(uri) + FileDownloader.TEMP_SUFFIX;
    }

    /**
     * Takes in the other map's entries. For a uri both hold, what the other map knows wins (its
     * state unless NONE, its progress unless unknown), and a kept entry stays kept.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock alone, so the two locks are never held
        // together and no lock order between maps is needed.
        List<CacheItem> items = new ArrayList<>();
        List<String> uris = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
                uris.add(entry.getKey());
                items.add(entry.getValue().copy());
            }
        }
        List<String> changedUris = new ArrayList<>();
        List<CacheItem.CacheState> changedStates = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < uris.size(); i++) {
                CacheItem from = items.get(i);
                CacheItem item = obtain(uris.get(i));
                // A merge can set keep but never clear it.
                item.keep |= from.keep;
                if (from.fileName != null) item.fileName = from.fileName;
                if (from.path != null) item.path = from.path;
                // A negative progress means unknown and leaves this map's value.
                if (from.progress >= 0) item.progress = from.progress;
                if (from.state != CacheItem.CacheState.NONE && from.state != item.state) {
                    item.state = from.state;
                    changedUris.add(uris.get(i));
                    changedStates.add(from.state);
                }
            }
        }
        trim();
        for (int i = 0; i < changedUris.size(); i++) notifyStatus(changedUris.get(i), changedStates.get(i));
    }

    /** Writes the entries as JSON. */
    public void save(File file) throws IOException {
        // The whole text is built first, so a JSONException leaves the file untouched and the lock
        // is not held while writing.
        String text;
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject json = new JSONObject();
                    json.put("uri", entry.getKey());
                    json.put("keep", item.keep);
                    if (item.fileName != null) json.put("fileName", item.fileName);
                    if (item.path != null) json.put("path", item.path);
                    json.put("state", item.state.name());
                    json.put("progress", item.progress);
                    array.put(json);
                }
            }
            text = new JSONObject().put("entries", array).toString();
        } catch (JSONException e) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException(e.toString());
        }
        OutputStream out = new FileOutputStream(file);
        try {
            // Written as UTF-8, the encoding load reads.
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Reads a map written by save; FileNotFoundException when there is no file. */
    public static AudioCacheMap load(File file, int capacity) throws IOException {
        // The whole file is read into memory; the loop is needed because one read may return fewer
        // bytes than asked for.
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                int count = in.read(bytes, read, bytes.length - read);
                // A file that shrinks while being read ends with this error instead of leaving
                // bytes unfilled.
                if (count < 0) throw new IOException("Unexpected end of " + file);
                read += count;
            }
        } finally {
            in.close();
        }
        // The loaded map has no delete listener; whoever takes it sets one if deletions are to be
        // reported.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONObject(new String(bytes, "UTF-8")).getJSONArray("entries");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.keep = json.optBoolean("keep");
                item.fileName = json.has("fileName") ? json.getString("fileName") : null;
                item.path = json.has("path") ? json.getString("path") : null;
                // valueOf throws IllegalArgumentException for an unknown state name, which is
                // reported below as an unreadable file.
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                // A download running when the map was saved died with its process; queued
                // again, it resumes through the list's cache sync when the network allows.
                if (item.state == CacheItem.CacheState.DOWNLOADING) item.state = CacheItem.CacheState.QUEUED;
                // A missing progress reads as -1, unknown.
                item.progress = json.optInt("progress", -1);
                // Loading does not trim: a file with more entries than capacity keeps them all
                // until the next change.
                map.entries.put(json.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file + ": " + e);
        }
        return map;
    }

    /** The uri's entry, added as the newest when missing; null for no uri. */
    private CacheItem obtain(String uri) {
        if (uri == null || uri.length() == 0) return null;
        CacheItem item = entries.get(uri);
        if (item == null) {
            // A new entry goes last in insertion order, so it is trimmed last; later updates do
            // not move an entry.
            item = new CacheItem();
            item.fileName = getFileName(uri);
            entries.put(uri, item);
        }
        return item;
    }

    /**
     * Past capacity, drops the oldest entries that are neither kept nor being downloaded (a
     * running download still needs its entry) and deletes their files.
     */
    private void trim() {
        List<String> droppedUris = new ArrayList<>();
        List<String> droppedPaths = new ArrayList<>();
        synchronized (this) {
            // Skipped entries still count, so excess can stay above zero: with capacity 10 and 12
            // entries all kept, nothing is dropped.
            int excess = entries.size() - capacity;
            for (Iterator<Map.Entry<String, CacheItem>> it = entries.entrySet().iterator(); excess > 0 && it.hasNext(); ) {
                Map.Entry<String, CacheItem> entry = it.next();
                CacheItem item = entry.getValue();
                if (item.keep || item.state == CacheItem.CacheState.QUEUED || item.state == CacheItem.CacheState.DOWNLOADING) continue;
                String fileName = item.fileName != null && item.fileName.length() > 0 ? item.fileName : getFileName(entry.getKey());
                // Removed through the iterator; removing from the map directly during iteration
                // would throw ConcurrentModificationException.
                it.remove();
                excess--;
                droppedUris.add(entry.getKey());
                droppedPaths.add(new File(getDirectory(), fileName).getPath());
            }
        }
        // Files are deleted after the lock is released, so disk work and the listener never run
        // under it.
        for (int i = 0; i < droppedUris.size(); i++) {
            File file = new File(droppedPaths.get(i));
            // Entries that never had a file (streamed tracks) go without a word.
            if (!file.exists()) continue;
            boolean success = file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) listener.onDeleted(droppedUris.get(i), droppedPaths.get(i), success);
        }
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, state);
    }
}
