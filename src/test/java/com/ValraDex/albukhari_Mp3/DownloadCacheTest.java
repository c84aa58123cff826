/*
 * Drives the download cache end to end under Robolectric. Each test builds an AndroidHost, which
 * serves the stub podcast and starts the app's services. It then works through the episode screen,
 * the list and AudioCacheService itself, and checks files on disk, cache states, screen texts and
 * the download notification. setUp clears the static cache registry and records each DELETED
 * broadcast's URI, which the delete test waits on. The helpers open the list in download mode, lay
 * views out at a fixed size so RecyclerView binds its rows, and build the context menu by hand.
 * tearDown sets the shared server's throttle back to 0 so a slowed download cannot reach the next
 * test.
 */
package com.ValraDex.albukhari_Mp3;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * These are the file names under which the registry and the app's files dir keep the shared
     * map and the podcast's own map. The merge test folds the second into the first.
     */
    private static final String SHARED_CACHE = "audio_cache.dat";
    private static final String PODCAST_CACHE = "Podcast28942_cache.dat";
    /**
     * This must be the host and port of the stub server, which AndroidHost takes from the feed's
     * address. EPISODE is one of the files that server serves.
     */
    private static final String SERVER = "http://localhost:8642/";
    private static final String EPISODE = SERVER + "episodes/episode3.mp3";
    /**
     * Prefixes from which the service's action and extra names are built; a wrong prefix makes
     * intents and filters miss without any error.
     */
    private static final String ACTION = "com.ValraDex.albukhari_Mp3.AudioCache.";
    private static final String EXTRA = "com.ValraDex.albukhari_Mp3.extra.";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread by the receiver registered in setUp, one entry per DELETED
     * broadcast.
     */
    private final List<String> deletedUris = new ArrayList<>();
    private AndroidHost host;
    private AudioCacheService cacheService;
    private Podcast28942 listScreen;

    @Before
    public void setUp() {
        // The registry is static: forget maps a former test left under the app's file names.
        AudioCacheService.registerCache(SHARED_CACHE, null);
        AudioCacheService.registerCache(PODCAST_CACHE, null);
        // The host's constructor creates AudioCacheService and registers its binder, and
        // host.service returns that same instance, so cacheService is the one the screens bind to.
        host = new AndroidHost();
        cacheService = host.service(AudioCacheService.class);
        // AndroidHost's constructor resets LocalBroadcastManager, so this receiver is the only one
        // left from setUp and none remain from an earlier test.
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deletedUris.add(intent.getStringExtra(EXTRA + "FROM_URI"));
            }
        }, filter(ACTION + "broadcast.DELETED"));
    }

    @After
    public void tearDown() {
        // startServer returns the one JVM-wide server. The throttle is reset here as well, so a
        // test that fails midway with a slow rate does not slow the next one.
        AndroidHost.startServer().setBytesPerSecond(0);
    }

    // Play in download mode fetches the episode into the cache, both screens and the
    // notification follow it, the next Play plays the downloaded file, which stays cached after Stop.
    @Test
    public void playInDownloadModeDownloadsThenPlaysTheFile() {
        Podcast28942_Episode episode = openEpisode();
        File file = new File(cacheService.getFilePath(EPISODE));
        // The path is computed before any download, so the checks that follow watch a file that
        // does not exist yet.
        assertFalse(file.exists());

        episode.findViewById(R.id.play).performClick();
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is checked before the host idles, so the click itself must already have posted the
        // notification.
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // The wait goes on state alone. The following idle lets the work queued after the state
        // change run before the screen and row texts are read.
        assertTrue(host.idleUntil(() -> cacheService.getState(EPISODE) == CacheItem.CacheState.DOWNLOADED, 10000));
        host.idle();

        assertEquals(10008, file.length());
        assertEquals(application.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), file.getParentFile());
        assertTrue(cacheService.isCached(EPISODE));
        // The list finds a cached file by the entry's file name alone.
        assertEquals(file.getPath(), cacheService.getFilePath(cacheService.getItem(EPISODE).fileName));
        assertEquals("Downloaded", statusText(episode));
        assertEquals("Downloaded", rowStatus(0));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // The service has left the foreground once no download is running.
        assertTrue(shadowOf(cacheService).isForegroundStopped());
        // Asking again for the cached file starts no download and leaves the foreground state off.
        assertTrue(cacheService.download(EPISODE, false));
        assertTrue(shadowOf(cacheService).isForegroundStopped());

        episode.findViewById(R.id.play).performClick();
        AudioService audioService = host.service(AudioService.class);
        // The host built AudioService in its constructor, so this is the instance the screen is
        // bound to.
        assertTrue(host.idleUntil(audioService::isPlaying, 5000));
        // The second Play uses the cached file instead of streaming from the server.
        assertTrue(audioService.isPlayingLocalFile());
        assertEquals(EPISODE, audioService.getCurrentItem().uri);
        assertEquals(CacheItem.CacheState.PLAYING, cacheService.getState(EPISODE));

        shadowOf(episode).clickMenuItem(R.id.stop);
        host.idle();
        // The state is STOPPED, not READY: stopping playback keeps the entry and its downloaded
        // file.
        assertEquals(CacheItem.CacheState.STOPPED, cacheService.getState(EPISODE));
        assertTrue(cacheService.isCached(EPISODE));
    }

    // Cancel from the episode's context menu stops a running download and leaves no file;
    // a download asked for after the cancel runs.
    @Test
    public void cancelDuringADownloadLeavesNoFile() {
        Podcast28942_Episode episode = openEpisode();
        File file = new File(cacheService.getFilePath(EPISODE));
        // The download's bytes land first in the file with TEMP_SUFFIX, so growth of this file
        // shows that the download is under way.
        File partial = new File(file.getPath() + FileDownloader.TEMP_SUFFIX);
        // At 1000 bytes per second the 10008-byte episode takes about ten seconds, which is long
        // enough to cancel it midway.
        AndroidHost.startServer().setBytesPerSecond(1000);

        // host.idle would wait for the slow download, so only the main looper runs.
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.idleMainUntil(() -> partial.length() > 0, 10000));
        assertEquals(CacheItem.CacheState.DOWNLOADING, cacheService.getState(EPISODE));
        // Item id 13 is picked from the menu a long press on Play builds; selectContextItem fails
        // the test if the menu lacks it.
        selectContextItem(episode, 13);
        // Still only the main looper runs, because a full idle would also wait on the throttled
        // worker.
        assertTrue(host.idleMainUntil(() -> cacheService.getState(EPISODE) == CacheItem.CacheState.CANCELLED, 10000));
        // Once the state is CANCELLED, a full idle is harmless and lets the remaining work finish
        // before the files are checked.
        host.idle();

        assertFalse(file.exists());
        assertFalse(partial.exists());
        assertEquals("Cancelled", statusText(episode));
        assertTrue(shadowOf(cacheService).isForegroundStopped());

        // With the throttle off, the retry completes within the wait, which shows that a cancel
        // does not block later downloads.
        AndroidHost.startServer().setBytesPerSecond(0);
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.idleUntil(() -> cacheService.isCached(EPISODE), 10000));
        assertEquals(10008, file.length());
    }

    // Delete from the episode's context menu removes the cached file and resets the entry.
    @Test
    public void deleteOfACachedEpisodeRemovesItsFile() {
        Podcast28942_Episode episode = openEpisode();
        // The download is requested on the service directly, not through Play; the true result
        // means the request was accepted.
        assertTrue(cacheService.download(EPISODE, false));
        assertTrue(host.idleUntil(() -> cacheService.isCached(EPISODE), 10000));
        File file = new File(cacheService.getFilePath(EPISODE));
        assertTrue(file.exists());

        // Item id 19 is picked from the same context menu. Its effect is seen through the DELETED
        // broadcast that setUp records.
        selectContextItem(episode, 19);
        assertTrue(host.idleUntil(() -> deletedUris.contains(EPISODE), 5000));

        assertFalse(file.exists());
        // The entry stays in the map but drops back to READY, so isCached turns false.
        assertEquals(CacheItem.CacheState.READY, cacheService.getState(EPISODE));
        assertFalse(cacheService.isCached(EPISODE));
        assertEquals("Deleted", statusText(episode));
    }

    // A saved map comes back in a new service instance, and loadAndMerge folds the
    // podcast's own cache file into the shared one and deletes it.
    @Test
    public void cacheSurvivesANewInstanceAndMergesThePodcastFile() throws Exception {
        // An entry made before any file is selected goes into the selected file's map.
        cacheService.setKeep(EPISODE, true);
        cacheService.selectFile(SHARED_CACHE);
        // Selection finishes on the loopers, so the entry is read back only after the idle.
        host.idle();
        assertTrue(cacheService.getItem(EPISODE).keep);
        // This sets up two kinds of entry: a DOWNLOADED one that counts as cached and a STOPPED
        // one with progress but no file. Both must survive a reload.
        cacheService.setProgressState(EPISODE, 4000, CacheItem.CacheState.DOWNLOADED);
        cacheService.setProgressState(SERVER + "episodes/episode2.mp3", 1500, CacheItem.CacheState.STOPPED);
        // The save goes through a started-service intent, which host.idle delivers with
        // startCommand.
        application.startService(new Intent(ACTION + "action.SAVE_CACHE", null, application, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", SHARED_CACHE));
        host.idle();
        assertTrue(application.getFileStreamPath(SHARED_CACHE).exists());
        // The old instance dies with its process; its map must not be found in memory either.
        cacheService.onDestroy();
        AudioCacheService.registerCache(SHARED_CACHE, null);

        // The map has capacity 8 and no delete listener. It is written straight to the podcast's
        // file, which loadAndMerge reads later.
        AudioCacheMap podcastMap = new AudioCacheMap(8, null);
        podcastMap.setKeep(SERVER + "episodes/episode1.mp3", true);
        podcastMap.setState(SERVER + "episodes/episode1.mp3", CacheItem.CacheState.DOWNLOADED);
        podcastMap.save(application.getFileStreamPath(PODCAST_CACHE));

        // This instance is built directly, not through the host, so it is a second service
        // instance apart from cacheService.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectFile(SHARED_CACHE);
        assertTrue(host.idleUntil(() -> fresh.isCached(EPISODE), 5000));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getState(EPISODE));
        assertEquals(4000, fresh.getProgress(EPISODE));
        // The STOPPED entry keeps its state and progress but does not count as cached.
        assertFalse(fresh.isCached(SERVER + "episodes/episode2.mp3"));
        assertEquals(CacheItem.CacheState.STOPPED, fresh.getState(SERVER + "episodes/episode2.mp3"));
        assertEquals(1500, fresh.getProgress(SERVER + "episodes/episode2.mp3"));

        // loadAndMerge takes the podcast's file name and finishes later, so the merged entry is
        // polled for.
        fresh.loadAndMerge(PODCAST_CACHE);
        assertTrue(host.idleUntil(() -> fresh.isCached(SERVER + "episodes/episode1.mp3"), 5000));
        host.idle();
        assertTrue(fresh.isCached(EPISODE));
        assertFalse(application.getFileStreamPath(PODCAST_CACHE).exists());
        // Reloading the shared file afterwards with capacity 8 checks that both the merged entry
        // and the original one reached disk.
        AudioCacheService.saveCacheIfChanged(application, fresh);
        host.idle();
        AudioCacheMap saved = AudioCacheMap.load(application.getFileStreamPath(SHARED_CACHE), 8);
        assertTrue(saved.isCached(SERVER + "episodes/episode1.mp3"));
        assertTrue(saved.isCached(EPISODE));
    }

    // A response of a refused MIME type (an HTML page) or an HTTP error ends in ERROR, no file.
    @Test
    public void refusedTypeAndHttpErrorGiveError() {
        String page = SERVER + "index.html";
        String missing = SERVER + "episodes/missing.mp3";
        // Both requests are accepted at first; the failure shows up only later, as the ERROR
        // state.
        assertTrue(cacheService.download(page, false));
        assertTrue(cacheService.download(missing, false));
        assertTrue(host.idleUntil(() -> cacheService.getState(page) == CacheItem.CacheState.ERROR
                && cacheService.getState(missing) == CacheItem.CacheState.ERROR, 10000));
        assertFalse(new File(cacheService.getFilePath(page)).exists());
        assertFalse(new File(cacheService.getFilePath(missing)).exists());
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    // Past capacity the oldest entry that is not kept goes, with its file; kept ones stay.
    @Test
    public void pastCapacityTheOldestUnkeptEntryIsDeleted() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The capacity is 2 and the listener records each deletion, appending " failed" when the
        // listener reports no success.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + (success ? "" : " failed")));
        String kept = SERVER + "episodes/episode1.mp3";
        String oldest = SERVER + "episodes/episode2.mp3";
        String newest = EPISODE;
        // Real files are created so the map has something to delete, and the directory must exist
        // before createNewFile.
        new File(map.getDirectory()).mkdirs();
        for (String uri : new String[] { kept, oldest, newest }) {
            assertTrue(new File(map.getFilePath(uri)).createNewFile());
        }
        map.setKeep(kept, true);
        map.setState(oldest, CacheItem.CacheState.DOWNLOADED);
        // Entries are added in the order kept, oldest, newest. The third one goes past capacity 2,
        // and the first is kept, so the second is evicted with its file and the listener fires
        // once.
        map.setState(newest, CacheItem.CacheState.DOWNLOADED);

        assertFalse(map.isDownloaded(oldest));
        assertFalse(new File(map.getFilePath(oldest)).exists());
        assertEquals(1, deleted.size());
        assertEquals(oldest, deleted.get(0));
        assertTrue(map.isCached(kept));
        assertTrue(new File(map.getFilePath(kept)).exists());
        assertTrue(map.isDownloaded(newest));
    }

    /** Launches the list as Android would, taps the first row and opens the screen it starts. */
    private Podcast28942_Episode openEpisode() {
        // Download mode makes Play fetch into the cache; commit writes the value synchronously,
        // before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        listScreen = Robolectric.buildActivity(Podcast28942.class).setup().get();
        RecyclerView list = (RecyclerView) listScreen.findViewById(R.id.recycler);
        // The list fills only after the feed has been expanded from the stub server into its three
        // episodes.
        assertTrue(host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 10000));
        host.idle();
        // Without a measure and layout, RecyclerView has no view holders, and
        // findViewHolderForAdapterPosition returns null.
        layOut(list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Under Robolectric the row's click only records the started intent, so the episode screen
        // is built from that intent here.
        Intent intent = shadowOf(listScreen).getNextStartedActivity();
        Podcast28942_Episode episode = Robolectric.buildActivity(Podcast28942_Episode.class, intent).setup().get();
        // The idle lets the new screen's bindings and startup work run before it is used.
        host.idle();
        return episode;
    }

    private String rowStatus(int position) {
        RecyclerView list = (RecyclerView) listScreen.findViewById(R.id.recycler);
        layOut(list);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_status)).getText().toString();
    }

    private static void layOut(View view) {
        View root = view.getRootView();
        // Measuring the root at a fixed 1080 by 1920 gives the list room to bind its rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static String statusText(Podcast28942_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    /** Builds the screen's context menu as a long press on Play would and selects an item of it. */
    private static void selectContextItem(Podcast28942_Episode episode, int itemId) {
        // The menu is built by hand and filled by the screen for the Play view, with no menu info.
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        assertNotNull(menu.findItem(itemId));
        episode.onContextItemSelected(menu.findItem(itemId));
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // An intent's categories must all appear in the filter, so adding DEFAULT lets it match
        // broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}
