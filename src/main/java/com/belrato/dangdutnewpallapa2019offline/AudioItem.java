/*
 * Carries a track's display text, its uri and its TrackType, and can be passed between components
 * as a Parcelable. The uri drives every check: isRemote tests its scheme, isDownloadable adds the
 * live-stream rule, and isSameAs and areSame compare items by uri alone. The shared EMPTY item
 * never matches anything.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Holds empty strings and the ASSET type; empty() returns it, and isSameAs checks for it by
     * reference.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    /** Asset name, file path or URL; also the key of the item in the audio cache. */
    public String uri;
    /**
     * The public constructor leaves artist, album and year null, and the parcel keeps them null.
     */
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The fields are read in exactly the order writeToParcel writes them; changing one order
     * without the other shifts every later field.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // A null name stands for a null type, and an unknown name makes valueOf throw
        // IllegalArgumentException.
        type = (typeName != null) ? TrackType.valueOf(typeName) : null;
    }

    /**
     * The shared "no item" sentinel; it is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when the uri is an http or https URL.
     */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String u = uri.trim().toLowerCase(java.util.Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for a remote item that is not a live stream, which can be copied into the cache.
     */
    public boolean isDownloadable() {
        // A null type counts as not a live stream, so any http or https item without a type is
        // downloadable.
        return isRemote() && (type == null || !type.isLiveStream());
    }

    /**
     * True when the other item has the same uri. The sentinel and items without a uri are the same
     * as nothing.
     */
    public boolean isSameAs(AudioItem other) {
        if (other == null || other == EMPTY || this == EMPTY) {
            return false;
        }
        if (uri == null || uri.isEmpty()) {
            return false;
        }
        // Titles and types are ignored: two items with the uri "a.mp3" and different titles are
        // the same, while EMPTY is not even the same as itself.
        return uri.equals(other.uri);
    }

    /**
     * Null-safe {@link #isSameAs}: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString((type != null) ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
