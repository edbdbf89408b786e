/*
 * Plain holder filled by TrackFetcher.parse. The int fields start at 0 and the title at "", which
 * is also what the shared EMPTY instance holds.
 */
package com.belrato.dangdutnewpallapa2019offline;

/**
 * Statistics of a live stream, as its Shoutcast status page reports them: status, listener
 * counts, bitrate and the title of the song on air.
 */
public class Track {

	private static final Track EMPTY = new Track();

	/** Non-zero when the stream is online. */
	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String songTitle = "";

	/**
	 * The one shared "no statistics" instance; callers compare with it by identity.
	 */
	public static Track empty() {
		return EMPTY;
	}

	/**
	 * The title on air; an empty string when the page names none, never null.
	 */
	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Package-private, so only code in this package, such as TrackFetcher.parse, sets the title.
	 */
	void setSongTitle(String songTitle) {
		this.songTitle = songTitle != null ? songTitle : "";
	}
}
