package com.belrelix.smhamobeka;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file, given by its path or its http(s) URL, and reports them, or null
 * when they cannot be read.
 */
final class FileInfoLoader extends LoadTask<String, TrackDetails> {
	/** Receives artist, album and year, all null when they could not be read. */
	interface FileInfoLoadListener {
		void onFileInfoLoaded(String artist, String album, String year);
	}

	private String path;

	FileInfoLoader(DetailsListener listener) {
		super(listener);
	}

	FileInfoLoader(TrackMetadataListener listener) {
		super(listener);
	}

	FileInfoLoader(FileInfoLoadListener listener) {
		super(listener);
	}

	FileInfoLoader(OnCompleteListener listener) {
		super(listener);
	}

	FileInfoLoader(TrackInfoListener listener) {
		super(listener);
	}

	FileInfoLoader(HtmlFetchTask.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackDetails doInBackground(String... paths) {
		path = paths[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (path.startsWith("http://") || path.startsWith("https://")) {
				retriever.setDataSource(path, new HashMap<String, String>());
			} else {
				retriever.setDataSource(path);
			}
			return TrackDetails.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException | RuntimeException e) {
				// Nothing more to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		reportDetails(path, details);
	}
}
