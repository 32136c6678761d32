package com.belrelix.smhamobeka;

import android.os.AsyncTask;

/**
 * A track-info lookup running off the main thread. Screens keep the running one so they can
 * cancel it; a cancelled lookup reports nothing.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	/** One of the listener types the subclass constructors accept. */
	final Object listener;

	LoadTask(Object listener) {
		this.listener = listener;
	}

	/** Reports a file's or asset's metadata (null on failure) in the listener's own shape. */
	final void reportDetails(String path, TrackDetails details) {
		TrackDetails tags = details != null ? details : TrackDetails.NONE;
		if (listener instanceof DetailsListener) {
			((DetailsListener) listener).onTrackInfo(details);
		} else if (listener instanceof TrackMetadataListener) {
			((TrackMetadataListener) listener).onMetadataLoaded(tags.title, tags.album, tags.artist, tags.year);
		} else if (listener instanceof FileInfoLoader.FileInfoLoadListener) {
			((FileInfoLoader.FileInfoLoadListener) listener).onFileInfoLoaded(tags.artist, tags.album, tags.year);
		} else if (listener instanceof OnCompleteListener) {
			((OnCompleteListener) listener).onLoadComplete(details != null, details);
		} else if (listener instanceof TrackInfoListener) {
			// This listener and the stream one below belong to screens that show no file tags:
			// they only need to know that the lookup ended.
			((TrackInfoListener) listener).onTrackInfo(path, null);
		} else {
			((HtmlFetchTask.Listener) listener).onInfoLoaded(ShoutcastInfo.empty());
		}
	}
}
