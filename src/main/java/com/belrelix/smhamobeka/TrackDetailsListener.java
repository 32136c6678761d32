/*
 * Receives fetched track details and copies them onto the owner, along with the item's title and
 * description. It clears the pending lookup, then swaps dialog 3 for dialog 2.
 */
package com.belrelix.smhamobeka;

final class TrackDetailsListener implements DetailsListener {
	// local vars and constructor

	final Audio457970 owner;
	final AudioItem item;

	TrackDetailsListener(Audio457970 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		owner.removeDialog(3);

		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		// Null details still open the dialog, with artist, album and year blank, in the same way
		// as ShowTrackInfoRunnable.
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoLoader = null;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}
