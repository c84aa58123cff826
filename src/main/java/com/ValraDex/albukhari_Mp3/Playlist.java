package com.ValraDex.albukhari_Mp3;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen shows and the audio service plays, with the play position and play order.
 * The screen and the service share one instance, so the current index is never copied.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SourceType { MANUAL, FEED }

    /** Whether the user skipped or the track ended; only the latter repeats a single track. */
    public enum TriggerType { MANUAL, COMPLETION }

    /**
     * Created on first use by ensureInitialized and shared by all playlists.
     */
    private static Random random;

    public String id, title, description, imageUrl, author, link, name, folder, activityClassName, activityTag;
    public SourceType sourceType;
    public long lastUpdated;
    public List<AudioItem> items = new ArrayList<>();
    public ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 or a valid index; setCurrentIndex keeps it so.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** Builds the playlist a PlaylistFile has loaded; the file already did the I/O. */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        if (json == null)
            throw new IllegalStateException("The playlist file has not been loaded");
        id = AudioItem.optString(json, "id");
        title = AudioItem.optString(json, "title");
        description = AudioItem.optString(json, "description");
        name = AudioItem.optString(json, "name");
        folder = AudioItem.optString(json, "folder");
        activityClassName = AudioItem.optString(json, "activityClassName");
        activityTag = AudioItem.optString(json, "activityTag");
        // An absent sourceType stays null; an unknown name throws IllegalArgumentException (see
        // parseEnum).
        sourceType = parseEnum(SourceType.class, AudioItem.optString(json, "sourceType"), null);
        lastUpdated = json.optLong("lastUpdated", 0L);
        playOrder = parseEnum(ShuffleMode.class, AudioItem.optString(json, "playOrder"), ShuffleMode.SEQUENTIAL);
        repeatMode = parseEnum(RepeatMode.class, AudioItem.optString(json, "repeatMode"), RepeatMode.OFF);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // An unreadable row stays as null so the rows after it keep their saved positions.
            items.add(item != null ? AudioItem.fromJson(item) : null);
        }
        // Set after the items, so the saved index is checked against the loaded list; one out of
        // range becomes -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /** playbackState is left out: no player of an earlier run is still playing what it says. */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("name", name);
        json.put("folder", folder);
        json.put("activityClassName", activityClassName);
        json.put("activityTag", activityTag);
        json.put("sourceType", sourceType != null ? sourceType.name() : null);
        json.put("lastUpdated", lastUpdated);
        json.put("playOrder", playOrder != null ? playOrder.name() : null);
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        // May be -1, which reads back as no current track.
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        if (items != null) {
            // A null row is kept as null so the saved current index still points at its track.
            for (AudioItem item : items)
                array.put(item != null ? item.toJson() : JSONObject.NULL);
        }
        json.put("items", array);
        return json;
    }

    /** A field saved as null comes back as the fallback. */
    static <E extends Enum<E>> E parseEnum(Class<E> type, String name, E fallback) {
        // Enum.valueOf throws IllegalArgumentException for a name no constant has.
        return name == null ? fallback : Enum.valueOf(type, name);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean hasItem(int index) {
        return getItem(index) != null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list means no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The range check keeps an index left over from a longer list from counting as current.
        return index == currentIndex && isValidIndex(index);
    }

    public int indexOf(String uri) {
        for (int i = 0; uri != null && i < size(); i++) {
            AudioItem item = items.get(i);
            if (item != null && uri.equals(item.uri))
                return i;
        }
        return -1;
    }

    /** The track's uri, or "" so callers can pass it on without a null check. */
    public String getFile(int index) {
        AudioItem item = getItem(index);
        return item != null && item.uri != null ? item.uri : "";
    }

    /** Moves back one track. It never ends playback: without repeat it stops at the first track. */
    public int previous() {
        int size = size();
        if (size == 0) {
            currentIndex = -1;
            return -1;
        }
        int index;
        // Shuffle goes back to another random track, not the one played before.
        if (playOrder == ShuffleMode.SHUFFLE && size > 1)
            index = randomOtherIndex(size);
        else if (currentIndex > 0)
            index = Math.min(currentIndex, size) - 1;
        else
            index = repeatMode == RepeatMode.OFF ? 0 : size - 1;
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the next track and returns it, or returns -1 when playback should end. At that
     * end the current index stays on the last track, so the list still shows what was played.
     */
    public int advance(TriggerType trigger) {
        int size = size();
        if (size == 0) {
            currentIndex = -1;
            return -1;
        }
        int index;
        // ONE_TRACK repeats only when the track ended; a skip moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == TriggerType.COMPLETION && isValidIndex(currentIndex)) {
            index = currentIndex;
        } else if (playOrder == ShuffleMode.SHUFFLE && size > 1) {
            index = randomOtherIndex(size);
        } else {
            // With no current track (-1) this starts at the first track.
            index = currentIndex + 1;
            if (index >= size) {
                if (repeatMode == RepeatMode.OFF)
                    return -1;
                index = 0;
            }
        }
        currentIndex = index;
        return index;
    }

    private int randomOtherIndex(int size) {
        ensureInitialized();
        if (!isValidIndex(currentIndex))
            return random.nextInt(size);
        // Draws from the other size - 1 tracks, so shuffle never repeats the track just played.
        int index = random.nextInt(size - 1);
        // E.g. size 5, current 2: the draw is 0 to 3, and 2 and 3 shift to 3 and 4, so the result
        // is 0, 1, 3 or 4.
        return index >= currentIndex ? index + 1 : index;
    }

    public boolean isSameAs(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** One Random for every playlist, so shuffles started close together still differ. */
    public static synchronized void ensureInitialized() {
        if (random == null)
            random = new Random();
    }

    /** A podcast row has to be fetched and read before the list has episodes. */
    public static boolean isExpandable(Context context) {
        // True when any configured track type is PODCAST.
        for (String type : context.getResources().getStringArray(R.array.Podcast28942_track_types)) {
            if (AudioItem.Type.PODCAST.name().equals(type))
                return true;
        }
        return false;
    }

    /**
     * Turns the track arrays into a playlist, fetching and reading each podcast feed. It runs on a
     * worker thread; cancel() may come from another one.
     */
    public static class PlaylistExpander {

        /**
         * PENDING, then STARTED, then FINISHED; CANCELLED may replace any state but FINISHED,
         * which is final.
         */
        public enum State { PENDING, STARTED, FINISHED, CANCELLED }

        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;

        /**
         * Volatile because isCancelled reads it without the lock while another thread cancels.
         */
        public volatile State state = State.PENDING;
        public String id, title, description, imageUrl, author, link, name;
        public SourceType source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public ArrayList<AudioItem> items;
        public long timestamp;

        /** Screens start from an empty expander and set its fields themselves. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The four arrays are parallel rows. A PODCAST row becomes the episodes of its feed; any
         * other row becomes one item as it is. A feed that cannot be read fails the whole
         * expansion (items = null) rather than showing a partial list.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!start())
                return this;
            items = new ArrayList<>();
            boolean failed = false;
            // The first feed that fails stops the loop.
            for (int i = 0; !failed && i < files.length; i++) {
                // A cancelled expansion leaves items partly filled; toPlaylist then returns null
                // because the state is not FINISHED.
                if (isCancelled())
                    return this;
                // types, titles and descriptions need at least files.length entries; an unknown
                // type name throws IllegalArgumentException.
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (type == AudioItem.Type.PODCAST) {
                    failed = !expandFeed(files[i]);
                    // A source set by the screen is kept; FEED fills it only when it is empty.
                    if (source == null)
                        source = SourceType.FEED;
                } else {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = type;
                    items.add(builder.build());
                }
            }
            if (failed)
                items = null;
            finish();
            return this;
        }

        /** A cancel that came before the work began (the manager's CANCEL races its worker) holds. */
        private synchronized boolean start() {
            if (state == State.CANCELLED)
                return false;
            state = State.STARTED;
            return true;
        }

        /** Synchronized with cancel(), so a cancel that came in during the work is not overwritten. */
        private synchronized void finish() {
            if (state != State.CANCELLED) {
                // Becomes the playlist's lastUpdated in build.
                timestamp = System.currentTimeMillis();
                state = State.FINISHED;
            }
        }

        public synchronized void cancel() {
            // A finished result is never turned into a cancelled one.
            if (state != State.FINISHED)
                state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** The expanded playlist, or null when the expansion was cancelled or failed. */
        public Playlist toPlaylist() {
            return state == State.FINISHED && items != null ? build() : null;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.name = name;
            playlist.sourceType = source;
            playlist.lastUpdated = timestamp;
            if (shuffleMode != null)
                playlist.playOrder = shuffleMode;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            // Copied so later changes to the expander's list do not reach the playlist.
            if (items != null)
                playlist.items = new ArrayList<>(items);
            // The id is the class name of the screen that shows the playlist, and the name starts
            // with that screen's tag; the episode screen matches either to adopt the service's list.
            playlist.activityClassName = id;
            int slash = name != null ? name.indexOf('/') : -1;
            // E.g. name "main/lectures" gives tag "main"; a name without a slash gives "".
            playlist.activityTag = slash >= 0 ? name.substring(0, slash) : "";
            return playlist;
        }

        private boolean expandFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                // Without timeouts a silent server would hold the manager's only worker forever.
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                    return false;
                InputStream input = new BufferedInputStream(connection.getInputStream());
                try {
                    readFeed(input);
                } finally {
                    input.close();
                }
                return true;
            } catch (IOException | XmlPullParserException e) {
                return false;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        /**
         * Reads an RSS feed: each item with an enclosure becomes an episode. Plain and itunes
         * elements are told apart by namespace, so atom:link or media:title are not mistaken
         * for link or title.
         */
        private void readFeed(InputStream input) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing makes getNamespace return the element's namespace uri, and ""
            // for an element without one.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // No encoding given: the parser takes it from the XML declaration.
            parser.setInput(input, null);

            // The channel's own fields are gathered in a builder too: artist holds its author.
            AudioItem.Builder channel = new AudioItem.Builder();
            List<AudioItem.Builder> episodes = new ArrayList<>();
            AudioItem.Builder episode = null;
            boolean channelFound = false;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (isCancelled())
                    return;
                boolean plain = "".equals(parser.getNamespace());
                boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());
                String tag = parser.getName();
                // Only a plain item or image end tag matters; every other end tag is skipped.
                if (event == XmlPullParser.END_TAG && plain) {
                    if ("item".equals(tag) && episode != null) {
                        // An item without an enclosure has nothing to play.
                        if (!TextUtils.isEmpty(episode.uri))
                            episodes.add(episode);
                        episode = null;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG)
                    continue;

                // Fields outside an item belong to the channel.
                AudioItem.Builder target = episode != null ? episode : channel;
                if (plain && "channel".equals(tag)) {
                    channelFound = true;
                } else if (plain && "item".equals(tag)) {
                    episode = new AudioItem.Builder();
                } else if (inImage || plain && "image".equals(tag)) {
                    // The channel's <image> has its own title and link, which are not the channel's.
                    inImage = true;
                } else if (plain && "title".equals(tag)) {
                    target.title = readText(parser);
                } else if (plain && "description".equals(tag)) {
                    target.description = readText(parser);
                } else if (plain && "pubDate".equals(tag)) {
                    target.pubDate = readText(parser);
                } else if (plain && "copyright".equals(tag)) {
                    target.copyright = readText(parser);
                } else if (plain && "enclosure".equals(tag)) {
                    // The url attribute has no namespace; an enclosure without one leaves uri null
                    // and the item is dropped.
                    target.uri = parser.getAttributeValue(null, "url");
                } else if (plain && ("author".equals(tag) || "managingEditor".equals(tag)) && target.artist == null) {
                    target.artist = readText(parser);
                } else if (itunes && "author".equals(tag)) {
                    // A name, so it wins over the e-mail address that author and managingEditor hold.
                    target.artist = readText(parser);
                } else if (itunes && "duration".equals(tag)) {
                    target.duration = parseDuration(readText(parser));
                }
            }
            // A document without a channel element fails the feed, so the expansion fails.
            if (!channelFound)
                throw new XmlPullParserException("Not an RSS feed: no channel element");

            // Episodes reach items only after the whole document has been read, so a parse error
            // adds none of this feed's episodes.
            for (AudioItem.Builder builder : episodes) {
                builder.album = channel.title;
                builder.publisher = channel.artist;
                if (builder.copyright == null)
                    builder.copyright = channel.copyright;
                builder.type = AudioItem.Type.AUDIO;
                items.add(builder.build());
            }
            // A title or description the expander already has wins over the channel's.
            if (TextUtils.isEmpty(title))
                title = channel.title;
            if (TextUtils.isEmpty(description))
                description = channel.description;
        }

        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Returns the element's text and leaves the parser on its end tag.
            return parser.nextText().trim();
        }

        /** itunes:duration is "h:mm:ss", "mm:ss" or seconds; a malformed one counts as unknown (0). */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":"))
                    seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
            } catch (NumberFormatException malformed) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, or loads one back. The manager cancels a load
     * from another thread by setting state to CANCELLED.
     */
    public static class PlaylistFile {

        public enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, ABORTED }

        /**
         * Volatile because the manager sets CANCELLED from another thread.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long lastModified;
        private final Playlist playlist;
        private JSONObject json;

        /** For loading. */
        public PlaylistFile() {
            playlist = null;
        }

        /** For saving. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException, which the manager reports as NOT_FOUND. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // A file in the app's private files directory.
            File file = context.getFileStreamPath(filename);
            try {
                Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                try {
                    lastModified = file.lastModified();
                    StringBuilder text = new StringBuilder();
                    char[] buffer = new char[8192];
                    for (int count; (count = reader.read(buffer)) != -1; ) {
                        // Checked between reads of up to 8192 chars; an aborted load leaves json
                        // null, so building a Playlist from it throws.
                        if (state == LoadState.CANCELLED) {
                            state = LoadState.ABORTED;
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                    json = new JSONObject(text.toString());
                } finally {
                    reader.close();
                }
            } catch (JSONException e) {
                // Wrapped so callers handle one exception type for a bad or unreadable file.
                throw new IOException("The playlist file " + file + " is not valid JSON", e);
            } finally {
                // A failed load has ended too; only a cancelled one is marked otherwise.
                if (state == LoadState.RUNNING)
                    state = LoadState.FINISHED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            File file = context.getFileStreamPath(filename);
            try {
                // The JSON is built before the file is opened, so a JSON failure leaves the old
                // file as it was.
                String text = playlist.toJson().toString();
                // Opening the stream truncates any existing file.
                Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                try {
                    writer.write(text);
                } finally {
                    writer.close();
                }
                lastModified = file.lastModified();
            } catch (JSONException e) {
                throw new IOException("Could not write the playlist as JSON", e);
            } finally {
                // A save always ends FINISHED, even after a failure or a cancel.
                state = LoadState.FINISHED;
            }
        }

        public boolean isCancelled() {
            // ABORTED is a cancel the loading thread has acted on.
            return state == LoadState.CANCELLED || state == LoadState.ABORTED;
        }
    }
}
