package com.ValraDex.albukhari_Mp3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * One row of a playlist: an audio file, a podcast feed still to be expanded, or a live stream.
 * Parcelable because the audio service sends its current item in broadcasts.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        AUDIO, PODCAST, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** Fields named like the item's, so callers fill only what they know and call build(). */
    public static class Builder {
        public String uri, title, description, artist, album, year, publisher, copyright, pubDate;
        public int duration;
        public Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.artist = artist;
            item.album = album;
            item.year = year;
            item.publisher = publisher;
            item.copyright = copyright;
            item.pubDate = pubDate;
            item.duration = duration;
            // An item whose kind nobody stated is treated as a plain audio file.
            item.itemType = type != null ? type : Type.AUDIO;
            return item;
        }
    }

    /**
     * One instance is shared, so its public fields must never be changed; every caller of empty()
     * would see the change.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri, title, description, artist, album, year, publisher, copyright, pubDate;
    /** In seconds. */
    public int duration;
    public Type itemType;

    private AudioItem() {
    }

    /** One shared item with no fields set, matching no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (startsWithIgnoreCase(uri, "http://") || startsWithIgnoreCase(uri, "https://"));
    }

    public boolean isLocal() {
        return uri != null && (startsWithIgnoreCase(uri, "file://") || uri.startsWith("/"));
    }

    /** Neither remote nor local: the uri is then a file name in the app's assets. */
    public boolean isAsset() {
        // An empty uri is none of the three kinds.
        return uri != null && uri.length() > 0 && !isRemote() && !isLocal();
    }

    /** A live stream never ends, so only remote files of finite length can be downloaded. */
    public boolean isDownloadable() {
        // A null type counts as not live, so items read without a type stay downloadable.
        return isRemote() && (itemType == null || !itemType.isLiveStream());
    }

    /** The uri is what identifies a track; other fields may change when a feed is read again. */
    public boolean isSameAs(AudioItem other) {
        // Two items with null uris are never the same, not even an item compared with itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // A null first item matches nothing, not even a null second.
        return first != null && first.isSameAs(second);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof AudioItem))
            return false;
        AudioItem item = (AudioItem) other;
        // Compares every field, unlike isSameAs; hashCode uses the same fields, so equal items
        // hash alike.
        return duration == item.duration && itemType == item.itemType
                && EqualityHelper.areEqual(uri, item.uri)
                && EqualityHelper.areEqual(title, item.title)
                && EqualityHelper.areEqual(description, item.description)
                && EqualityHelper.areEqual(artist, item.artist)
                && EqualityHelper.areEqual(album, item.album)
                && EqualityHelper.areEqual(year, item.year)
                && EqualityHelper.areEqual(publisher, item.publisher)
                && EqualityHelper.areEqual(copyright, item.copyright)
                && EqualityHelper.areEqual(pubDate, item.pubDate);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {uri, title, description, artist, album, year, publisher,
                copyright, pubDate, duration, itemType});
    }

    public JSONObject toJson() throws JSONException {
        // put() drops a key whose value is null, so fromJson reads a missing key back as null.
        JSONObject json = new JSONObject();
        json.put("uri", uri);
        json.put("title", title);
        json.put("description", description);
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        json.put("publisher", publisher);
        json.put("copyright", copyright);
        json.put("pubDate", pubDate);
        json.put("duration", duration);
        // Stored by name, and fromJson passes null as the default when the name is missing.
        json.put("itemType", itemType != null ? itemType.name() : null);
        return json;
    }

    public static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem();
        item.uri = optString(json, "uri");
        item.title = optString(json, "title");
        item.description = optString(json, "description");
        item.artist = optString(json, "artist");
        item.album = optString(json, "album");
        item.year = optString(json, "year");
        item.publisher = optString(json, "publisher");
        item.copyright = optString(json, "copyright");
        item.pubDate = optString(json, "pubDate");
        // A missing duration reads as 0.
        item.duration = json.optInt("duration", 0);
        item.itemType = Playlist.parseEnum(Type.class, optString(json, "itemType"), null);
        return item;
    }

    /** Null for a missing key, where JSONObject.optString would give "" and lose the difference. */
    static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for an explicit JSON null.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    private static boolean startsWithIgnoreCase(String text, String prefix) {
        // regionMatches gives false when the text is shorter than the prefix, so no length check
        // is needed.
        return text.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match createFromParcel exactly; a parcel carries no names.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(publisher);
        out.writeString(copyright);
        out.writeString(pubDate);
        out.writeInt(duration);
        // By name, so a reordered enum still reads back; null stays null.
        out.writeString(itemType != null ? itemType.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.publisher = in.readString();
            item.copyright = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name this enum does not have.
            item.itemType = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
