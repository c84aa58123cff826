/*
 * Drives the podcast list and episode screens as a user would and checks playback through three
 * things: the AudioService the host supplies, the MediaPlayer shadow's state, and the local
 * broadcasts the service sends. setUp clears the static cache registry, takes the service and
 * records STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED and ERROR intents into a list that last
 * and count read. launchList opens the list and waits for the three-episode playlist. The click
 * and menu helpers let the host idle after each action, before any assertion. Playback time moves
 * through advance, and positions are compared with assertNear's 100 ms margin.
 */
package com.ValraDex.albukhari_Mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Action and extra names are formed by appending a suffix such as STATE_CHANGED or STATE to
     * these prefixes. They must match the service's intents, or last throws for lack of a
     * broadcast.
     */
    private static final String BROADCAST = "com.ValraDex.albukhari_Mp3.broadcast.";
    private static final String EXTRA = "com.ValraDex.albukhari_Mp3.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every recorded intent, in arrival order, for the whole test. It is never cleared, so checks
     * read the latest match or compare counts taken before and after.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AndroidHost host;
    /**
     * The same service instance the screens use, taken from the host in setUp. Tests read its
     * state directly, including currentTrackIndex.
     */
    private AudioService audio;

    @Before
    public void setUp() {
        // The registry is static: another test's download must not make an episode cached here.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        host = new AndroidHost();
        audio = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR" }) {
            filter.addAction(BROADCAST + name);
        }
        // An IntentFilter rejects an intent that carries a category the filter does not list.
        // Listing the default category keeps broadcasts that carry it matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        // The current playlist is set through a static method and so outlives this test's
        // activities. Clearing it keeps the next test from starting with this one's playlist.
        Podcast28942_PlaylistManager.setCurrentPlaylist(null);
    }

    // Stream from a row's context menu plays that episode, and the screen shows it playing.
    @Test
    public void contextMenuPlaysTheEpisodeAndTheRowShowsIt() {
        Podcast28942 list = launchList().get();
        chooseFromContextMenu(list, 1, R.string.audio_context_menu_stream);

        // Row 1 of the list and item 1 of the service playlist are the same episode, which the
        // next assertion expects to be episode2.mp3.
        assertEquals(audio.getPlaylist().getItem(1).uri, audio.getCurrentItem().uri);
        assertTrue(audio.getCurrentItem().uri.endsWith("episode2.mp3"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        assertTrue(audio.isStreaming());
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(EXTRA + "STATE"));
        assertEquals(audio.getCurrentItem().uri, ((AudioItem) state.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        // Only the chosen row shows the playing label; row 0 must not.
        assertEquals(list.getString(R.string.playback_state_playing), rowStatus(list, 1));
        assertFalse(list.getString(R.string.playback_state_playing).equals(rowStatus(list, 0)));
        // The streaming episode's menu offers to pause, stop and rewind it, not to stream it again.
        assertNotNull(contextMenuEntry(list, 1, R.string.audio_context_menu_pause));
        assertNotNull(contextMenuEntry(list, 1, R.string.audio_context_menu_stop));
        assertNotNull(contextMenuEntry(list, 1, R.string.audio_context_menu_rewind));
        assertNull(contextMenuEntry(list, 1, R.string.audio_context_menu_stream));
    }

    // The list's play, pause and stop buttons; a pause keeps the position and play resumes there.
    @Test
    public void listButtonsPlayPauseResumeAndStop() {
        Podcast28942 list = launchList().get();
        click(list, R.id.play);
        assertTrue(audio.isPlaying());
        // Play with nothing chosen starts at track 0.
        assertEquals(0, audio.currentTrackIndex);
        advance(3000);

        click(list, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        assertEquals(list.getString(R.string.playback_state_paused), rowStatus(list, 0));
        int pausedAt = audio.getPosition();
        // About 3000 ms played before the pause, within assertNear's 100 ms margin.
        assertNear(3000, pausedAt);
        advance(2000);
        // Exact equality is required here: while paused, 2000 ms on the clock must not move the
        // position at all.
        assertEquals(pausedAt, audio.getPosition());

        click(list, R.id.play);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        // Play resumes from the paused position rather than restarting the track.
        assertNear(pausedAt, audio.getPosition());

        click(list, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertNull(player());
        // After stop, the service's player field is cleared and the reported position is -1.
        assertEquals(-1, audio.getPosition());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        // Stop keeps the current item; the assertions expect track 0 to be episode3.mp3.
        assertTrue(audio.getCurrentItem().uri.endsWith("episode3.mp3"));
    }

    // Next/previous move the track with TRACK_CHANGED, resume a left track, restart at the first, stop past the last.
    @Test
    public void nextAndPreviousMoveTheTrack() {
        Podcast28942 list = launchList().get();
        click(list, R.id.play);
        advance(3000);

        click(list, R.id.next);
        // TRACK_INDEX defaults to -1 so that a broadcast lacking the extra fails, instead of
        // passing as index 0.
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertTrue(audio.getCurrentItem().uri.endsWith("episode2.mp3"));
        assertTrue(audio.isPlaying());
        assertNear(0, audio.getPosition());

        click(list, R.id.prev);
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        // Returning to track 0 resumes where it was left, at about 3000 ms, not at its start.
        assertNear(3000, audio.getPosition());

        // Previous at the first track (repeat off) starts it over without a track change.
        int trackChanges = count("TRACK_CHANGED");
        click(list, R.id.prev);
        assertEquals(0, audio.currentTrackIndex);
        assertNear(0, audio.getPosition());
        assertTrue(audio.isPlaying());
        // An unchanged count shows that the restart sent no TRACK_CHANGED.
        assertEquals(trackChanges, count("TRACK_CHANGED"));

        click(list, R.id.next);
        click(list, R.id.next);
        assertEquals(2, audio.currentTrackIndex);
        // Next at the last track with repeat off stops playback. Both the service's index and the
        // playlist's index stay at 2.
        click(list, R.id.next);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals(2, audio.currentTrackIndex);
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
    }

    // The episode screen's play button plays its track; the seek bar follows POSITION_CHANGED; a drag seeks and is stored.
    @Test
    public void episodeScreenPlaysAndItsSeekBarFollowsAndSeeks() {
        Podcast28942_Episode episode = openEpisode(launchList(), 0);
        // The episode screen's buttons are clicked directly, because click takes the list
        // activity, so the host is idled by hand after each one.
        episode.findViewById(R.id.play).performClick();
        host.idle();
        String uri = audio.getPlaylist().getItem(0).uri;
        assertEquals(uri, audio.getCurrentItem().uri);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());

        advance(2000);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track duration, and its progress matches the position in
        // the latest POSITION_CHANGED broadcast.
        assertEquals(audio.getDuration(), seekBar.getMax());
        int position = last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1);
        assertNear(2000, position);
        assertEquals(position, seekBar.getProgress());

        // Calling the listener with fromUser true acts as a drag to 7000 ms. The seek must then
        // show both in the service and as the progress the cache service keeps for this uri.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        host.idle();
        assertEquals(7000, audio.getPosition());
        assertEquals(7000, host.service(AudioCacheService.class).getProgress(uri));
    }

    // The episode screen's status, read from the cache, follows Play, Pause, Play and the menu's Stop.
    @Test
    public void episodeScreenStatusFollowsPauseResumeAndStop() {
        Podcast28942_Episode episode = openEpisode(launchList(), 0);
        episode.findViewById(R.id.play).performClick();
        host.idle();
        episode.findViewById(R.id.pause).performClick();
        host.idle();
        // Each expected text is the CacheState's own getDescription with the episode as context,
        // so the check follows whatever strings the resources hold.
        assertEquals(CacheItem.CacheState.PAUSED.getDescription(episode), status(episode));

        episode.findViewById(R.id.play).performClick();
        host.idle();
        assertTrue(audio.isPlaying());
        assertEquals(CacheItem.CacheState.STREAMING.getDescription(episode), status(episode));

        // This Stop is an item in the episode screen's options menu, not a button.
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        // The screen shows the stopped state as no status at all.
        assertEquals("", status(episode));
    }

    // Completion of the last track under each repeat mode: OFF ends, ONE_TRACK repeats, ALL_TRACKS wraps.
    @Test
    public void completionFollowsTheRepeatMode() {
        Podcast28942 list = launchList().get();
        // Repeat off is chosen through the options menu so the outcome does not depend on the
        // starting mode.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        chooseFromContextMenu(list, 2, R.string.audio_context_menu_stream);
        assertTrue(audio.isPlaying());
        // 7000 ms from the start of track 2 is enough for it to finish. With repeat off the
        // service stops and stays on index 2.
        advance(7000);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals(2, audio.getPlaylist().getCurrentIndex());

        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        // Play after that stop starts the current track, index 2, again.
        click(list, R.id.play);
        assertTrue(audio.isPlaying());
        int trackChanges = count("TRACK_CHANGED");
        advance(7000);
        assertTrue(audio.isPlaying());
        assertEquals(2, audio.currentTrackIndex);
        // From the start, 7000 ms with one repeat leaves about 1000 ms into the track, so the
        // assertions expect the track to last about 6000 ms. The repeat sends no TRACK_CHANGED.
        assertNear(1000, audio.getPosition());
        assertEquals(trackChanges, count("TRACK_CHANGED"));

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        // Switching to all tracks mid-play and advancing 6000 ms crosses the track's end. Playback
        // then wraps from index 2 to index 0 with a TRACK_CHANGED.
        advance(6000);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertTrue(audio.getCurrentItem().uri.endsWith("episode3.mp3"));
    }

    // Each tap on the repeat or shuffle indicator steps on from the current mode, with its toast; the options menu sets shuffle.
    @Test
    public void indicatorsStepAndMenuSetsTheModes() {
        Podcast28942 list = launchList().get();
        // From repeat off, the taps cycle through ONE_TRACK, ALL_TRACKS and back to OFF.
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // The toast text is checked only for the ALL_TRACKS step and for the two shuffle steps.
        assertEquals(list.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);

        click(list, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(list.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(list, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals(list.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        // The menu items set a mode directly rather than stepping from the current one.
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    // A MediaPlayer failure, on opening or while playing, reaches the screens as ERROR and stops playback.
    @Test
    public void playerErrorsReachTheScreens() {
        ActivityController<Podcast28942> controller = launchList();
        Podcast28942 list = controller.get();
        AudioItem broken = audio.getPlaylist().getItem(1);
        // The shadow makes setting this uri as the data source throw the IOException, so opening
        // fails before playback starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.uri), new IOException("No decoder"));
        chooseFromContextMenu(list, 1, R.string.audio_context_menu_stream);
        String message = last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
        // The message is the audio_error_open string formatted with the episode title, and the
        // list shows it in the track title view.
        assertEquals(list.getString(R.string.audio_error_open, broken.title), message);
        assertEquals(message, ((TextView) list.findViewById(R.id.track_title)).getText().toString());
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());

        Podcast28942_Episode episode = openEpisode(controller, 0);
        episode.findViewById(R.id.play).performClick();
        host.idle();
        assertTrue(audio.isPlaying());
        // MEDIA_ERROR_SERVER_DIED is 100, which is why the message is expected to contain error
        // 100.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertNull(player());
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("error 100"));
        // The episode screen's status then shows the description of the cache ERROR state.
        assertEquals(CacheItem.CacheState.ERROR.getDescription(episode), status(episode));
    }

    private ActivityController<Podcast28942> launchList() {
        ActivityController<Podcast28942> controller = Robolectric.buildActivity(Podcast28942.class).setup();
        final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Waits, with the 10000 limit given to idleUntil, until the adapter shows exactly three
        // rows, because the tests use rows 0 to 2. idleUntil's result is asserted, so a list that
        // never fills fails here.
        assertTrue(host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 10000));
        host.idle();
        assertNotNull(audio.getPlaylist());
        return controller;
    }

    /** Taps the row, then starts the episode screen over the stopped list as Android would. */
    private Podcast28942_Episode openEpisode(ActivityController<Podcast28942> listController, int position) {
        row(listController.get(), position).performClick();
        // The intent the row click asked to start; it carries what the list put in for this row,
        // so the episode screen opens on that episode.
        Intent intent = shadowOf(listController.get()).getNextStartedActivity();
        listController.pause().stop();
        Podcast28942_Episode episode = Robolectric.buildActivity(Podcast28942_Episode.class, intent).setup().get();
        host.idle();
        return episode;
    }

    /** The row's context menu entry with that title, built through the app's own listener; null when none. */
    private MenuItem contextMenuEntry(Podcast28942 list, int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, position).createContextMenu(menu);
        MenuItem chosen = null;
        // Every entry is scanned, and the last one whose title equals the resource text wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(list.getString(titleId))) {
                chosen = menu.getItem(i);
            }
        }
        return chosen;
    }

    private void chooseFromContextMenu(Podcast28942 list, int position, int titleId) {
        MenuItem chosen = contextMenuEntry(list, position, titleId);
        assertNotNull("No " + list.getString(titleId) + " entry for row " + position, chosen);
        // A true result from onContextItemSelected means the list handled the entry. The host is
        // then idled so the service acts before the assertions run.
        assertTrue(list.onContextItemSelected(chosen));
        host.idle();
    }

    private void click(Podcast28942 list, int buttonId) {
        // performClick returns true only when a click listener ran, so a button without one fails
        // here.
        assertTrue(list.findViewById(buttonId).performClick());
        host.idle();
    }

    private View row(Podcast28942 list, int position) {
        // The decor is measured and laid out first so the RecyclerView has bound its rows.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and
        // reading its itemView would then throw NullPointerException.
        View decor = list.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowStatus(Podcast28942 list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.row_status)).getText().toString();
    }

    private static String status(Podcast28942_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private MediaPlayer player() {
        // Reads the service's private mediaPlayer field by reflection. It is null once playback
        // has stopped, which the stop and error tests rely on.
        return ReflectionHelpers.getField(audio, "mediaPlayer");
    }

    /** Playback time moves with the main looper's clock. */
    private void advance(long millis) {
        // idleMainLooper moves the main looper's clock forward by millis and runs the tasks that
        // fall due in that span.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.idle();
    }

    /** The looper clock also moves a little while the host works. */
    private static void assertNear(int expected, int actual) {
        // With the 100 ms margin, an expected 3000 accepts 2900 to 3100 and fails on 3101.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(actual - expected) <= 100);
    }

    private Intent last(String name) {
        // Searches from the newest intent, so the latest matching broadcast is returned. Throwing
        // AssertionError instead of returning null makes a missing broadcast fail with its name.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(BROADCAST + name)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("No " + name + " broadcast");
    }

    private int count(String name) {
        int count = 0;
        for (Intent intent : broadcasts) {
            count += intent.getAction().equals(BROADCAST + name) ? 1 : 0;
        }
        return count;
    }
}
