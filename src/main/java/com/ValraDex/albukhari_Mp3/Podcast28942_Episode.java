/*
 * Shows one episode of a podcast playlist and lets the user play, pause, rewind, stop, seek,
 * download, cancel or delete it. onStart loads the playlist from the playlist manager, shows the
 * episode at trackIndex, binds the audio and cache services and registers three local broadcast
 * receivers; onStop saves cache data and undoes all of that. The service connections and the
 * receivers all feed shared helpers that update the seek bar, the time and status texts, the
 * play/pause buttons and the options menu items. Playback requests reach the audio service as
 * intents carrying the track index, while download state and saved positions are kept by the cache
 * service, keyed by the track's uri.
 */
package com.ValraDex.albukhari_Mp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast28942_Episode extends AndromoActivity {

    /**
     * Position of the "Podcast28942" class name within the activity_000_classes string array,
     * found in onCreate. It stays -1 when no entry matches, and it is passed to TitleHelper in
     * showTrack.
     */
    int activityIndex = -1;
    /**
     * Playlist index of the episode on screen, or -1 before any is shown. showTrack sets it only
     * for an index the playlist can resolve, and it is saved under "Track" across recreation.
     * Comparing it with the service's currentTrackIndex tells whether the shown episode is the one
     * the service is handling.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;
    /**
     * Static, so it is shared by every instance. While false, onPrepareOptionsMenu hides download,
     * cancel and delete, and the context menu leaves out the two download entries; cancel and
     * delete can still appear there.
     */
    private static boolean downloadEnabled = false;
    /**
     * Default mode used by the play button and context item 15. It starts as STREAM and is
     * replaced in each onStart by the mode read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created as a field, so it posts to the thread that builds the activity. The DELETED
     * broadcast uses it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * Vibrant swatch color from onToolbarSwatchReady, used as the background of the controls and
     * the episode header.
     */
    private int toolbarColor;
    // white at 87% opacity
    private int accentColor = 0xDFFFFFFF;

    /**
     * Indicates whether the audio service is bound
     */
    private boolean audioServiceConnected;

    /**
     * Indicates whether bind to service was requested
     */
    private boolean audioBindRequested;

    /**
     * Provides access to the service if it was bound
     */
    private AudioService audioService;

    /**
     * Indicates whether the cache service is bound
     */
    private boolean cacheServiceConnected;

    /**
     * Indicates whether bind to cache service was requested
     */
    private boolean cacheBindRequested;

    /**
     * Provides access to the cache service if it was bound
     */
    private AudioCacheService cacheService;

    /**
     * Theme navigation helper class.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Visibility the blinker applies on its next run; each run applies it and then flips it, so
     * the current-time text alternates between shown and hidden.
     */
    private boolean blinkVisible;

    /**
     * Local broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Receives broadcast intents from the {@link AudioService}
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Receives broadcast intents from the file downloader
     */
    private FileDownloaderReceiver fileDownloadReceiver;

    /**
     * Receives broadcast intents from the {@link AudioCacheService}
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Contains the playlist of the current item
     */
    private Playlist playlist;

    /**
     * Cached from the inflated options menu in onCreateOptionsMenu. They stay null until the menu
     * exists, so every method that uses them checks for null first.
     */
    private MenuItem gotoTrackMenuItem, downloadMenuItem, cancelDownloadMenuItem, deleteMenuItem;
    /**
     * The view fields below are looked up on first use by their getters or setters. onStop resets
     * seekBar and statusText to null, which makes the next access look them up again.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText, totalTimeText, statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Plays the shown episode in the default mode. Besides the play button, setPlayPauseVisible
     * attaches it to the buttons container while nothing is playing.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            Podcast28942_Episode.this.play(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A single shared instance, so comparing or swapping listeners in setPlayPauseVisible costs no
     * allocation.
     */
    private PlayClickListener playClickListener = new PlayClickListener();


    /**
     * pause() does nothing unless the shown episode is the service's current track, so a tap
     * cannot pause some other episode.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            Podcast28942_Episode.this.pause();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reconciles this activity's playlist with the one the audio service holds. When the service
     * has none, it takes ours; when both describe the same list, we adopt the service's instance
     * so the current index and state are shared; when they differ, ours replaces the service's
     * only if it is not Preparing, Playing or Paused, so playback started elsewhere is not cut
     * off. Without a playlist of our own, the service's list is adopted when it belongs to this
     * podcast.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder holds a reference to the service; if get() returns null the method
            // returns early and audioServiceConnected stays false.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;
            // Runs at once so the seek bar reflects the service's live position and starts the
            // one-second progressUpdater if audio is playing.
            updateSeekBar();

            if (playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player mode 2 is the same value this activity puts in every PLAYER_TYPE
                    // extra and checks in the STATE_CHANGED receiver.
                    audioService.playerMode = 2;
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance means later getCurrentIndex calls here see
                    // the index the service advances.
                    playlist = servicePlaylist;
                } else {
                    final AudioService.PlaybackState state = servicePlaylist.playbackState;
                    if (!(state == AudioService.PlaybackState.Preparing || state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused)) {
                        // replace the service playlist with this one
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 2;
                    }
                }
                // The goto-track item depends on the now bound service, so the options menu is
                // rebuilt.
                supportInvalidateOptionsMenu();
                // Resumes blinking when the shown episode is both the playlist's current item and
                // the service's paused item; for example, returning to a paused episode 3 while
                // trackIndex is 3 makes its time blink again.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        final AudioItem track = playlist.getCurrentItem();
                        if (track != null && track.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Adopts the service's list only when it is non-empty and was set up in player
                // mode 2.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    final String className = getClass().getName();
                    // The list belongs here when its stored activity class name equals ours or its
                    // tag occurs inside our class name; the episode the service is on is then
                    // shown.
                    if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityTag)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Clears the reference but keeps audioBindRequested, so onStart does not bind a second
        // time; the binding itself stays registered until onStop unbinds it.
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service is bound, loads the cache data, then refreshes the status text, the
     * saved position and the menu items for the shown episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            // The flag is set before the null check, so cacheServiceConnected can be true while
            // cacheService is null; onStart's reload branch tests both.
            cacheServiceConnected = true;
            if (cacheService == null) {
                return;
            }
            // The same two calls, in the same order, run again in onStart when the service is
            // already bound. The LOADED broadcast for either file name triggers updateMenuItems.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast28942_cache.dat");
            // Without a playlist there is no track to show status for, and the menu is left as it
            // is.
            if (playlist == null) {
                return;
            }
            final AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                updateCacheStatus(track.uri);

                // The saved position is restored only when the service is not on this very track.
                // If it is, the live position set by updateSeekBar is kept instead of an older
                // saved value.
                boolean isCurrent = (audioService != null)? (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) : false;
                if (audioService == null || !isCurrent) {
                    restoreProgress(track.uri);
                }
            }
            updateMenuItems();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };

    /**
     * Each run flips the current-time text between visible and invisible; startBlinking and
     * stopBlinking drive it, and stopBlinking leaves the text visible.
     */
    private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
        @Override
        public final void run() {
            // currentTimeText is looked up lazily by setCurrentTime, so it can still be null if no
            // time has been written yet.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;   // blink
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time text while the shown episode is the
     * service's current track. It reposts itself every 1000 ms while the service plays anything,
     * and stops once playback pauses or stops, the service is unbound, or onStop has cleared
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrent = (playlist != null)? (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) : false;
                if (isCurrent) {
                    final int position = audioService.getPosition();
                    // A position of zero or less is shown as 0:00 with an empty bar.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The activity is finished explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the entries added in onCreateContextMenu, numbered 11 to 19. Cases that break fall
     * through to the analytics call after the switch; cases that return skip it.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // download and play
            case 11:
                // With no playlist or no shown track there is nothing to download; true still
                // marks the item as handled.
                if (playlist == null) return true;

                final AudioItem track = playlist.getItem(trackIndex);
                if (track == null) return true;

                // A fresh notification id and a pending intent that plays this track are built so
                // the download can start playback when it finishes.
                final int notificationId = IdGenerator.next();
                final PendingIntent intentToRun =
                    Podcast28942.getPlayPendingIntent(this, playlist, trackIndex,
                        track.title, notificationId
                    );

                // When the cache service is bound it is called directly; otherwise a DOWNLOAD
                // intent carrying the same uri, autoplay flag and pending intent starts it.
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false, true, intentToRun);
                } else {
                    intent = new Intent("com.ValraDex.albukhari_Mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ValraDex.albukhari_Mp3.extra.AUTOPLAY", true);
                    intent.putExtra("com.ValraDex.albukhari_Mp3.extra.AUTOPLAY_INTENT", intentToRun);
                    startService(intent);
                }
                break;

            // download
            case 12:
                // Plain download without autoplay; the unbound path sends the same DOWNLOAD action
                // with AUTOPLAY false.
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.ValraDex.albukhari_Mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ValraDex.albukhari_Mp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // cancel download
            case 13:
                // Cancelling needs the bound service; with none, the selection is ignored.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // stream
            case 14:
                // Streams even when the preferred mode is different.
                play(PlayerType.STREAM);
                break;

            // play with the default mode
            case 15:
                play(playerType);
                break;

            // pause
            case 16:
                // Only pauses when the shown episode is the service's current track.
                if (isPlayingCurrentTrack()) {
                    pause();
                }
                return true;

            // stop
            case 17:
                // isPlaylistActive requires a bound service that holds this playlist, so a stop is
                // never sent for another playlist.
                if (isPlaylistActive()) {
                    intent = new Intent("com.ValraDex.albukhari_Mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // rewind
            case 18:
                if (isPlaylistActive()) {
                    // isPlaylistActive guarantees audioService is non-null here. The saved
                    // progress cleared is that of the playlist's current item, while the seek bar
                    // is reset only when the shown episode is that item.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        final AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            cacheService.setProgress(currentTrack.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // delete
            case 19:
                // Deletes the cached copy of the shown file, through the bound service or with a
                // DELETE intent; the DELETED broadcast updates the screen.
                if (cacheService != null) {
                    cacheService.delete(getCurrentFile());
                } else {
                    intent = new Intent("com.ValraDex.albukhari_Mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the controls, wires the click listeners and context menus, finds activityIndex and
     * reads the saved track index. Showing the episode itself is left to onStart, which loads the
     * playlist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28942_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The episode_controls layout replaces the stub. With NO_ID as inflated id the
            // inflated root keeps the id it has in its own layout.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            final View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play button, the pause button and the buttons container all open the same
            // context menu on long press.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityIndex == -1) {
            // Scans the single class-name array for the entry whose package-qualified name equals
            // "com.ValraDex.albukhari_Mp3.Podcast28942". For example, with entries {"Other",
            // "Podcast28942"} the second one matches and activityIndex becomes 1.
            final int[] arrayIdList = new int[] { R.array.activity_000_classes, };
            for (int i = 0; i <= 0; i++) {
                final int arrayId = arrayIdList[i];
                final String[] classNames = getResources().getStringArray(arrayId);
                final String myName = "com.ValraDex.albukhari_Mp3.Podcast28942";
                for (int index = 0, limit = classNames.length; index < limit; index++) {
                    final String fullName = getPackageName() + "." + classNames[index];
                    if (myName.equals(fullName)) {
                        activityIndex = index;
                        break;
                    }
                }
                if (activityIndex != -1) {
                    break;
                }
            }
        }

        /*
         * recover the playlist
         */
        if (savedInstanceState != null) {
            // Reads the index saved by onSaveInstanceState; Bundle.getInt yields 0 when the key is
            // absent. onStart then shows this index once the playlist has been loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28942_PlaylistManager.getCurrentPlaylist();
                showTrack(trackNumber);
            }
        }

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means no swatch color yet, so the accent is derived from the toolbar theme.
        applyAccentColor(-1);
    }

    /**
     * Builds the long-press menu from the shown track's cache and playback state. Every entry goes
     * through addMenuItemIfMissing, so an id is never added twice. Only the header is set while
     * the cache service is unbound or no playlist is loaded.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) return;
        final AudioItem track = playlist.getItem(trackIndex);
        // The first branch covers a downloadable track that is not yet cached; the else branch
        // covers tracks that are cached or cannot be downloaded.
        if (track != null && track.isDownloadable() && !cacheService.isCached(getCurrentFile())) {
            if (downloadEnabled && canDownload(getCurrentFile())) {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // if not downloading, not playing, and has not yet been downloaded
            final CacheItem.CacheState state = getCacheStatus(getCurrentFile());
            // Streaming is offered only when the file is in none of the listed states, for example
            // NONE or CANCELLED.
            if (
                state != CacheItem.CacheState.STREAMING &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING &&
                state != CacheItem.CacheState.PAUSED) {
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }
            // isPlayingCurrentTrack is true only with a bound service, so calling audioService
            // here is guarded.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // has already been downloaded
            if (audioService == null) {
                // With the service unbound, isPlayingCurrentTrack is false, the condition is true
                // and Play is added without touching audioService.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind is offered whenever the bar shows any progress, saved or live.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete is offered for any cached file, whichever branch ran above.
        if (cacheService.isCached(getCurrentFile())) {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds the item in group 0 with order 0 unless the menu already holds that id.
     */
    private static void addMenuItemIfMissing(final ContextMenu menu, final int itemId, final int titleResource) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResource);
        }
    }

    /**
     * Inflates the options menu and keeps references to the items that updateMenuItems and
     * onPrepareOptionsMenu toggle.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        this.downloadMenuItem = menu.findItem(R.id.download);
        this.cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        this.deleteMenuItem = menu.findItem(R.id.delete);

        // configure the share button to be shown always
        if (shareEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With sharing off the item is removed outright rather than hidden.
            menu.removeItem(R.id.share);
        }

        // The base class finishes menu creation through its overload taking the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again once the delayed ad load fires.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a new launch of this already running activity. The intent is stored so later
     * getIntent calls, such as in onStart, read the new extras.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);
            final Playlist playlist = Podcast28942_PlaylistManager.getCurrentPlaylist();
            // The current playlist is kept when the manager has none.
            if (playlist != null) {
                this.playlist = playlist;
            }
            final int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing TRACK_INDEX leaves the shown episode unchanged.
            if (trackNumber != -1) {
                showTrack(trackNumber);
            }
        }
    }

    /**
     * Mirrors the context menu actions for the toolbar menu, adding goto-track, share and
     * preferences.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;
        String shareText;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's current item; -1 means no track is current and a
                    // toast says so.
                    final int activePlaylistIndex = playlist.getCurrentIndex();
                    if (activePlaylistIndex != -1) {
                        showTrack(activePlaylistIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Same rewind as context item 18: seeks to 0, clears the current item's saved
                    // progress and resets the bar only when the shown episode is that item.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        final AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            cacheService.setProgress(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                // Stop is sent as an intent to the audio service, and only when it holds this
                // playlist.
                if (isPlaylistActive()) {
                    intent = new Intent("com.ValraDex.albukhari_Mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                // Download without autoplay, directly or through a DOWNLOAD intent when unbound.
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.ValraDex.albukhari_Mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ValraDex.albukhari_Mp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Cancelling needs the bound cache service; with none, nothing happens.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                // Delete through the bound service, or a DELETE intent when unbound.
                if (cacheService != null) {
                    cacheService.delete(getCurrentFile());
                } else {
                    intent = new Intent("com.ValraDex.albukhari_Mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.share:
                // Starts from the activity title, used only when there is no playlist.
                shareText = getTitle().toString();

                // if there is a current playlist, use the descriptive text of its track
                if (playlist != null) {
                    // With a playlist, text is built from the shown track as title, an optional
                    // parenthesised part and the uri. For example, title "Ep 5" with publisher "P"
                    // and a parseable date gives "Ep 5 (P, <short date>) <uri>"; with none of the
                    // three parts it is "Ep 5 <uri>". A playlist without the shown track leaves
                    // the text empty.
                    shareText = "";
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        final String trackName = track.title;
                        final String publisher = track.publisher;
                        final String copyright = track.copyright;
                        final String publicationDate = track.pubDate;
                        final boolean hasPublisher = (publisher != null && publisher.length() > 0);
                        final boolean hasCopyright = (copyright != null && copyright.length() > 0);
                        final boolean hasPublDate = (publicationDate != null && publicationDate.length() > 0);
                        shareText = trackName;
                        if (hasPublisher || hasCopyright || hasPublDate) {
                            shareText += " (";
                            if (hasPublisher) {
                                shareText += publisher;
                                if (hasCopyright) {
                                    shareText += ", " + copyright;
                                }
                                if (hasPublDate) {
                                    // A publication date that DateParser cannot parse is left out
                                    // of the text.
                                    final Date date = DateParser.parse(publicationDate);
                                    if (date != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasCopyright) {
                                shareText += copyright;
                                if (hasPublDate) {
                                    final Date date = DateParser.parse(publicationDate);
                                    if (date != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPublDate) {
                                final Date date = DateParser.parse(publicationDate);
                                if (date != null) {
                                    shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareText += ")";
                        }
                        shareText += " " + track.uri;
                    }
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is placed into the listening_to string before it is sent as plain
                // text.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;

            case R.id.preferences:
                // Opens the podcast preferences; the chosen play mode is read again in the next
                // onStart.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets the visibility of the goto and cache items each time the menu is prepared. Goto shows
     * when the service holds this playlist and its current index is valid and differs from the
     * shown one; for example current 3 and shown 5 makes it visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (gotoTrackMenuItem != null) {
            if (playlist != null && audioService != null) {
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                final int index = playlist.getCurrentIndex();
                gotoTrackMenuItem.setVisible(isSamePlaylist && index != -1 && index != trackIndex);
            } else {
                gotoTrackMenuItem.setVisible(false);
            }
        }

        // Without downloads enabled, a bound cache service or a playlist, all three cache items
        // are hidden.
        if (!downloadEnabled || cacheService == null || playlist == null) {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        } else {
            final String file = getCurrentFile();
            final AudioItem track = playlist.getItem(trackIndex);
            // A track can be cached when it is downloadable and not already cached; a missing
            // track counts as not cacheable.
            final boolean canCache = (track != null)? (track.isDownloadable() && !cacheService.isCached(file)) : false;
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(canCache && canDownload(file));
            }

            if (cancelDownloadMenuItem != null) {
                // Cancel shows here for QUEUED as well as DOWNLOADING, while updateMenuItems tests
                // DOWNLOADING only; whichever runs last decides the shown state.
                cancelDownloadMenuItem.setVisible(canCache && isQueuedOrDownloading(file));
            }

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(track != null && track.isDownloadable() && cacheService.isCached(getCurrentFile()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Only the default restore runs; the track index is read in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the index of the shown track.
     * @param outState
     * {@link Bundle} used to save the track index
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so onCreate can restore the shown episode after recreation; -1 is saved when none
        // was shown.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Reloads the playlist, shows the right episode, binds both services and registers the
     * receivers. The bind-requested flags keep a second onStart from binding again before a
     * connection arrives, and the receiver fields being null is what allows registration.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast28942_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // An index already held, from before or from saved state, wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackNumber != -1) {
                        showTrack(trackNumber);
                    }
                }
            }
        }

        // Reread on every start so changes made in the preferences screen take effect.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the audio service if it is not bound yet
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            final Intent intent = new Intent("com.ValraDex.albukhari_Mp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ValraDex.albukhari_Mp3.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if needed; audioConnection finishes the setup
            // when it connects.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // start and bind the cache service if it is not bound yet
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent intent = new Intent("com.ValraDex.albukhari_Mp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises the binding's importance.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast28942_cache.dat");
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets it to null, so every start registers it exactly once.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ValraDex.albukhari_Mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.ValraDex.albukhari_Mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ValraDex.albukhari_Mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.ValraDex.albukhari_Mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.ValraDex.albukhari_Mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (fileDownloadReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                broadcastManager.registerReceiver(fileDownloadReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Shows the live or saved position at once, without waiting for the service connection.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // Undoes what onStart set up so no callbacks reach the activity while it is not visible.
        super.onStop();

        // save the cache data
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // Unbinds when a bind was only requested too, since bindService registered the connection
        // even if it never connected.
        if (audioServiceConnected || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these references stops progressUpdater at its null check and forces a fresh
        // lookup next time.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only under the "material" theme.
        return themeHelper.matchesTheme(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Reports the podcast activity's own title string to analytics.
        return getString(R.string.Podcast28942_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed category string reported to analytics for this screen.
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False keeps the base class from applying its own window color here.
        return false;
    }

    /**
     * Colors the controls and episode header with the vibrant swatch color, skipping -1, and then
     * applies the contrasting color as accent; a contrasting -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int vibrantRgbColor, final int contrastingRgbColor) {
        if (vibrantRgbColor != -1) {
            toolbarColor = vibrantRgbColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            final LinearLayout episodeInfoLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeInfoLayout != null) {
                episodeInfoLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColor(contrastingRgbColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same class list that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True when the bound audio service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True when the service holds this playlist and is positioned on the shown track, whether
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Uses only the playlist's own current index, so it works without a bound service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Uri of the shown track, or an empty string when none is shown. Broadcast handlers compare
     * incoming uris with it to ignore other episodes.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            final AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                return track.uri;
            }
        }
        return "";
    }

    private boolean isCurrentFile(final String filename) {
        // Null or empty names never match, so broadcasts without a file are ignored.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Reads the seek bar's progress, the position in milliseconds that play() resumes from; 0 when
     * the bar is missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private TextView getStatusTextView() {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        return statusText;
    }

    private ProgressBar getProgressBar() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        return downloadProgress;
    }

    private boolean isDownloading(final String fileName) {
        // Only DOWNLOADING counts; a QUEUED file returns false.
        return cacheService != null && cacheService.getState(fileName) == CacheItem.CacheState.DOWNLOADING;
    }

    private CacheItem.CacheState getCacheStatus(final String fileName) {
        // NONE stands for an unknown state while the cache service is unbound.
        return cacheService != null? cacheService.getState(fileName) : CacheItem.CacheState.NONE;
    }

    /**
     * Uses the cache state unless it is NONE or the service is unbound, then the default. For
     * example, an uncached file while playing resolves to PLAYING.
     */
    private CacheItem.CacheState resolveStatus(final String fileName, final CacheItem.CacheState defaultState) {
        CacheItem.CacheState status = cacheService != null? cacheService.getState(fileName) : CacheItem.CacheState.NONE;
        if (status == CacheItem.CacheState.NONE) {
            status = defaultState;
        }
        return status;
    }

    /**
     * True while a download for the file is pending or running; false when the cache service is
     * unbound.
     */
    private boolean isQueuedOrDownloading(final String fileName) {
        if (cacheService == null) {
          return false;
        }
        final CacheItem.CacheState state = cacheService.getState(fileName);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Downloading is allowed unless the file is queued, downloading, downloaded or playing; false
     * when the cache service is unbound.
     */
    private boolean canDownload(final String fileName) {
        if (cacheService == null) {
            return false;
        }
        final CacheItem.CacheState state = cacheService.getState(fileName);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
            state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Plays the shown track, from the cache, by streaming or after downloading it, depending on
     * the track and the requested mode.
     */
    private void play(final PlayerType playMode) {
        // An index the playlist does not hold ends the call before any service is touched.
        if (playlist == null || !playlist.hasItem(trackIndex)) {
            return;
        }
        if (audioService != null) {
            // Hands the playlist to the bound service and asks it to play, before the intents
            // below tell it which track.
            audioService.setPlaylist(playlist);
            audioService.playerMode = 2;
            audioService.requestPlay(true);
        }
        final AudioItem track = playlist.getItem(trackIndex);
        if (track == null) {
            return;
        }
        // Local and asset tracks play straight away, from the seek bar's position, without the
        // cache service.
        if (track.isLocal() || track.isAsset()) {
            final Intent intent = new Intent("com.ValraDex.albukhari_Mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ValraDex.albukhari_Mp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ValraDex.albukhari_Mp3.extra.PLAYER_TYPE", 2);
            // The bar's position goes both to the service as SEEK_TO and to the cache as saved
            // progress, so playback starts where the bar shows. For example, a bar at 90000 ms
            // resumes 1:30 in.
            final int seekPosition = getSeekPosition();
            intent.putExtra("com.ValraDex.albukhari_Mp3.extra.SEEK_TO", seekPosition);
            if (cacheService != null) {
                cacheService.setProgress(track.uri, seekPosition);
            }
            showCacheStatus(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
            return;
        }
        // Live streams and tracks that cannot be downloaded are not started by this method.
        if (track.itemType.isLiveStream() || !track.isDownloadable()) {
            return;
        }
        // Every path below needs the cache service, so an unbound one ends the call with a toast.
        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        // A cached track plays from the cache; the status says STREAMING only when the service is
        // already streaming this very file.
        if (cacheService.isCached(track.uri)) {
            final Intent intent = new Intent("com.ValraDex.albukhari_Mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ValraDex.albukhari_Mp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ValraDex.albukhari_Mp3.extra.PLAYER_TYPE", 2);
            final int seekPosition = getSeekPosition();
            intent.putExtra("com.ValraDex.albukhari_Mp3.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(track.uri, seekPosition);
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startAudioService(intent);
            return;
        }
        // Streams without downloading; the status says PLAYING only when the service is already
        // playing this file locally.
        if (playMode == PlayerType.STREAM) {
            final Intent intent = new Intent("com.ValraDex.albukhari_Mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ValraDex.albukhari_Mp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ValraDex.albukhari_Mp3.extra.PLAYER_TYPE", 2);
            final int seekPosition = getSeekPosition();
            intent.putExtra("com.ValraDex.albukhari_Mp3.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(track.uri, seekPosition);
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startAudioService(intent);
            return;
        }
        // In download mode the position is saved first, then the download starts; nothing happens
        // when the file is already queued, downloading, downloaded or playing.
        if (canDownload(track.uri)) {
            final String url = track.uri;
            if (url != null && url.length() > 0) {
                // Downloading needs external storage; without it a toast explains why nothing
                // starts.
                if (StorageHelper.isExternalStorageAvailable()) {
                    cacheService.setProgress(track.uri, getSeekPosition());
                    if (!cacheService.download(url, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void pause() {
        // Acts only when the service holds this playlist and is on the shown track.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                // The cache state is set to PAUSED before the PAUSE intent is sent.
                cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.ValraDex.albukhari_Mp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Shows the episode at index and makes it the shown one. An index the playlist cannot resolve
     * returns early and leaves trackIndex and the views as they were.
     */
    private void showTrack(final int index) {
        if (playlist == null) {
            return;
        }
        final AudioItem track = playlist.getItem(index);
        if (track == null) {
            return;
        }
        this.trackIndex = index;
        final String name = track.title;
        final String description = track.description;
        String publicationDate = "";
        // A date DateParser can read is shown relative to now at minute resolution, such as "5
        // min. ago"; an unreadable one is shown as the raw string.
        if (track.pubDate != null && track.pubDate.length() > 0) {
            final Date parsedDate = DateParser.parse(track.pubDate);
            final Date now = new Date();
            if (parsedDate != null) {
                publicationDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else {
                publicationDate = track.pubDate;
            }
        }

        final TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(name);
        }

        final TextView trackView = (TextView) findViewById(R.id.track_text);
        final String positionText;
        // Shown as one-based "x of y": index 0 in a 12-item playlist gives 1 and 12.
        if (trackIndex != -1 && playlist != null) {
            final int playlistItemCount = playlist.size();
            positionText = getString(R.string.x_of_y, trackIndex + 1, playlistItemCount);
            if (trackView != null) {
                trackView.setText(positionText);
                trackView.setVisibility(View.VISIBLE);
            }
        } else if (trackView != null) {
            trackView.setVisibility(View.GONE);
        }

        final TextView publicationDateView = (TextView) findViewById(R.id.date_text);
        // An empty date hides its view instead of showing a blank line.
        if (publicationDate != null && publicationDate.length() > 0) {
            if (publicationDateView != null) {
                publicationDateView.setText(publicationDate);
                publicationDateView.setVisibility(View.VISIBLE);
            }
        } else if (publicationDateView != null) {
            publicationDateView.setVisibility(View.GONE);
        }

        final TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A null description is replaced by the no_description string.
            descriptionView.setText(description == null ? getString(R.string.no_description) : description);
        }

        // hide the artist
        final String artist = "";
        final TextView headingView = (TextView) findViewById(R.id.artist_heading);
        final View dividerView = findViewById(R.id.artist_line);
        final TextView artistView = (TextView) findViewById(R.id.artist_text);
        // artist is the empty constant above, so the heading, divider and artist text are hidden.
        if (artist.length() > 0) {
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
            if (dividerView != null) {
                dividerView.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (dividerView != null) {
                dividerView.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        // show the cache status and the saved position
        final String filename = track.uri;
        updateCacheStatus(filename);
        // The download bar stays visible only while this file is downloading.
        if (getCacheStatus(filename) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Puts the saved position on the bar; a saved 0 leaves the bar as it is.
        restoreProgress(filename);

        // The total time is set only for a known positive duration; for example 1800 seconds gives
        // a maximum of 1800000.
        if (track.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(track.duration));
            final SeekBar seekBar = getSeekBar();
            if (seekBar != null) {
                // the duration is in seconds, the seek bar works in milliseconds
                seekBar.setMax(track.duration * 1000);
            }
        }
        // Refreshes the menus and play state for the new episode, since its cache state and
        // current-track status can differ.
        updateGotoMenuItem();
        updateMenuItems();
        updatePlaybackState();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (")
            .append(TitleHelper.getActivityName(this, activityIndex))
            .append(")");
    }

    /**
     * Changes visibility and rebuilds the menu only when the value actually flips, avoiding
     * needless invalidations.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackMenuItem == null) {
            return;
        }
        final boolean wasVisible = gotoTrackMenuItem.isVisible();
        // Visible when the bound service holds this playlist and the shown episode is not the
        // playlist's current one.
        final boolean willBeVisible = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrack();
        if (wasVisible != willBeVisible) {
            gotoTrackMenuItem.setVisible(willBeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Brings the download, cancel and delete items in line with the shown file's cache state,
     * marking the menu for rebuilding only when a visibility changed.
     */
    private void updateMenuItems() {
        boolean requestInvalidateOptionsMenu = false;
        // Without a bound cache service or a playlist, every cache item is hidden.
        if (cacheService == null || playlist == null) {
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                requestInvalidateOptionsMenu = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                requestInvalidateOptionsMenu = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                requestInvalidateOptionsMenu = true;
            }
        } else {
            final String filename = getCurrentFile();
            final AudioItem track = playlist.getItem(trackIndex);
            // Same cacheability rule as onPrepareOptionsMenu: downloadable and not yet cached.
            final boolean canCache = (track != null)? (track.isDownloadable() && !cacheService.isCached(filename)) : false;

            if (downloadMenuItem != null) {
                final boolean isVisible = downloadMenuItem.isVisible();
                final boolean mayBeVisible = canCache && canDownload(filename);
                if (isVisible != mayBeVisible) {
                    downloadMenuItem.setVisible(mayBeVisible);
                    requestInvalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                final boolean isVisible = cancelDownloadMenuItem.isVisible();
                final boolean mayBeVisible = canCache && isDownloading(filename);
                if (isVisible != mayBeVisible) {
                    cancelDownloadMenuItem.setVisible(mayBeVisible);
                    requestInvalidateOptionsMenu = true;
                }
            }
            if (deleteMenuItem != null) {
                final boolean isVisible = deleteMenuItem.isVisible();
                final boolean mayBeVisible = track != null && track.isDownloadable() && cacheService.isCached(getCurrentFile());
                if (isVisible != mayBeVisible) {
                    deleteMenuItem.setVisible(mayBeVisible);
                    requestInvalidateOptionsMenu = true;
                }
            }
        }
        if (requestInvalidateOptionsMenu) {
            // trigger the onPrepareOptionsMenu callback
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sets the controls and status from the bound service's state, the way the STATE_CHANGED
     * broadcast does, but without checking that the service is on the shown track.
     */
    private void updatePlaybackState() {
        if (audioService == null) {
            return;
        }
        setPlayPauseVisible(audioService.isPlaying());
        final AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            // A cache state of NONE falls back to PLAYING.
            showCacheStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped resets the bar and time to zero.
            resetProgress();
            stopBlinking();
            showCacheStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                final AudioItem track = playlist.getItem(trackIndex);
                // Buffering is shown only for a downloadable track that is not cached, or when the
                // cache cannot be asked.
                if (track != null && track.isDownloadable() && (cacheService == null || !cacheService.isCached(track.uri))) {
                    showStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause, and points the container's click at the matching
     * action.
     */
    private void setPlayPauseVisible(final boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the view up lazily, and ignores the text when the layout has no such view.
     */
    private void setCurrentTime(final String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Starts the audio service with the intent, then binds with the same intent if not connected;
     * when already connected it refreshes the seek bar, which restarts the one-second updates
     * while playing.
     */
    private void startAudioService(final Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private void showStatusText(final String text) {
        final TextView textView = getStatusTextView();
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void hideDownloadProgress() {
        final ProgressBar progressBar = getProgressBar();
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * STOPPED and READY clear the status text; any other state shows its description.
     */
    private void showCacheStatus(final CacheItem.CacheState state) {
        final TextView textView = getStatusTextView();
        if (textView != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                textView.setText(state.getDescription(this));
            } else {
                textView.setText("");
            }
        }
    }

    private void updateCacheStatus(final String filename) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getState(filename));
        }
    }

    /**
     * Moves the bar to the file's saved position; zero or a missing cache service leaves the bar
     * untouched.
     */
    private void restoreProgress(final String filename) {
        if (cacheService != null) {
            final int position = cacheService.getProgress(filename);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * Makes the current time blink, e.g. while paused
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinking and leaves the current time visible
     */
    private void stopBlinking() {
        // Only acts once the time text has been found, so it stays hidden if stopped before first
        // use.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the state, position, track and error broadcasts of the {@link AudioService}
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Each action comes from the filter registered in onStart.
            final String action = intent.getAction();
            if ("com.ValraDex.albukhari_Mp3.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.STATE");
                final int playerType = intent.getIntExtra("com.ValraDex.albukhari_Mp3.extra.PLAYER_TYPE", 0);
                final AudioItem currentAudioItem = intent.getParcelableExtra("com.ValraDex.albukhari_Mp3.extra.CURRENT_ITEM");
                // Acts only when the broadcast is for player mode 2 and for the shown episode
                // being the playlist's current item; any other state change resets the controls to
                // a stopped look.
                if (playerType == 2 && playlist != null && currentAudioItem != null
                        && playlist.getCurrentIndex() == trackIndex && currentAudioItem.isSameAs(playlist.getCurrentItem())) {
                    // The state extra must name a PlaybackState constant.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    setPlayPauseVisible(playbackState == AudioService.PlaybackState.Playing);
                    CacheItem.CacheState status;
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        status = resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        showCacheStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        status = CacheItem.CacheState.PAUSED;
                        showCacheStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        status = resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        showCacheStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            final AudioItem currentTrack = playlist.getItem(trackIndex);
                            if (currentTrack != null && currentTrack.isDownloadable() && (cacheService == null || !cacheService.isCached(currentTrack.uri))) {
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                        // Preparing ends here, skipping the goto update below.
                        return;
                    }
                    // Once playing, the current track may have moved, so the goto item is
                    // refreshed.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // the current track may have changed, update the Goto menu item's visibility
                        updateGotoMenuItem();
                    }
                } else {
                    resetProgress();
                    setPlayPauseVisible(false);
                    stopBlinking();
                }
            } else if ("com.ValraDex.albukhari_Mp3.broadcast.POSITION_CHANGED".equals(action)) {
                final String file = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FILE");
                // Only the shown file's position is applied, and it is also saved so a later visit
                // resumes there.
                if (isCurrentFile(file)) {
                    final int position = intent.getIntExtra("com.ValraDex.albukhari_Mp3.extra.SEEK_POSITION", 0);

                    final SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    // save the position to the cache
                    if (cacheService != null) {
                        cacheService.setProgress(file, position);
                    }
                }
            } else if ("com.ValraDex.albukhari_Mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.ValraDex.albukhari_Mp3.broadcast.TRACK_CHANGED".equals(action)) {
                final int trackNumber = intent.getIntExtra("com.ValraDex.albukhari_Mp3.extra.TRACK_INDEX", -1);
                // Follows the service when it moves to another track; the same index is ignored.
                if (trackNumber != trackIndex) {
                    showTrack(trackNumber);
                }
            } else if ("com.ValraDex.albukhari_Mp3.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors for the shown file, reported by the file
     * downloader, and refreshes the cache menu items after each.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Download progress
            if ("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    final long progressBytes = intent.getLongExtra("com.ValraDex.albukhari_Mp3.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.ValraDex.albukhari_Mp3.extra.TOTAL_BYTES", 0);
                    // With a known total, it shows bytes received of the total and a bar whose
                    // progress and maximum are both converted by bytesToProgress; the bar hides
                    // once progress reaches the maximum. An unknown total shows the bytes received
                    // alone.
                    if (totalBytes > 0) {
                        showStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int progress = TimeFormatter.bytesToProgress(progressBytes);
                        final int max = TimeFormatter.bytesToProgress(totalBytes);
                        final ProgressBar progressBar = getProgressBar();
                        if (progressBar != null) {
                            progressBar.setMax(max);
                            progressBar.setProgress(progress);
                            progressBar.setVisibility((progress < max)? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatusText(TimeFormatter.formatByteSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            }
            // Download cancelled
            else if ("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            // Error
            else if ("com.ValraDex.albukhari_Mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    final String message = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.ERROR_MESSAGE");
                    // A supplied message is shown as text; without one the generic ERROR state is
                    // shown.
                    if (message != null && message.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Tracks cache service events for the shown file: loads, downloads, completions,
     * cancellations, errors, deletions and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FILENAME");
                // Reacts only to loads of the two cache files selected in cacheConnection and
                // onStart.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28942_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            }
            // Download complete
            else if ("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.albukhari_Mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String url = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    final CacheItem.CacheState state = CacheItem.CacheState.DOWNLOADED;
                    if (cacheService != null && playlist != null) {
                        // With the audio service bound, its current position is stored with the
                        // new state; otherwise only the state is stored.
                        int seekPosition = -1;
                        if (audioService != null) {
                            seekPosition = audioService.getPosition();
                        }
                        if (seekPosition != -1) {
                            // update the current seek position as well as the status
                            cacheService.setProgressState(url, seekPosition, state);
                        } else {
                            cacheService.setState(url, state);
                        }
                    }
                }
            }
            // Download cancelled
            else if ("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            // Error
            else if ("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    final String message = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            // DELETED
            else if ("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.DELETED".equals(action)) {
                final String url = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    // The deleted message stays for 4500 ms, then is replaced by the playing or
                    // paused status, or by the file's cache state.
                    showStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (cacheService != null) {
                                        showCacheStatus(cacheService.getState(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getState(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast28942_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            // STATUS CHANGE
            else if ("com.ValraDex.albukhari_Mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the file under FILE, not FROM_URI, and its STATUS must name
                // a CacheState constant.
                final String url = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.FILE");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    final String status = intent.getStringExtra("com.ValraDex.albukhari_Mp3.extra.STATUS");
                    if (status != null) {
                        showCacheStatus(CacheItem.CacheState.valueOf(status));
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00.
     */
    private void resetProgress() {
        final SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Re-finds the seek bar, then fills it from the service's live position when the shown episode
     * is its prepared current track, or from the cache's saved position otherwise. It also
     * installs the listener that seeks on user drags and updates the play/pause buttons.
     */
    private void updateSeekBar() {
        final SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);
        this.seekBar = seekbar;
        if (seekbar != null && audioService != null) {
            boolean isCurrent = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && isCurrent) {
                // The maximum is the service's duration, in the milliseconds the positions use.
                seekbar.setMax(audioService.getDuration());
                final int progress = audioService.getPosition();
                final String currentTime;
                if (progress > 0) {
                    seekbar.setProgress(progress);
                    currentTime = TimeFormatter.formatMillis(progress);
                } else {
                    seekbar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                final int total = audioService.getDuration();
                setTotalTime(total > 0 ? TimeFormatter.formatMillis(total) : "0:00");
                // Starts the one-second updates only while audio is playing.
                if (audioService.isPlaying()) {
                    seekbar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Otherwise the saved position is shown, or an empty bar when none is known.
                final AudioItem track = playlist != null? playlist.getItem(trackIndex) : null;
                if (cacheService != null && track != null) {
                    final int position = cacheService.getProgress(track.uri);
                    String currentTime = "0:00";
                    if (position > 0) {
                        seekbar.setProgress(position);
                        currentTime = TimeFormatter.formatMillis(position);
                    } else {
                        seekbar.setProgress(0);
                    }
                    setCurrentTime(currentTime);
                } else {
                    seekbar.setProgress(0);
                }
            }
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user act here, so setProgress calls from code do not seek.
                    // Nothing happens while the audio service is unbound.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isCurrent = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                            if (isCurrent) {
                                // seek the playing track to the chosen position
                                audioService.seekTo(progress);
                            }
                            // update the current time textview
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                            // The chosen position is saved for the shown file even when it is not
                            // the one playing.
                            if (cacheService != null) {
                                // remember the chosen position of the current file in the cache
                                cacheService.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // show the pause button only while the current track is playing
            setPlayPauseVisible(audioService.isPlaying() && (isCurrent));
        }
    }

    /**
     * Tints the play and pause icons and colors the time, status, track and date texts with the
     * accent. With -1 the accent is the contrast color of the toolbar theme's primary color; if
     * that theme attribute resolves to 0, the previous accent is kept.
     */
    private void applyAccentColor(final int contrastingRgbColor) {
        if (contrastingRgbColor == -1) {
            final int toolbarTheme = ThemeResolver.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final int primaryColor = ThemeResolver.getPrimaryColor(this, toolbarTheme);
                accentColor = ThemeResolver.getContrastColor(primaryColor);
            }
        } else {
            accentColor = contrastingRgbColor;
        }
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN replaces the icon's colors with the accent while keeping its shape.
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        final TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        final TextView episodeDateText = (TextView) findViewById(R.id.date_text);
        if (episodeDateText != null) {
            episodeDateText.setTextColor(accentColor);
        }
    }

    @Override
    protected void setContentView() {
        // Base-class hook that supplies this screen's layout.
        setContentView(R.layout.audio_episode_main);
    }
}
