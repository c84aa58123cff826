package com.ValraDex.albukhari_Mp3;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {

    private static final String SERVICE = "com.ValraDex.albukhari_Mp3.SetRingtoneService.";

    // Track info job: context group 6 shows the progress dialog, then the info dialog filled from the episode and its metadata.
    @Test
    public void trackInfoFromTheContextMenuShowsTheEpisode() {
        AndroidHost host = new AndroidHost();
        Podcast28942 activity = Robolectric.buildActivity(Podcast28942.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1, 10000));
        AudioItem episode = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(1);
        ShadowMediaMetadataRetriever.addMetadata(episode.uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Embedded title");

        RoboMenuItem menuItem = new RoboMenuItem(1);
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        assertTrue(host.idleUntil(() -> ShadowDialog.getLatestDialog() != progress, 10000));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof android.support.v7.app.AlertDialog && info.isShowing());
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.startsWith(episode.title) && title.endsWith("Embedded title"));
        assertEquals(episode.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    // Ringtone job: a local episode is copied to the sounds folder, stored as that type and made its default.
    @Test
    public void setRingtoneServiceMakesTheEpisodeTheDefault() throws Exception {
        AndroidHost host = new AndroidHost();
        Application context = RuntimeEnvironment.getApplication();
        byte[] audio = { 'I', 'D', '3', 4, 0, 0, 1, 2, 3 };
        File episodeFile = new File(context.getFilesDir(), "bell.mp3");
        try (FileOutputStream output = new FileOutputStream(episodeFile)) {
            output.write(audio);
        }
        List<String> broadcasts = listen(context);

        context.startService(ringtoneIntent(context, episodeFile, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(host.idleUntil(() -> !broadcasts.isEmpty(), 10000));

        assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(0));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "bell.mp3");
        assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
        ShadowContentResolver.InsertStatement insert = shadowOf(context.getContentResolver()).getInsertStatements().get(0);
        ContentValues row = insert.getContentValues();
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        assertEquals(insert.getUri().toString(), sound.toString().substring(0, sound.toString().lastIndexOf('/')));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    // Ringtone error path: an episode whose file is gone is reported as ERROR and nothing becomes the default.
    @Test
    public void setRingtoneServiceReportsAMissingSource() {
        AndroidHost host = new AndroidHost();
        Application context = RuntimeEnvironment.getApplication();
        List<String> broadcasts = listen(context);

        File missing = new File(context.getFilesDir(), "gone.mp3");
        context.startService(ringtoneIntent(context, missing, RingtoneManager.TYPE_RINGTONE));
        assertTrue(host.idleUntil(() -> !broadcasts.isEmpty(), 10000));

        assertEquals(SERVICE + "ERROR", broadcasts.get(0));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "gone.mp3").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    // The intent Podcast28942.setAsRingtone builds for a track of a playlist without a folder.
    private static Intent ringtoneIntent(Context context, File file, int type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = file.getAbsolutePath();
        builder.title = "Bell";
        builder.type = AudioItem.Type.AUDIO;
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", builder.build());
        intent.putExtra(SERVICE + "AUDIO_FOLDER", (String) null);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        return intent;
    }

    private static List<String> listen(Context context) {
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        return actions;
    }
}
