/*
 * Runnable that fills the outer screen's track-info fields from the item and opens the track info
 * dialog.
 */
package com.belrelix.smhamobeka;

/**
 * Shows DIALOG_TRACK_INFO with only the item's title and description. Artist, album, year and stream text are all
 * cleared.
 */
final class Audio457969_ShowTrackInfoRunnable implements Runnable {
	final Audio457969 outer;
	final AudioItem item;

	Audio457969_ShowTrackInfoRunnable(Audio457969 outer, AudioItem audioitem) {
    	super();
    	
    	this.outer = outer;
    	item = audioitem;
	}
    
    @Override
    public final void run(){
        // The progress dialog and flashing are stopped, and the task and pending item are cleared,
        // so the screen no longer counts a request as in flight.
        outer.removeDialog(Audio457969.DIALOG_GETTING_TRACK_INFO);
        outer.stopFlashing();
        outer.currentTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The info dialog always opens scrolled to the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio457969.DIALOG_TRACK_INFO);
    }
}
