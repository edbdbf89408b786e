/*
 * Mutable record of one cached track's state: its status, whether the download finished, the
 * stored file name and the saved position. The copy constructor copies all four fields, so later
 * changes to the copy leave the source as it was.
 */
package com.belrato.dangdutnewpallapa2019offline;

/**
 * One entry of an AudioCacheMap. The key of the entry (the track's uri) is held by the map.
 * filePath is the bare name of the downloaded copy in the map's directory, progress the saved
 * playback position.
 */
public class CacheItem {

	public enum ItemStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * The one shared instance that empty() returns. Its fields are public and mutable, so a write
	 * through any reference is seen by every caller.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public ItemStatus status = ItemStatus.NONE;
	public boolean downloaded;
	public String filePath = "";
	public int progress;

	public CacheItem() {
	}

	CacheItem(CacheItem other) {
		status = other.status;
		downloaded = other.downloaded;
		filePath = other.filePath;
		progress = other.progress;
	}

	public static CacheItem empty() {
		return EMPTY;
	}
}
