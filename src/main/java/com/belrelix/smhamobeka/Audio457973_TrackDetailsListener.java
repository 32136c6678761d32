package com.belrelix.smhamobeka;

final class Audio457973_TrackDetailsListener implements DetailsListener {
	final Audio457973 owner;
	final AudioItem item;

	Audio457973_TrackDetailsListener(Audio457973 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills the track-info fields for the item and shows DLG_TRACK_INFO. With null details, the artist,
	 * album and year are blanked so no values remain from the previous track.
	 */
	@Override
	public final void onTrackInfo(TrackDetails result) {
		owner.removeDialog(Audio457973.DLG_GETTING_TRACK_INFO);

		owner.stopBlinking();
		
		owner.trackInfoTitle = item.title;
		
		if(result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.currentTask = null; owner.pendingItem = null;
		owner.showDialog(Audio457973.DLG_TRACK_INFO);
	}
}
