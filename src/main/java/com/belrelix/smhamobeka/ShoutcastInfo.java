package com.belrelix.smhamobeka;

import android.text.Html;

/**
 * A Shoutcast stream's status, read from its /7.html page. The page's text is one line,
 * "CurrentListeners,StreamStatus,PeakListeners,MaxListeners,UniqueListeners,Bitrate,SongTitle".
 */
final class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** StreamStatus: 0 offline, anything else online. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no info" instance; callers compare with it by identity. */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The current song, "" when there is none. */
	String getSongTitle() {
		return songTitle;
	}

	/** Parses a /7.html page; null when its text is not a status line. */
	@SuppressWarnings("deprecation")
	static ShoutcastInfo parse(String html) {
		// fromHtml drops the tags and unescapes entities, so the title keeps its commas and '&'.
		String[] parts = Html.fromHtml(html).toString().trim().split(",", 7);
		if (parts.length < 7) {
			return null;
		}
		try {
			return new ShoutcastInfo(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
					Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]),
					Integer.parseInt(parts[5]), parts[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
