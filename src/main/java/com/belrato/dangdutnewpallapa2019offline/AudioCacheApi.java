/*
 * Declares what a bound client may ask of the cache, nearly every call keyed by a file name
 * string. A client can load a named cache, set an item's status, progress and cached flag, queue,
 * start, cancel or delete a download, and look up an item, whether it exists or is downloaded, and
 * its file path.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.app.PendingIntent;

/**
 * The calls AudioCacheService offers to its bound clients.
 */
public interface AudioCacheApi {
	void ensureLoaded(String filename);

	void setCurrentFile(String filename);

	void setItemStatus(String filename, CacheItem.ItemStatus status);

	void setItemProgress(String filename, int progress);

	void setItemCached(String filename, boolean isCached);

	boolean requestDownload(String filename);

	boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String filename);

	boolean deleteCachedFile(String filename);

	CacheItem getItem(String filename);

	boolean hasItem(String filename);

	boolean isDownloaded(String filename);

	String getFilePath(String filename);
}
