package com.belrelix.smhamobeka;

/** Receives the tags of a file or asset, or null when they could not be read. */
interface DetailsListener {
	void onTrackInfo(TrackDetails details);
}
