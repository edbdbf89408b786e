/*
 * Turns milliseconds into minutes and zero-padded seconds and drops the remainder: 125900 gives
 * "2:05". Minutes never wrap into hours, so 3723000 gives "62:03".
 */
package com.belrato.dangdutnewpallapa2019offline;

import java.util.Locale;

/**
 * Formats a playback position or duration in milliseconds as "m:ss".
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(int millis) {
		if (millis <= 0) {
			return "0:00";
		}
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
