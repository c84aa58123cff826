/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest result in a static playlist shared with callers. A load reads a file
 * through Playlist.PlaylistFile and rejects it when it is older than a maximum age. An expand
 * builds a new playlist from the current one plus four string-array resources. A save writes the
 * current or just-expanded playlist to a file. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, results go out as local broadcasts, and a cancel intent
 * handled on the main thread in onStartCommand flags the running loader or expander to stop.
 */
package com.ValraDex.albukhari_Mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast28942_PlaylistManager extends IntentService {

    public Podcast28942_PlaylistManager() {
        // The name passed to super is the name IntentService gives its worker thread.
        super(Podcast28942_PlaylistManager.class.getSimpleName());
    }

    private final static String PACKAGE_PREFIX = "com.ValraDex.albukhari_Mp3.Podcast28942.PlaylistManager";

    /**
     * These actions are handled in onHandleIntent; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    public final static String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
    public final static String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
    public final static String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";

    /**
     * Extra keys use a prefix without the Podcast28942 segment, unlike the action and broadcast
     * names, so senders and receivers must use these constants rather than rebuilding the strings.
     */
    public final static String EXTRA_FILENAME = "com.ValraDex.albukhari_Mp3.PlaylistManager.extra.FILENAME";

    public final static String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";

    public final static String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Returns the prefix shared by the action and broadcast names, with a trailing dot appended.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX + ".";
    }

    public final static String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";

    private final static String PACKAGE_PREFIX_SHORT = "com.ValraDex.albukhari_Mp3.PlaylistManager";
    /**
     * ACTION_EXPAND reads each of these as a string-array resource id, defaulting to 0 when the
     * extra is absent.
     */
    public final static String EXTRA_FILES_RES_ID = PACKAGE_PREFIX_SHORT + ".extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX_SHORT + ".extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX_SHORT + ".extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX_SHORT + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Only ACTION_LOAD reads this; a value of 0 or less turns off the age check in loadPlaylist.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX_SHORT + ".extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only together with a non-empty EXTRA_FILENAME on the same expand intent.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX_SHORT + ".extra.SAVE_AFTER_EXPANDING";

    public final static String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";


    /**
     * Error broadcasts carry EXTRA_STATUS with the current status name, plus the filename or
     * playlist id when known.
     */
    public final static String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";
    public final static String EXTRA_STATUS = PACKAGE_PREFIX_SHORT + ".extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX_SHORT + ".extra.PLAYLIST_ID";

    /**
     * Shared by every service instance and by static callers; it is replaced after each successful
     * load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
     * nothing resets it, so later loads and expands handled by the same instance also report
     * cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the value last persisted by setStatus; its name goes into NOT_LOADED and error
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the status persisted by setStatus from the private preferences file, returning UNKNOWN
     * when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences dataStore = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (dataStore != null) {
            if (dataStore.contains(PLAYLIST_MANAGER_STATUS_PREFERENCE)) {
                result = PlaylistStatus.valueOf(dataStore.getString(PLAYLIST_MANAGER_STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * so a cancel can reach an expand in progress.
     */
    private volatile Playlist.PlaylistExpander expander;

    private static final String PLAYLIST_MANAGER_STATUS_PREFERENCE = "STATUS";

    /**
     * The preferences file is named after the action prefix and holds only the status entry.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = PACKAGE_PREFIX;

    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the PlaylistFile of the latest load or save so cancel and onDestroy can reach it from
     * the main thread.
     */
    private volatile Playlist.PlaylistFile loader;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds an ACTION_LOAD intent whose maximum age of 0 disables the staleness check, so any
     * readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final long maxAgeMillisecs = 0L;
        Intent result = new Intent(ACTION_LOAD, null, context, Podcast28942_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast manager is ready for
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null) { // Don't interrupt an I/O operation.
            // Only loads still pending or running are marked CANCELLED, so a finished load keeps
            // its final state.
            if (loader.state == Playlist.PlaylistFile.LoadState.PENDING || loader.state == Playlist.PlaylistFile.LoadState.RUNNING) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.State.PENDING || expander.state == Playlist.PlaylistExpander.State.STARTED) {
                // Interrupt expand operation.
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always sets it
                // to zero.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails at once with ERROR_LOADING without touching any
                // file.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading returns: the flag, the loader, or an
                    // expander left from an earlier expand in this instance. When any of them
                    // shows it, cancellation is reported instead of any playlist that was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so a receiver calling getCurrentPlaylist
                                // sees the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null playlist means NOT_FOUND, STALE, ERROR_LOADING or, for an
                            // aborted read, LOADING; the status is sent so receivers can tell
                            // these apart.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the expand needs the boolean extra set to true and a filename
                    // that is not empty.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id, title and
                            // metadata, then appends tracks from the four arrays; the field lets
                            // cancel and onDestroy reach it while addTracks runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A cancel that arrived during addTracks is caught here and reported instead
                    // of the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the EXPANDED broadcast and before the
                            // optional save.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expanded);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save sends its own SAVED or error broadcast, after the EXPANDED
                            // one.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Expanding needs a loaded playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and broadcasts SAVED or an error; a null current
                // playlist ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns a Playlist only when the read was not cancelled or aborted and the file is within
     * maxAgeInMilliSeconds; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds){
        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before reading, so the read's own duration is not counted in
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.state == Playlist.PlaylistFile.LoadState.ABORTED) {
                    // Interrupted; no playlist is returned.
                } else {
                    long age = now - loader.lastModified;
                    // With a one-day limit of 86,400,000 ms and a file last modified two days
                    // before now, age is 172,800,000, so the playlist is STALE. A lastModified
                    // later than now gives a negative age, which is also STALE. A limit of 0 skips
                    // both tests.
                    if (maxAgeInMilliSeconds > 0 && (age < 0 || age > maxAgeInMilliSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it as
                        // current and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with the saving file is safe from onDestroy, which leaves the
            // loader alone while status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException iox) {
                    iox.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The field and the preferences are updated together, so checks inside the service and static
     * readers agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PLAYLIST_MANAGER_STATUS_PREFERENCE, newStatus);
    }

    private void saveStatus(String prefName, PlaylistStatus status) {
        SharedPreferences dataStore = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (dataStore != null) {
            SharedPreferences.Editor dataStoreEditor = dataStore.edit();
            if (dataStoreEditor != null) {
                dataStoreEditor.putString(prefName, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows a status change.
                dataStoreEditor.commit();
            }
        }
    }

    /**
     * These checks rely only on the persisted status, so they work without a running service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
