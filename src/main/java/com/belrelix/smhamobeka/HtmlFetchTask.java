package com.belrelix.smhamobeka;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a Shoutcast stream's status page (/7.html on the stream's host and port) and reports the
 * parsed info, or null with an error code: -1 the page could not be fetched, -3 it is not a status
 * line, -2 anything else.
 */
final class HtmlFetchTask extends LoadTask<String, ShoutcastInfo> {
	/** Receives the stream's info, null on failure. */
	interface Listener {
		void onInfoLoaded(ShoutcastInfo info);
	}

	/** Also told, before onInfoLoaded(null), which URL failed and how. */
	interface LoadListener extends Listener {
		void onPathResult(String url, int code);
	}

	private String url;
	private String html;
	private int code;

	HtmlFetchTask(Listener listener) {
		super(listener);
	}

	HtmlFetchTask(OnCompleteListener listener) {
		super(listener);
	}

	HtmlFetchTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// A v1 server sends the status page only to browsers; other clients get the audio.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					code = -1;
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					page.write(buffer, 0, count);
				}
				html = page.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			code = -1;
			return null;
		} catch (RuntimeException e) {
			code = -2;
			return null;
		}
		ShoutcastInfo info = ShoutcastInfo.parse(html);
		if (info == null) {
			code = -3;
		}
		return info;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (listener instanceof OnCompleteListener) {
			((OnCompleteListener) listener).onLoadComplete(info != null, info);
		} else if (listener instanceof TrackInfoListener) {
			// This screen parses the page itself and keeps the text that does not parse.
			((TrackInfoListener) listener).onTrackInfo(url, html);
		} else {
			if (info == null && listener instanceof LoadListener) {
				((LoadListener) listener).onPathResult(url, code);
			}
			((Listener) listener).onInfoLoaded(info);
		}
	}
}
