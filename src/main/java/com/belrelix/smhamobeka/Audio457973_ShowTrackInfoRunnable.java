/*
 * Closes the getting-track-info dialog, stops the owner's blinking, clears its current task and
 * pending item, and fills the track-info fields from the item's title and description before
 * showing the track-info dialog.
 */
package com.belrelix.smhamobeka;

final class Audio457973_ShowTrackInfoRunnable implements Runnable {
	final Audio457973 owner;
	final AudioItem item;

	Audio457973_ShowTrackInfoRunnable(Audio457973 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio457973.DLG_GETTING_TRACK_INFO);

		owner.stopBlinking();
		
		owner.currentTask = null; owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast text are blanked so none remain from an earlier track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio457973.DLG_TRACK_INFO);
	}
}
