package com.belrelix.smhamobeka;

/**
 * Told when a track-info lookup ends, with the looked-up path or URL and, for a stream, the raw
 * status page (null when it could not be fetched, and always null for files).
 */
interface TrackInfoListener {
	void onTrackInfo(String url, String html);
}
