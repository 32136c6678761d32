package com.belrelix.smhamobeka;

/**
 * Forwards track-info results for one item to the owning screen.
 */
final class Audio457973_TrackInfoLoadListener implements HtmlFetchTask.LoadListener {
	final Audio457973 owner;
	final AudioItem item;

	Audio457973_TrackInfoLoadListener(Audio457973 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onPathResult(String url, int responseCode) {
		// Only responses with code -3 or -1 keep the stream's URL.
		if (responseCode != -3 && responseCode != -1) {
			return;
		}
		// Overwrites any earlier URL, so only the latest one is kept.
		owner.lastBadHtml = url;
	}
}
