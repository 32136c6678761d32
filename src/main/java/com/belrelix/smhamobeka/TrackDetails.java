package com.belrelix.smhamobeka;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from an audio file. Any of them may be null when the file lacks it.
 */
final class TrackDetails {
	/** All tags missing; what a failed lookup reports to listeners that take the tags one by one. */
	static final TrackDetails NONE = new TrackDetails(null, null, null, null);

	final String title;
	final String artist;
	final String album;
	final String year;

	private TrackDetails(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Reads the tags of the retriever's data source; the year falls back to the date's year. */
	static TrackDetails read(MediaMetadataRetriever retriever) {
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (year == null) {
			year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			if (year != null && year.length() > 4) {
				year = year.substring(0, 4);
			}
		}
		return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
	}
}
