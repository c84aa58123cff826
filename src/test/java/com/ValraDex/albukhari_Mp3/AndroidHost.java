package com.ValraDex.albukhari_Mp3;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import stubs.PodcastServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the part of Android that Robolectric leaves to the test: the podcast's web host (the
 * stubs/ server), one instance per service class built and started as Android would, bound
 * services connected, the device's decoder (media durations) and the loopers' work delivered.
 */
public class AndroidHost {

    /**
     * One server per JVM, since every test's feed address names the same port.
     */
    private static PodcastServer server;

    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Compared by identity, not Intent equality: the very same object seen again (a bind of a
     * started service) is skipped, while an equal intent sent anew is still a start of its own.
     */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    /**
     * Shared by all services and raised before each start, so start ids run 1, 2, 3… and never
     * repeat.
     */
    private int startId;

    public AndroidHost() {
        // A new run starts with no receivers left from an earlier test's screens.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(AndroidHost::mediaInfo);
        // The screens bind these two; a bind connects only to a binder registered beforehand.
        // The audio service binds the cache service itself, so the cache's binder comes first.
        registerBinder(AudioCacheService.class, "com.ValraDex.albukhari_Mp3.AudioCache.action.START");
        registerBinder(AudioService.class, "com.ValraDex.albukhari_Mp3.audio.action.START");
    }

    /**
     * The server runs once per JVM on the port the feed's address names.
     */
    public static synchronized PodcastServer startServer() {
        if (server == null) {
            // The port comes from the first feed address, so the server listens where the app will
            // connect.
            Uri feed = Uri.parse(RuntimeEnvironment.getApplication().getResources()
                    .getStringArray(R.array.Podcast28942_track_files)[0]);
            try {
                // The stubs.dir system property overrides where the served files are taken from.
                server = new PodcastServer(feed.getPort(), new File(System.getProperty("stubs.dir", "stubs/www"))).start();
            } catch (IOException e) {
                throw new IllegalStateException("The stub podcast server could not start", e);
            }
        }
        // Every call restores full speed, so a server slowed by one test does not slow the next.
        server.setBytesPerSecond(0);
        return server;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // create() runs onCreate once; later calls get this same instance back, so the
            // screens, the tests and started intents all meet one service.
            controller = Robolectric.buildService(serviceClass, new Intent(application, serviceClass)).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    private void registerBinder(Class<? extends Service> serviceClass, String action) {
        Service service = service(serviceClass);
        Intent intent = new Intent(action, null, application, serviceClass);
        ShadowApplication shadowApplication = shadowOf(application);
        shadowApplication.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, serviceClass), service.onBind(intent));
    }

    /**
     * Starts each service intent the app sent once; a bind shows up here too, with the same
     * intent object when the app also started it.
     */
    private boolean deliverStartedServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            // An intent without a component cannot be mapped to a service class here and is
            // dropped.
            if (!delivered.add(intent) || intent.getComponent() == null) {
                continue;
            }
            any = true;
            try {
                Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
                service(serviceClass.asSubclass(Service.class));
                services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return any;
    }

    /**
     * Delivers started services and the loopers' work until nothing is left for a while.
     */
    public void idle() {
        idleUntil(() -> false, 3000);
    }

    /**
     * Like idle, but returns as soon as the condition holds; false when it never did.
     */
    public boolean idleUntil(Callable<Boolean> condition, long timeoutMillisecs) {
        return idleUntil(condition, timeoutMillisecs, true);
    }

    /**
     * Like idleUntil, but runs only the main looper, so a worker (a slow download) goes on meanwhile.
     */
    public boolean idleMainUntil(Callable<Boolean> condition, long timeoutMillisecs) {
        return idleUntil(condition, timeoutMillisecs, false);
    }

    private boolean idleUntil(Callable<Boolean> condition, long timeoutMillisecs, boolean workers) {
        long deadline = System.currentTimeMillis() + timeoutMillisecs;
        int quietRounds = 0;
        try {
            while (System.currentTimeMillis() < deadline) {
                boolean busy = deliverStartedServices();
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    // The main looper is idled below in either mode; this loop runs only the
                    // others.
                    if (workers && looper != Looper.getMainLooper()) {
                        shadowOf(looper).idle();
                    }
                }
                ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
                if (!mainLooper.isIdle()) {
                    busy = true;
                    mainLooper.idle();
                }
                if (condition.call()) {
                    return true;
                }
                // Worker threads (AsyncTask, downloads) post their results a little later.
                quietRounds = busy ? 0 : quietRounds + 1;
                // Only short waits end early; a longer timeout means a specific condition is
                // awaited, and polling goes on to the deadline.
                if (quietRounds >= 5 && timeoutMillisecs <= 3000) {
                    return false;
                }
                // Polls fast while work keeps coming and slower once it is quiet, giving worker
                // threads time to post.
                Thread.sleep(busy ? 1 : 20);
            }
            // One last check once the deadline has passed.
            return condition.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device's decoder: an episode lasts its length at the bit rate its first MPEG audio frame
     * header gives.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
        // The path or URL the player was handed.
        String source = ReflectionHelpers.getField(dataSource, "dataSource");
        try {
            byte[] header = new byte[4];
            long length;
            if (source.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                length = connection.getContentLengthLong();
                try (InputStream input = connection.getInputStream()) {
                    readFully(input, header);
                }
            } else {
                File file = new File(source);
                length = file.length();
                try (InputStream input = new java.io.FileInputStream(file)) {
                    readFully(input, header);
                }
            }
            // Layer III bit rates of MPEG-1, else of MPEG-2, by the header's version bit.
            int[] bitRates = (header[1] & 0x08) != 0
                    ? new int[] { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 }
                    : new int[] { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
            // Index 0 divides by zero and index 15 falls off the 15-entry table; both end as "Not
            // playable".
            int kilobitsPerSecond = bitRates[(header[2] >> 4) & 0x0F];
            // Bits over kilobits per second gives milliseconds: 10008 bytes at 8 kbit/s is 80064 /
            // 8 = 10008 ms.
            return new ShadowMediaPlayer.MediaInfo((int) (length * 8 / kilobitsPerSecond), 0);
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Not playable: " + source, e);
        }
    }

    private static void readFully(InputStream input, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int count = input.read(buffer, offset, buffer.length - offset);
            // A source shorter than the four header bytes ends as "Not playable".
            if (count < 0) {
                throw new IOException("Too short");
            }
            offset += count;
        }
    }
}
