/*
 * Opens one track with MediaMetadataRetriever, choosing the data source call by URI scheme, turns
 * the retriever's values into TrackInfo, and always releases the retriever. onPostExecute passes
 * the result, or null on any failure, to the listener.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a file or remote track (params: its path, file: URI or http(s) URL) off the
 * main thread, and reports them, or null when it can't be read.
 */
public class LocalTrackInfoTask extends ProgressHolder<String, TrackInfo> {

	private final DialogListener listener;

	public LocalTrackInfoTask(DialogListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		// Only the first parameter is used. None, null or empty returns null before a retriever is
		// made.
		String uri = uris.length > 0 ? uris[0] : null;
		if (uri == null || uri.length() == 0) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String scheme = Uri.parse(uri).getScheme();
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				// Remote URLs use the overload that takes request headers, here an empty map.
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else if ("file".equalsIgnoreCase(scheme)) {
				// A file: URI is reduced to its path.
				retriever.setDataSource(Uri.parse(uri).getPath());
			} else {
				// Anything else, such as a bare path, is passed as is.
				retriever.setDataSource(uri);
			}
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on every path, including the returns above.
			TrackInfo.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfoReady(trackInfo);
	}
}
