package com.belrelix.smhamobeka;

import android.content.Context;

/**
 * The user's audio preferences.
 */
public class PodcastPreferences {

	/** The app offers one way of playing: streaming through AudioService. */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
