/*
 * Value holder that from() fills from a MediaMetadataRetriever. valueOf turns each missing tag
 * into "" and trims the tags that are present, so callers can show the fields without null checks.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Tags of an audio file: artist, album and year. A tag the file does not have is an empty string.
 */
public class TrackInfo {

	public String artist = "";
	public String album = "";
	public String year = "";

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	static TrackInfo from(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		info.album = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		info.year = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		return info;
	}

	/**
	 * Wraps release() because it declares IOException on newer platform levels; this lets
	 * TrackInfoTask call it in a finally block without a try of its own.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// The retriever is gone either way.
		}
	}

	private static String valueOf(String tag) {
		return tag != null ? tag.trim() : "";
	}
}
