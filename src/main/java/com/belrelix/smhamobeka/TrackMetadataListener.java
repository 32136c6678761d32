package com.belrelix.smhamobeka;

/** Receives the tags of a file or asset one by one; all null when they could not be read. */
interface TrackMetadataListener {
	void onMetadataLoaded(String title, String album, String artist, String year);
}
