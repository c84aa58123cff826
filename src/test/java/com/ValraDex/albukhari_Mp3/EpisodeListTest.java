/*
 * Checks the episode list screen and the playlist code behind it: launch, opening an episode,
 * reuse of the saved playlist, refresh, LOAD results, expansion errors and playback order. Each
 * test gets a new AndroidHost, which serves the feed and delivers started services. setUp also
 * clears the static current playlist so that no test sees one an earlier test built. launch waits
 * until the list has three rows and the playlist file exists. listen records the manager's
 * broadcasts for the LOAD checks, and expander builds a three-item playlist in feed order without
 * any network.
 */
package com.ValraDex.albukhari_Mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {

    /**
     * The name in the app's files dir under which the manager saves the playlist; the LOAD checks
     * create, age and corrupt this file.
     */
    private static final String PLAYLIST_FILE = "Podcast28942_playlist.json";
    /**
     * The titles are in feed order, so row 0 is the newest episode, episode3.
     */
    private static final List<String> FEED_TITLES = Arrays.asList("Episode 3: The Book of Knowledge",
            "Episode 2: The Book of Faith", "Episode 1: How Revelation Began");
    /**
     * The manager's actions and broadcasts use this prefix, while its extras use the shorter
     * PlaylistManager prefix without the podcast name.
     */
    private static final String MANAGER = "com.ValraDex.albukhari_Mp3.Podcast28942.PlaylistManager";
    private static final String EXTRA_STATUS = "com.ValraDex.albukhari_Mp3.PlaylistManager.extra.STATUS";

    private final Context context = RuntimeEnvironment.getApplication();
    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost();
        // The current playlist is static, so without this reset a test would see the one an
        // earlier test loaded.
        Podcast28942_PlaylistManager.setCurrentPlaylist(null);
    }

    // The launcher expands the feed into the list and saves the playlist file.
    @Test
    public void launchListsFeedEpisodesAndSavesPlaylist() {
        Podcast28942 activity = launch().get();
        assertEquals("Albukhari Podcast", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(FEED_TITLES, rowTitles(activity));
        assertTrue(context.getFileStreamPath(PLAYLIST_FILE).isFile());
    }

    // A tap on a row opens the episode screen on that row's episode.
    @Test
    public void tappingRowOpensThatEpisode() {
        Podcast28942 list = launch().get();
        // recycler measures and lays out the list first, so child 0 exists and is the first row.
        recycler(list).getChildAt(0).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast28942_Episode.class.getName(), started.getComponent().getClassName());
        Podcast28942_Episode episode = Robolectric.buildActivity(Podcast28942_Episode.class, started).setup().get();
        host.idle();
        assertEquals(FEED_TITLES.get(0), text(episode, R.id.title_text));
        // The first row is track one of the three.
        assertEquals("1 of 3", text(episode, R.id.track_text));
        // A relative time span depends on the clock, so the expected text is built from the feed's
        // publish time at the moment of the check.
        long published = DateParser.parse("Mon, 07 Dec 2026 08:00:00 +0000").getTime();
        assertEquals(DateUtils.getRelativeTimeSpanString(published, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE)
                .toString(), text(episode, R.id.date_text));
        assertEquals("A reading from the book of knowledge, with notes.", text(episode, R.id.description_text));
        // The total time comes from the duration that AndroidHost's mediaInfo derives from the
        // file's length and its first frame header.
        assertEquals("0:10", text(episode, R.id.time_total));
    }

    // A second launch within a day shows the saved playlist without fetching the feed.
    @Test
    public void secondLaunchLoadsSavedFileWithoutFetching() {
        // Destroying the first launch and idling lets its work finish; clearing the current
        // playlist then makes the second launch read the file.
        launch().pause().stop().destroy();
        host.idle();
        Podcast28942_PlaylistManager.setCurrentPlaylist(null);
        // Request counts build up on the JVM-wide server, so the test compares counts before and
        // after instead of against zero.
        int fetches = AndroidHost.startServer().getRequestCount("/feed.xml");
        ActivityController<Podcast28942> controller = launch();
        assertEquals(FEED_TITLES, rowTitles(controller.get()));
        assertEquals(fetches, AndroidHost.startServer().getRequestCount("/feed.xml"));
    }

    // Refresh from the options menu fetches the feed again and ends its progress.
    @Test
    public void refreshExpandsAgainAndEndsProgress() {
        Podcast28942 activity = launch().get();
        int fetches = AndroidHost.startServer().getRequestCount("/feed.xml");
        // The refresh item's action view is the progress indicator. It is expanded as soon as the
        // click is handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(refreshItem(activity).isActionViewExpanded());
        // Both conditions must hold: the stored status is SAVED and the progress view has
        // collapsed.
        assertTrue(host.idleUntil(() -> Podcast28942_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED
                && !refreshItem(activity).isActionViewExpanded(), 10000));
        assertEquals(fetches + 1, AndroidHost.startServer().getRequestCount("/feed.xml"));
        assertEquals(FEED_TITLES, rowTitles(activity));
    }

    // LOAD reports a missing, a stale and a corrupt file as not loaded, each with its status.
    @Test
    public void loadReportsNotFoundStaleAndCorruptFiles() throws Exception {
        // The receiver is registered before any LOAD. Each step clears the list, and load expects
        // exactly one broadcast.
        List<Intent> broadcasts = listen(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED", MANAGER + ".broadcast.PLAYLIST_LOADED");
        // The first LOAD finds no file at all.
        assertEquals(PlaylistStatus.NOT_FOUND, load(broadcasts));
        assertEquals(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA_STATUS));

        Playlist playlist = expander(3).build();
        new Playlist.PlaylistFile(playlist).save(context, PLAYLIST_FILE);
        File file = context.getFileStreamPath(PLAYLIST_FILE);
        // Moving the file's time two days back makes it older than the one-day maximum age that
        // load passes.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
        broadcasts.clear();
        assertEquals(PlaylistStatus.STALE, load(broadcasts));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA_STATUS));

        // Overwriting the file with text that is not JSON makes it recent again but unreadable.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{ not json");
        }
        broadcasts.clear();
        assertEquals(PlaylistStatus.ERROR_LOADING, load(broadcasts));
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA_STATUS));
    }

    // An unreachable feed fails the expansion, and an ERROR_EXPANDING (not another error) ends the progress.
    @Test
    public void unreachableFeedFailsAndExpansionErrorEndsProgress() throws Exception {
        int closedPort;
        // Binding to port 0 gets a free port, and closing the socket leaves nothing listening
        // there, so a fetch from it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The expander runs here without the service. With its only feed unreachable, it finishes
        // with no playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast28942", "Podcast");
        expander.addTracks(new String[] { "http://localhost:" + closedPort + "/feed.xml" },
                new String[] { "Podcast" }, new String[] { "" }, new String[] { "PODCAST" });
        assertEquals(Playlist.PlaylistExpander.State.FINISHED, expander.state);
        assertNull(expander.toPlaylist());

        Podcast28942 activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem(activity).isActionViewExpanded());
        // ERROR_SAVING leaves the progress expanded; only ERROR_EXPANDING collapses it.
        sendError(activity, PlaylistStatus.ERROR_SAVING);
        assertTrue(refreshItem(activity).isActionViewExpanded());
        sendError(activity, PlaylistStatus.ERROR_EXPANDING);
        assertFalse(refreshItem(activity).isActionViewExpanded());
    }

    // Playback order the playback tests don't reach: a skip under ONE_TRACK moves on, previous wraps, shuffle never repeats the track.
    @Test
    public void skipsUnderRepeatAndShuffle() {
        Playlist playlist = expander(3).build();
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        // With ONE_TRACK, a MANUAL advance from the last index, 2, still moves on and wraps to 0,
        // and previous from 0 wraps back to 2.
        assertEquals(0, playlist.advance(Playlist.TriggerType.MANUAL));
        assertEquals(2, playlist.previous());

        playlist.playOrder = Playlist.ShuffleMode.SHUFFLE;
        // Thirty steps alternate between advance and previous under SHUFFLE, and each step is
        // checked to change the index and stay inside the playlist.
        for (int round = 0; round < 30; round++) {
            int before = playlist.getCurrentIndex();
            int next = round % 2 == 0 ? playlist.advance(Playlist.TriggerType.MANUAL) : playlist.previous();
            assertNotEquals(before, next);
            assertTrue(playlist.isValidIndex(next));
        }
    }

    private ActivityController<Podcast28942> launch() {
        ActivityController<Podcast28942> controller = Robolectric.buildActivity(Podcast28942.class).setup();
        RecyclerView list = recycler(controller.get());
        // The wait covers both the three rows and the saved file, since the first test's file
        // check and the reuse test depend on the save.
        assertTrue(host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && context.getFileStreamPath(PLAYLIST_FILE).isFile(), 10000));
        host.idle();
        return controller;
    }

    private static RecyclerView recycler(Podcast28942 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring the list alone at a fixed size is enough for it to create its child rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> rowTitles(Podcast28942 activity) {
        RecyclerView list = recycler(activity);
        List<String> titles = new ArrayList<>();
        // The loop reads the laid-out children; the expected three titles show that every row fits
        // in 1920 pixels.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static MenuItem refreshItem(Podcast28942 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static String text(Podcast28942_Episode activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Playlist.PlaylistExpander expander(int size) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast28942", "Podcast");
        // The items list is replaced outright with items built by hand, so no feed is fetched.
        expander.items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            AudioItem.Builder builder = new AudioItem.Builder();
            // 3 - i gives episode3, episode2 and episode1 for i = 0, 1 and 2, which matches the
            // order of FEED_TITLES.
            builder.uri = "http://localhost:8642/episodes/episode" + (3 - i) + ".mp3";
            builder.title = FEED_TITLES.get(i);
            expander.items.add(builder.build());
        }
        return expander;
    }

    private List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // DEFAULT is added so the filter matches broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    private PlaylistStatus load(List<Intent> broadcasts) {
        // LOAD is a started-service intent, which the host delivers; the file name and a one-day
        // maximum age go with it as extras.
        Intent intent = new Intent(MANAGER + ".action.LOAD", null, context, Podcast28942_PlaylistManager.class);
        intent.putExtra("com.ValraDex.albukhari_Mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ValraDex.albukhari_Mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        context.startService(intent);
        assertTrue(host.idleUntil(() -> !broadcasts.isEmpty(), 10000));
        // Each LOAD sends one broadcast, either LOADED or NOT_LOADED. The status is then read back
        // through readStatus.
        assertEquals(1, broadcasts.size());
        return Podcast28942_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    private static void sendError(Podcast28942 activity, PlaylistStatus status) {
        Intent error = new Intent(MANAGER + ".broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels by its enum name, the same form the LOAD broadcasts carry.
        error.putExtra(EXTRA_STATUS, status.name());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(error);
        // LocalBroadcastManager delivers through the main looper, so idling it makes the activity
        // react before the caller checks the menu.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
