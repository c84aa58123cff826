/*
 * Robolectric tests that drive the podcast activity through its track context menu. Each test
 * builds the activity and waits with AndroidHost.idleUntil until the recycler holds a track at
 * position 1. It then passes a RoboMenuItem to onContextItemSelected, where the group id picks the
 * action (6, 2 or 1 here) and the item id names the track. Results are read from ShadowDialog, the
 * RingtoneManager defaults, the media content provider, and local broadcasts whose actions begin
 * with SERVICE.
 */
package com.ValraDex.albukhari_Mp3;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {

    /**
     * The prefix ends in a dot, so appending "RINGTONE_SET" or "ERROR" gives the full action
     * strings that listen filters on and that the assertions compare against.
     */
    private static final String SERVICE = "com.ValraDex.albukhari_Mp3.SetRingtoneService.";

    // Context group 6 shows the progress dialog, then the info dialog filled from the episode and its metadata.
    @Test
    public void trackInfoFromTheContextMenuShowsTheEpisode() {
        AndroidHost host = new AndroidHost();
        Podcast28942 activity = Robolectric.buildActivity(Podcast28942.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Requiring more than one item ensures position 1 exists before getItem(1) reads it below.
        assertTrue(host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1, 10000));
        AudioItem episode = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(1);
        // The shadow retriever returns this title for the episode's uri, so the dialog's title can
        // be checked to end with text that appears only in the file's metadata.
        ShadowMediaMetadataRetriever.addMetadata(episode.uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Embedded title");

        RoboMenuItem menuItem = new RoboMenuItem(1);
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
        // The progress dialog is already the latest dialog right after the call returns, so the
        // info lookup finishes later and must be waited for.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // This waits for any newer dialog to appear; the next assertion then checks that it is the
        // info dialog.
        assertTrue(host.idleUntil(() -> ShadowDialog.getLatestDialog() != progress, 10000));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof android.support.v7.app.AlertDialog && info.isShowing());
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.startsWith(episode.title) && title.endsWith("Embedded title"));
        assertEquals(episode.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    // From the list's context menu: a downloaded episode set twice as the notification
    // sound on a scoped-storage media store (it names the row's file itself) keeps one row and one copy.
    @Test
    public void setAsNotificationTwiceKeepsOneSound() throws Exception {
        AndroidHost host = new AndroidHost();
        // The ScopedMediaStore provider is registered under the "media" authority, so the
        // MediaStore URIs used here and by the app resolve to it.
        Robolectric.setupContentProvider(ScopedMediaStore.class, "media");
        Application context = RuntimeEnvironment.getApplication();
        Podcast28942 activity = Robolectric.buildActivity(Podcast28942.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1, 10000));
        String episode = ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(1)).uri;
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.download(episode, false);
        // The copy below is made from the cached file, so the download has to reach DOWNLOADED
        // before the entry is picked.
        assertTrue(host.idleUntil(() -> cache.getState(episode) == CacheItem.CacheState.DOWNLOADED, 10000));
        // The receiver is registered before the first selection, so that selection's broadcast is
        // the first entry in the list.
        List<String> broadcasts = listen(context);

        selectSoundEntry(activity, "notificationEnabled", 2, 1);
        assertTrue(host.idleUntil(() -> broadcasts.size() == 1, 10000));
        assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        String copy;
        // The DATA column of the default notification row gives the path of the copied file.
        try (Cursor row = context.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            assertTrue(row.moveToFirst());
            copy = row.getString(0);
        }
        // The copy must match the cached episode byte for byte; AudioCacheMap.EMPTY.getFilePath
        // gives that cache path.
        assertArrayEquals(Files.readAllBytes(new File(AudioCacheMap.EMPTY.getFilePath(episode)).toPath()),
                Files.readAllBytes(new File(copy).toPath()));
        // This snapshot of the notifications folder is compared after the second run to show that
        // no second file was written.
        String[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).list();

        selectSoundEntry(activity, "notificationEnabled", 2, 1);
        assertTrue(host.idleUntil(() -> broadcasts.size() == 2, 10000));
        assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(1));
        // An unchanged default URI shows that the existing row was reused rather than a new one
        // inserted.
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        // getContentUriForPath picks the audio table for the copy's path, and a count of 1 means
        // the second run added no duplicate row.
        try (Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(copy), null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
        assertArrayEquals(files, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).list());
    }

    // Ringtone error path, from the list's context menu: an episode never downloaded is reported as
    // ERROR and nothing becomes the default.
    @Test
    public void setAsRingtoneOfAnEpisodeNeverDownloadedReportsAnError() {
        AndroidHost host = new AndroidHost();
        Application context = RuntimeEnvironment.getApplication();
        Podcast28942 activity = Robolectric.buildActivity(Podcast28942.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1, 10000));
        List<String> broadcasts = listen(context);

        selectSoundEntry(activity, "ringtoneEnabled", 1, 1);
        assertTrue(host.idleUntil(() -> !broadcasts.isEmpty(), 10000));

        assertEquals(SERVICE + "ERROR", broadcasts.get(0));
        // With no downloaded file, the ERROR broadcast comes with no ringtone default set, so the
        // lookup stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    // The user's part: the entry switched on (the app ships it off), storage allowed (Robolectric
    // lets the app write settings), then the entry picked from a track's context menu.
    private static void selectSoundEntry(Podcast28942 activity, String flag, int group, int track) {
        // The named private boolean field on the activity is set by reflection, so flag must match
        // that field's name exactly.
        ReflectionHelpers.setField(activity, flag, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RoboMenuItem menuItem = new RoboMenuItem(track);
        menuItem.setGroupId(group);
        activity.onContextItemSelected(menuItem);
    }

    private static List<String> listen(Context context) {
        List<String> actions = new ArrayList<>();
        // One filter accepts both outcomes, so the tests can wait on the list size and then read
        // which action arrived.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An intent matches only if the filter holds every category the intent carries, so adding
        // DEFAULT also admits broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Only the action is kept, in arrival order, so index 0 is the first result and
                // index 1 the second.
                actions.add(intent.getAction());
            }
        }, filter);
        return actions;
    }
}
