/*
 * Fetching runs synchronously on the caller's thread. fetch builds the status page URL from the
 * stream URL, requests it with a browser user agent, reads a body of limited size in the page's
 * charset and hands it to parse. Each failure sets its own error code and returns null, so a
 * caller checks the result for null and then reads getErrorCode(). parse and getStatusPageUrl also
 * work on their own.
 */
package com.belrato.dangdutnewpallapa2019offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the statistics of a Shoutcast stream from the server's status page {@code /7.html}, whose
 * body is one line: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and song title, separated by commas.
 */
public final class TrackFetcher {

	/**
	 * Receives the outcome of a fetch, on the main thread.
	 */
	public interface ItemListener {

		void onTrackReady(Track track);

		/**
		 * @param streamUrl the stream URL whose status page failed
		 * @param errorCode one of the ERROR_ codes
		 */
		void onTrackError(String streamUrl, int errorCode);
	}

	/** The server could not be reached or the page could not be read. */
	public static final int ERROR_CONNECTION = -1;
	/** The server answered with another HTTP status than 200. */
	public static final int ERROR_RESPONSE = -2;
	/** The page is not a status line. */
	public static final int ERROR_FORMAT = -3;

	/**
	 * Caps both the connect wait and the read wait at 15 seconds, given in milliseconds as
	 * HttpURLConnection expects.
	 */
	private static final int TIMEOUT = 15000;
	/** A status page is a few dozen bytes; a longer answer is the stream itself or another page. */
	private static final int MAX_PAGE_SIZE = 16 * 1024;
	/**
	 * MARKUP matches any tag, so "<body>5,1,...</body>" keeps only its text. CHARSET captures the
	 * charset name of a Content-Type, quoted or not, e.g. UTF-8 from "text/html; charset=UTF-8".
	 */
	private static final Pattern MARKUP = Pattern.compile("<[^>]*>");
	private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*\"?([^\\s;\"]+)", Pattern.CASE_INSENSITIVE);

	private final String streamUrl;
	/**
	 * Overwritten by each fetch(), so it describes only the latest call.
	 */
	private int errorCode;

	public TrackFetcher(String streamUrl) {
		this.streamUrl = streamUrl;
	}

	/**
	 * Fetches and parses the status page of the stream.
	 *
	 * @return the statistics, or null on failure (see getErrorCode())
	 */
	public Track fetch() {
		// Reset first, so a success after an earlier failure reports 0.
		errorCode = 0;
		HttpURLConnection connection = null;
		try {
			// A non-HTTP URL makes getStatusPageUrl throw MalformedURLException, which is an
			// IOException, so the catch below reports it as ERROR_CONNECTION.
			connection = (HttpURLConnection) getStatusPageUrl(streamUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Shoutcast answers other clients than browsers with the stream instead of the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_RESPONSE;
				return null;
			}
			String page = readPage(connection);
			// A body over MAX_PAGE_SIZE (null from readPage) and a body that does not parse both
			// count as ERROR_FORMAT.
			Track track = page != null ? parse(page) : null;
			if (track == null) {
				errorCode = ERROR_FORMAT;
			}
			return track;
		} catch (IOException e) {
			errorCode = ERROR_CONNECTION;
			return null;
		} finally {
			if (connection != null) {
				// Runs on every path, the early returns included, so the connection is always
				// released.
				connection.disconnect();
			}
		}
	}

	/**
	 * The reason of the last failed fetch(), 0 after a successful one.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * The status page of the server a stream URL points at: the same scheme, host and port, path
	 * {@code /7.html}.
	 */
	public static URL getStatusPageUrl(String streamUrl) throws MalformedURLException {
		URL url = new URL(streamUrl);
		String protocol = url.getProtocol().toLowerCase(Locale.US);
		if (!"http".equals(protocol) && !"https".equals(protocol)) {
			throw new MalformedURLException("Not an HTTP URL: " + streamUrl);
		}
		return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
	}

	/**
	 * Parses a status page. The markup is dropped; what is left must be at least six whole numbers
	 * and may end with the song title, which can itself hold commas.
	 *
	 * @return the statistics, or null when the page is not a status line
	 */
	public static Track parse(String page) {
		if (page == null) {
			return null;
		}
		String text = MARKUP.matcher(page).replaceAll("").trim();
		// The limit of 7 keeps every comma after the sixth inside the title.
		// "5,1,20,100,12,128,Artist, Song" gives currentListeners 5, streamStatus 1, peak 20, max
		// 100, unique 12, bitrate 128 and title "Artist, Song".
		String[] fields = text.split(",", 7);
		// Exactly six fields are accepted with an empty title. Fewer fields, or a non-number among
		// the six, give null; spaces around a number are trimmed.
		if (fields.length < 6) {
			return null;
		}
		int[] values = new int[6];
		try {
			for (int i = 0; i < values.length; i++) {
				values[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		Track track = new Track();
		track.currentListeners = values[0];
		track.streamStatus = values[1];
		track.peakListeners = values[2];
		track.maxListeners = values[3];
		track.uniqueListeners = values[4];
		track.bitrate = values[5];
		track.setSongTitle(fields.length > 6 ? fields[6].trim() : "");
		return track;
	}

	/**
	 * The body in the charset the server names, else ISO-8859-1 (Shoutcast's own); null when it is
	 * longer than a status page can be.
	 */
	private static String readPage(HttpURLConnection connection) throws IOException {
		Charset charset = Charset.forName("ISO-8859-1");
		String contentType = connection.getContentType();
		if (contentType != null) {
			Matcher m = CHARSET.matcher(contentType);
			if (m.find()) {
				try {
					// forName throws IllegalCharsetNameException or UnsupportedCharsetException,
					// and both are IllegalArgumentException subclasses.
					charset = Charset.forName(m.group(1));
				} catch (IllegalArgumentException e) {
					// An unknown charset keeps the default.
				}
			}
		}
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				// The size is checked after each chunk, so reading stops once the body passes 16
				// KB, holding at most one 4 KB chunk beyond the limit.
				if (out.size() > MAX_PAGE_SIZE) {
					return null;
				}
			}
			return new String(out.toByteArray(), charset);
		} finally {
			in.close();
		}
	}
}
