/*
 * Started with one descriptor through execute(). doInBackground opens it in a
 * MediaMetadataRetriever on a worker thread, and onPostExecute passes the TrackInfo, or null, to
 * the DialogListener on the main thread.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track (params: its AssetFileDescriptor, which the task closes) off
 * the main thread, and reports them, or null when the file can't be read.
 */
public class TrackInfoTask extends ProgressHolder<AssetFileDescriptor, TrackInfo> {

	private final DialogListener listener;

	public TrackInfoTask(DialogListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is used; none, or a null one, gives null without any reading.
		AssetFileDescriptor file = files.length > 0 ? files[0] : null;
		if (file == null) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws a RuntimeException, such as IllegalArgumentException, for a
			// file it cannot read; the task then reports null instead of crashing.
			return null;
		} finally {
			// The retriever is released before the descriptor is closed, and both happen on every
			// path.
			TrackInfo.release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				// Nothing is left to read from it.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfoReady(trackInfo);
	}
}
