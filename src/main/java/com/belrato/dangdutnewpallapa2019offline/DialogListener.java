package com.belrato.dangdutnewpallapa2019offline;

/**
 * Receives the tags read for the track info dialog, on the main thread.
 */
public interface DialogListener {

	/**
	 * @param trackInfo the tags, or null when the file could not be read
	 */
	void onTrackInfoReady(TrackInfo trackInfo);
}
