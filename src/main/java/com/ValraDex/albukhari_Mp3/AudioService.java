package com.ValraDex.albukhari_Mp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the episodes of a {@link Playlist} through {@link MediaPlayer}. The screens start it with
 * intents, so playback outlives them, and bind it to read its state; it reports what happens
 * through local broadcasts. All its work runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Each state is mirrored into the playlist's playbackState and, apart from Preparing, into the
     * cache's state for the current episode.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.ValraDex.albukhari_Mp3.audio.action.";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.ValraDex.albukhari_Mp3.broadcast.";
    private static final String EXTRA_PREFIX = "com.ValraDex.albukhari_Mp3.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    private static final long POSITION_INTERVAL_MILLIS = 1000;

    // The playlist manager's static callbacks reach the running service through this.
    private static AudioService instance;

    public int playerMode;
    /**
     * -1 while no track has been chosen, or when a new playlist lacks the current item.
     */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Read in onPrepared: true starts the track, false leaves it Paused.
     */
    private boolean playRequested;
    private boolean streaming;
    /**
     * Applied in onPrepared; only values above 0 cause a seek.
     */
    private int pendingSeek;

    // A PLAY for a playlist the service doesn't hold waits here until the manager has loaded it.
    private String waitingPlaylistId;
    /**
     * The index and seek stay behind after clearWait; they count only while waitingPlaylistId is
     * set.
     */
    private int waitingTrackIndex;
    private int waitingSeek;
    private String waitingTitle;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, cacheService is null, and every use of it checks for that.
            cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends by itself once playback stops or the player is released, so a stale
            // post does nothing.
            if (state == PlaybackState.Playing && mediaPlayer != null) {
                broadcastPosition(mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    public String startAction() {
        return ACTION_START;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String prevAction() {
        return ACTION_PREVIOUS;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache tells whether an episode has a downloaded file to play instead of streaming.
        Intent cacheIntent = new Intent("com.ValraDex.albukhari_Mp3.AudioCache.action.START", null, this, AudioCacheService.class);
        cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points here, so another instance set since is left in place.
        if (instance == this) {
            instance = null;
        }
        clearWait();
        // Progress is stored before the release because getPosition needs the prepared player.
        storeProgress(getPosition());
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // Posts from the static callbacks go through their own Handler, not this one; they find
        // instance null and do nothing.
        handler.removeCallbacksAndMessages(null);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // START with a track index acts like PLAY; START without one only brings the service up.
        if (ACTION_PLAY.equals(action) || (ACTION_START.equals(action) && intent.hasExtra(EXTRA_TRACK_INDEX))) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Dropping the wait keeps a playlist that loads later from starting playback after
            // STOP.
            clearWait();
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Called on the playlist manager's worker thread once a playlist file has loaded; a PLAY
     * waiting for that playlist goes on with it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // Service fields are only touched on the main thread, so the work is posted there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A load for any other playlist, or after a newer request, is ignored.
                if (service != null && service.isWaitingFor(loaded)) {
                    int index = service.waitingTrackIndex;
                    int seek = service.waitingSeek;
                    String title = service.waitingTitle;
                    // The waiting values are read before clearWait resets the id and title.
                    service.clearWait();
                    service.setPlaylist(loaded);
                    service.play(service.findTrack(index, title), seek);
                }
            }
        });
    }

    /**
     * Called on the playlist manager's worker thread when the saved file could not be used and the
     * playlist was expanded afresh; the screens hand the new playlist over themselves, so a waiting
     * PLAY is dropped.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        if (expanded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isWaitingFor(expanded)) {
                    service.clearWait();
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A new playlist that holds the playing item takes over the service's current index and state,
     * so the screens show the same track as playing.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (newPlaylist != null && currentItem != null) {
            // The playlist's own current index is used when it holds the playing item; otherwise
            // the item is looked up by uri, giving -1 if absent.
            int index = AudioItem.areSame(newPlaylist.getCurrentItem(), currentItem)
                    ? newPlaylist.getCurrentIndex() : newPlaylist.indexOf(currentItem.uri);
            currentTrackIndex = index;
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
                newPlaylist.playbackState = state;
            }
        }
    }

    public int getPlayerType() {
        return playerMode;
    }

    /** Whether a track starts playing once it is prepared; otherwise it waits paused. */
    public void requestPlay(boolean play) {
        playRequested = play;
    }

    /** The item being played, paused or last stopped; the empty item when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public int getPosition() {
        // -1 when nothing is prepared; storeProgress ignores negative positions.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        if (isPrepared()) {
            return mediaPlayer.getDuration();
        }
        // The item's duration is taken as seconds, e.g. 95 gives 95000 ms.
        return currentItem != null && currentItem.duration > 0 ? currentItem.duration * 1000 : 0;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            mediaPlayer.seekTo(millis);
            broadcastPosition(millis);
        } else if (state == PlaybackState.Preparing) {
            // In any other state the seek is dropped.
            pendingSeek = millis;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    public boolean isPrepared() {
        // Preparing doesn't count: the player cannot report position or duration yet.
        return mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public boolean isStreaming() {
        return mediaPlayer != null && streaming;
    }

    /** True for a downloaded episode, a local file or an asset: anything not streamed. */
    public boolean isPlayingLocalFile() {
        return mediaPlayer != null && !streaming;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : getString(R.string.track_has_no_title);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.playOrder : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Callbacks from a player that has since been replaced are ignored.
        if (player != mediaPlayer) {
            return;
        }
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        if (playRequested) {
            player.start();
            setState(PlaybackState.Playing);
            startPositionUpdates();
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        // Releasing first means the next play makes a new player, even for the same track on
        // repeat, instead of taking the resume path.
        releasePlayer();
        // A finished episode starts from the beginning next time.
        storeProgress(0);
        broadcastPosition(0);
        // -1 means playback has reached the end.
        int next = playlist != null ? playlist.advance(Playlist.TriggerType.COMPLETION) : -1;
        if (next == -1) {
            // The finished track stays current, as after STOP.
            if (playlist != null) {
                playlist.setCurrentIndex(currentTrackIndex);
            }
            stop();
        } else {
            play(next, storedProgress(playlist.getItem(next)));
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer) {
            fail(getString(R.string.audio_error_playback, getNowPlayingText(), what, extra));
        }
        // Handled: no completion callback follows.
        return true;
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without the extra, the previous player type is kept.
        playerMode = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerMode);
        playRequested = true;
        // A newer PLAY replaces any that is still waiting for its playlist.
        clearWait();
        // Without a playlist id the request uses the playlist already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(playlistId, index, seek, title, intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
        } else {
            play(findTrack(index, title), seek);
        }
    }

    /**
     * Plays the playlist's track at index from seek ms. A negative index means the playlist's
     * current track, or the first. The paused current track resumes where it is.
     */
    private void play(int index, int seek) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // With a live player, the same track is resumed or left as it is, never restarted.
        if (mediaPlayer != null && index == currentTrackIndex && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
                startPositionUpdates();
            } else {
                // Preparing starts once prepared; Playing goes on. The state is repeated for a
                // screen that has just bound.
                broadcastState();
            }
            return;
        }
        // The track being left keeps its position for a later resume.
        storeProgress(getPosition());
        releasePlayer();
        // Both flags are taken before currentTrackIndex and currentItem are overwritten below.
        boolean trackChanged = index != currentTrackIndex;
        boolean itemChanged = !AudioItem.areSame(item, currentItem);
        if (itemChanged && state != PlaybackState.Stopped) {
            // storeState writes for currentItem, which still names the track being left until it
            // is replaced below.
            storeState(PlaybackState.Stopped);
        }
        currentTrackIndex = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        if (trackChanged) {
            Intent trackIntent = newBroadcast("TRACK_CHANGED");
            trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcastManager.sendBroadcast(trackIntent);
        }
        if (itemChanged) {
            // The screens read the text from getNowPlayingText when they need it.
            broadcastManager.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
        }
        pendingSeek = seek;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // AudioAttributes exist from API 21; older versions use the stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {
            setDataSource(mediaPlayer, item);
            // Preparing is announced first, since prepareAsync may report back at once.
            setState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_error_open, getNowPlayingText()));
        }
    }

    /** A downloaded episode plays from its cache file, any other remote one streams. */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        // Reset for every item; only a remote item without a cached file sets it.
        streaming = false;
        if (item.isRemote()) {
            String path = cacheService != null && cacheService.isCached(item.uri) ? cacheService.getFilePath(item.uri) : null;
            // A cache path whose file is gone falls back to streaming.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                player.setDataSource(path);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        } else if (item.isLocal()) {
            // A file: uri is reduced to its path; any other local uri is passed as it stands.
            player.setDataSource(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        } else {
            String folder = playlist != null ? playlist.folder : null;
            // e.g. folder "a" and uri "b.mp3" give the asset name "a/b.mp3".
            String name = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(name);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // The descriptor may be closed once setDataSource returns.
                descriptor.close();
            }
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing && mediaPlayer != null) {
            mediaPlayer.pause();
            stopPositionUpdates();
            // Read after pausing, so the stored and broadcast positions match where playback
            // halted.
            int position = mediaPlayer.getCurrentPosition();
            storeProgress(position);
            setState(PlaybackState.Paused);
            broadcastPosition(position);
        } else if (state == PlaybackState.Preparing) {
            // The track still gets prepared, but waits paused.
            playRequested = false;
        }
    }

    /** Keeps the current track (stopped) so the screens can still show and replay it. */
    private void stop() {
        // Progress goes first, while the player can still report its position.
        storeProgress(getPosition());
        releasePlayer();
        pendingSeek = 0;
        setState(PlaybackState.Stopped);
        // Nothing plays, so only bound screens keep the service alive.
        stopSelf();
    }

    /**
     * Unlike stop, this neither stores progress nor calls stopSelf.
     */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        clearWait();
        // Either call returns -1 when there is no track to move to.
        int index = forward ? playlist.advance(Playlist.TriggerType.MANUAL) : playlist.previous();
        if (index == -1) {
            // The playlist's index goes back to the track that stays current.
            playlist.setCurrentIndex(currentTrackIndex);
            stop();
            return;
        }
        if (index == currentTrackIndex) {
            // Staying on the same track (previous at the first one) starts it over.
            storeProgress(0);
            // Releasing the player sends play down the fresh-start path, which then reads the
            // progress of 0 just stored.
            releasePlayer();
        }
        // A skip always plays, even from Paused.
        playRequested = true;
        play(index, storedProgress(playlist.getItem(index)));
    }

    private void waitForPlaylist(String playlistId, int index, int seek, String title, PendingIntent loadIntent) {
        // Whatever plays goes on: only the requested play is lost.
        if (loadIntent == null) {
            broadcastError(getString(R.string.audio_error_playlist_load));
            return;
        }
        // Set before send, since the callbacks posted once loading finishes check these fields.
        waitingPlaylistId = playlistId;
        waitingTrackIndex = index;
        waitingSeek = seek;
        waitingTitle = title;
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearWait();
            broadcastError(getString(R.string.audio_error_playlist_load));
        }
    }

    private boolean isWaitingFor(Playlist candidate) {
        return waitingPlaylistId != null && waitingPlaylistId.equals(candidate.id);
    }

    private void clearWait() {
        waitingPlaylistId = null;
        waitingTitle = null;
    }

    /** A title that no longer matches the index (the playlist was rebuilt) finds its track by title. */
    private int findTrack(int index, String title) {
        // Without a title the index is used as given, including -1.
        if (playlist == null || title == null) {
            return index;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null && title.equals(item.title)) {
            return index;
        }
        // With duplicate titles the first match wins.
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem candidate = playlist.getItem(i);
            if (candidate != null && title.equals(candidate.title)) {
                return i;
            }
        }
        return index;
    }

    /** The position the cache holds for an episode, so skipping to it resumes where it was left. */
    private int storedProgress(AudioItem item) {
        if (cacheService == null || item == null || !item.isDownloadable()) {
            return 0;
        }
        // A negative stored progress becomes 0, the start of the episode.
        return Math.max(0, cacheService.getProgress(item.uri));
    }

    private void storeProgress(int position) {
        if (position >= 0 && cacheService != null && currentItem != null && currentItem.isDownloadable()) {
            cacheService.setProgress(currentItem.uri, position);
        }
    }

    private void releasePlayer() {
        stopPositionUpdates();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void startPositionUpdates() {
        // Removing before posting keeps only one chain of updates running.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void stopPositionUpdates() {
        handler.removeCallbacks(positionUpdater);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        storeState(newState);
        broadcastState();
    }

    /**
     * The screens read the current episode's playback state from the cache, so it is kept there
     * with the mapping of the list's cache sync; preparing leaves it as it is.
     */
    private void storeState(PlaybackState playbackState) {
        // Playing maps to STREAMING or PLAYING by source, Paused to PAUSED and Stopped to STOPPED.
        if (playbackState != PlaybackState.Preparing && cacheService != null && currentItem != null && currentItem.isDownloadable()) {
            cacheService.setState(currentItem.uri, playbackState == PlaybackState.Playing
                    ? (streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING)
                    : playbackState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.STOPPED);
        }
    }

    private void broadcastState() {
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerMode);
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        // An empty uri when no item has been chosen.
        intent.putExtra(EXTRA_PREFIX + "FILE", currentItem != null ? currentItem.uri : "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // A receiver's filter has to list CATEGORY_DEFAULT as well, since an intent matches only
        // filters holding all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
