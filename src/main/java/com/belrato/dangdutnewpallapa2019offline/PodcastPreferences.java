/*
 * Reads the chosen player type from the app's default shared preferences. The type is stored as an
 * enum name, and any missing or unknown value falls back to streaming.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the default shared preferences.
 */
public final class PodcastPreferences {
	static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The lookup is an exact, case-sensitive name match, and the default is used when the key
		// was never set.
		String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return PlayerType.STREAM;
	}
}
