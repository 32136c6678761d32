package com.belrelix.smhamobeka;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given by its open descriptor (closed here), and reports them,
 * or null when they cannot be read.
 */
final class AssetInfoLoader extends LoadTask<AssetFileDescriptor, TrackDetails> {
	AssetInfoLoader(DetailsListener listener) {
		super(listener);
	}

	AssetInfoLoader(TrackMetadataListener listener) {
		super(listener);
	}

	AssetInfoLoader(FileInfoLoader.FileInfoLoadListener listener) {
		super(listener);
	}

	AssetInfoLoader(OnCompleteListener listener) {
		super(listener);
	}

	AssetInfoLoader(TrackInfoListener listener) {
		super(listener);
	}

	AssetInfoLoader(HtmlFetchTask.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... assets) {
		AssetFileDescriptor asset = assets[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return TrackDetails.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				asset.close();
			} catch (IOException | RuntimeException e) {
				// Nothing more to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		reportDetails(null, details);
	}
}
