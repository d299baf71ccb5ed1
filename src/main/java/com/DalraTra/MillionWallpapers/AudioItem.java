package com.DalraTra.MillionWallpapers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name inside the playlist's asset folder, or an
 * http(s) address for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Track kinds, as named in the track_types arrays. */
    public enum Type {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * This one instance is shared and its fields are public, so changing it changes every empty()
     * result.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        // Any non-empty uri without a scheme counts as an asset, e.g. "song.mp3".
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    /** Only remote files can be downloaded into the cache; a live stream never ends. */
    public boolean isCacheable() {
        // Needs type to be set. Builder and CREATOR always set one.
        return isRemote() && !type.isLiveStream();
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Compares uris ignoring case. False when either item or a's uri is null.
        return a != null && b != null && a.uri != null && a.uri.equalsIgnoreCase(b.uri);
    }

    /** The address without its query or fragment, e.g. "http://h/a.mp3?x=1" gives "http://h/a.mp3". */
    public static String getBaseUri(String uri) {
        int end = uri.length();
        int query = uri.indexOf('?');
        int fragment = uri.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        // Whichever of '?' and '#' comes first ends the base, e.g. "a#b?c" gives "a".
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return uri.substring(0, end);
    }

    public static final class Builder {
        public String uri = "";
        public String title = "";
        public String description = "";
        /**
         * The builder leaves artist, album and year null.
         */
        public Type type = Type.AUDIO;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type travels as its enum name and is read back with valueOf.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
