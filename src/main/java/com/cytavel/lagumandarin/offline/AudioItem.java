/*
 * Holds one playlist track and carries it between components as a Parcelable. The constructor sets
 * uri, title, description and a fixed track type, and it copies uri into fileName; artist, album
 * and year start null and are set later. The track type decides how the track is played, cached or
 * shared. Two items count as the same track when their uri and type match, not when they are the
 * same object. writeToParcel and CREATOR must keep the same field order.
 */
package com.cytavel.lagumandarin.offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri), what it is (trackType) and what the screens show of it.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry in a screen's track_types array, named there in lower case. */
    public enum TrackType {
        /** A packaged asset, its uri relative to the playlist's folder in assets/. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A remote track, which can be downloaded into the audio cache. */
        REMOTE,
        /** A live stream: never cached nor set as a ringtone. */
        LIVE,
        /** A remote playlist (M3U) that expanding replaces with its tracks. */
        PLAYLIST;

        /**
         * Letter case and surrounding spaces are ignored, so " live " gives LIVE. A name that
         * matches no constant makes valueOf throw IllegalArgumentException, and a null name throws
         * NullPointerException.
         */
        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    public String uri;
    public String fileName;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * Final, so an item never changes kind; the parcel round trip keeps it by its constant name.
     */
    public final TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        // fileName starts equal to the uri; only CREATOR or outside code gives it another value.
        this.fileName = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * One shared instance with a null uri, so every empty() call returns the same object, and
     * areSame finds it equal only to itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    /** The "no item" value, which is the same track as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A remote track that can be downloaded into the audio cache: not a live stream, not local. */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    /** Whether the track is on the network, so sharing it gives its address. */
    public boolean isRemote() {
        return trackType == TrackType.REMOTE || trackType == TrackType.LIVE;
    }

    /** The same track: the same address. */
    public boolean isSameTrack(AudioItem other) {
        return areSame(this, other);
    }

    /** Whether both are the same track; two nulls are, the empty item is no real track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Equal uris with different types are different tracks, and a null uri matches only the
        // same object. For example, two REMOTE items with uri "x" are the same, but a REMOTE and a
        // LIVE item with "x" are not.
        return a == b || (a.uri != null && a.uri.equals(b.uri) && a.trackType == b.trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(fileName);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written last, as its constant name; createFromParcel reads the seven strings
        // in this same order before it and rebuilds the type with valueOf.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString(), fileName = in.readString(), title = in.readString(), description = in.readString();
            String artist = in.readString(), album = in.readString(), year = in.readString();
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
            item.fileName = fileName;
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
