/*
 * Implementers receive the file name of the changed entry together with its new status.
 */
package com.belrato.dangdutnewpallapa2019offline;

/**
 * Told by an AudioCacheMap when the status of one of its entries changes.
 */
public interface StatusListener {
	void onStatusChanged(String filename, CacheItem.ItemStatus status);
}
