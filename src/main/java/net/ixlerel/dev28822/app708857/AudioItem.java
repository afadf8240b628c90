package net.ixlerel.dev28822.app708857;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file (URL) or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track a playlist's track-types array names (written in lower case there). A
     * PLAYLIST entry is a remote M3U list that the playlist manager expands into its tracks.
     */
    public enum TrackType {
        ASSET, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromName(String name) {
            // Null or empty gives ASSET; " Stream " gives STREAM; an unknown name throws
            // IllegalArgumentException. Locale.US keeps the upper-casing of "i" fixed under every
            // default locale.
            return name == null || name.length() == 0 ? ASSET : valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * Null uri, so it never matches another track in isSameAs.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    /** Asset file name (under the playlist's folder), or URL. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String shoutcastInfo;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that may be downloaded into the audio cache. */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /** The track has a web address worth sharing. */
    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    public boolean isSameAs(AudioItem other) {
        // EMPTY matches nothing, not even itself; a null uri never matches; the type must match as
        // well as the uri.
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first track gives false.
        return a != null && a.isSameAs(b);
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        shoutcastInfo = in.readString();
        // Reads in the order writeToParcel writes; the type comes back by ordinal.
        type = TrackType.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(shoutcastInfo);
        // By ordinal: type must not be null, and the constant order of TrackType must be the same
        // on both sides.
        dest.writeInt(type.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
