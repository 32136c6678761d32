package com.belrelix.smhamobeka;

final class TrackInfoLoadListener implements HtmlFetchTask.LoadListener {
	// local vars and constructor

	final Audio457970 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio457970 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onPathResult(String url, int code) {
		// Only codes -3 and -1 keep the URL on the owner. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		}
	}
}
