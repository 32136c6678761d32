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
	public final void onPathResult(String lastBadHtml, int errorInt) {
		// Only codes -3 and -1 keep the bad HTML on the owner. Other codes are ignored.
		switch (errorInt) {
		case -3:
		case -1:
			owner.lastBadHtml = lastBadHtml;
			break;
		}
	}
}
