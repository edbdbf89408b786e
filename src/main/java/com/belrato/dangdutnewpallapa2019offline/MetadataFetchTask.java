/*
 * Wraps one TrackFetcher call. doInBackground keeps the URL and the fetcher's error code in
 * fields, and onPostExecute reads them to report a failure before it delivers a track.
 */
package com.belrato.dangdutnewpallapa2019offline;

/**
 * Fetches the statistics of a live stream (params: the stream URL) off the main thread. A failed
 * fetch first reports onTrackError with the stream URL and the reason, then onTrackReady with
 * Track.empty(), so the info dialog still opens.
 */
public class MetadataFetchTask extends ProgressHolder<String, Track> {

	private final TrackFetcher.ItemListener listener;
	private String streamUrl;
	private int errorCode;

	public MetadataFetchTask(TrackFetcher.ItemListener listener) {
		this.listener = listener;
	}

	@Override
	protected Track doInBackground(String... urls) {
		// With no parameters, null is passed on to TrackFetcher.
		streamUrl = urls.length > 0 ? urls[0] : null;
		TrackFetcher fetcher = new TrackFetcher(streamUrl);
		Track track = fetcher.fetch();
		// Read right after fetch and stored for onPostExecute, which has only the track as its
		// argument.
		errorCode = fetcher.getErrorCode();
		return track;
	}

	@Override
	protected void onPostExecute(Track track) {
		// Only a null track counts as failure. The error code is not consulted when a track came
		// back.
		if (track == null) {
			listener.onTrackError(streamUrl, errorCode);
			track = Track.empty();
		}
		listener.onTrackReady(track);
	}
}
