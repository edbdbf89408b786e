/*
 * Enum of the kinds of playlist entry. parse maps the words of a screen's track types array to
 * constants, and each of the two predicates tests for one constant.
 */
package com.belrato.dangdutnewpallapa2019offline;

/**
 * Kind of a playlist entry, as named in a screen's track types array.
 */
public enum TrackType {
    /** A file in the APK assets, under the playlist's asset folder. */
    ASSET,
    /** A file on the device. */
    FILE,
    /** An audio file at an http or https URL. */
    REMOTE,
    /** A live stream at an http or https URL. */
    LIVE_STREAM,
    /** An .m3u or .pls playlist at an http or https URL, replaced by its entries on expansion. */
    REMOTE_PLAYLIST;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    public boolean isPlaylist() {
        return this == REMOTE_PLAYLIST;
    }

    /**
     * Parses an entry of a track types array: "asset", "file", "url", "stream" or "playlist".
     * Anything else, null included, is an asset.
     */
    public static TrackType parse(String s) {
        if (s == null) {
            return ASSET;
        }
        // Trimming and lower-casing with Locale.US make " URL " and "Url" both give REMOTE on any
        // device language; lower-casing with a default locale can change letters such as I.
        switch (s.trim().toLowerCase(java.util.Locale.US)) {
            case "file":
                return FILE;
            case "url":
                return REMOTE;
            case "stream":
                return LIVE_STREAM;
            case "playlist":
                return REMOTE_PLAYLIST;
            case "asset":
            // An unknown word gets the same result as "asset", so parse never returns null or
            // throws.
            default:
                return ASSET;
        }
    }
}
