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
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.fileName = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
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
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString(), fileName = in.readString(), title = in.readString(), description = in.readString();
            AudioItem item = new AudioItem(uri, title, description, null);
            item.fileName = fileName;
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
