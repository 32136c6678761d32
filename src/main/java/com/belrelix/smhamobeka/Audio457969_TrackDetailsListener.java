/*
 * Callback that copies fetched track details into the outer screen's track-info fields, marks the
 * request finished and opens the track info dialog.
 */
package com.belrelix.smhamobeka;

final class Audio457969_TrackDetailsListener
	implements DetailsListener {
	final Audio457969 outer;
	final AudioItem item;

    Audio457969_TrackDetailsListener(Audio457969 outer, AudioItem audioitem) {
    	super();
    	
    	this.outer = outer;
    	item = audioitem;
	}
    
    @Override
    public final void onTrackInfo(TrackDetails trackdetails){
        // DIALOG_GETTING_TRACK_INFO is removed before DIALOG_TRACK_INFO is shown.
        outer.removeDialog(Audio457969.DIALOG_GETTING_TRACK_INFO);
        outer.stopFlashing();
        outer.trackInfoTitle = item.title;
        // A null result fills artist, album and year with empty strings, so values left from an
        // earlier track are never shown.
        if(trackdetails != null) {
            outer.trackInfoArtist = trackdetails.artist;
            outer.trackInfoAlbum = trackdetails.album;
            outer.trackInfoYear = trackdetails.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The stream text is always cleared, because TrackDetails supplies none here.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Clearing the task and pending item marks the fetch as finished before the dialog opens.
        outer.currentTask = null;
        outer.pendingItem = null;
        outer.showDialog(Audio457969.DIALOG_TRACK_INFO);
    }

}
