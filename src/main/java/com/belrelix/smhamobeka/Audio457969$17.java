package com.belrelix.smhamobeka;

final class Audio457969$17
	implements DetailsListener {
	final Audio457969 outer;
	final AudioItem item;

    Audio457969$17(Audio457969 outer, AudioItem audioitem) {
    	super();
    	
    	this.outer = outer;
    	item = audioitem;
	}
    
    @Override
    public final void onDetailsLoaded(TrackDetails trackdetails){
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackDetails();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog with the item's title and description. Artist,
        // album and year are then empty.
        if(trackdetails != null) {
            outer.trackInfoArtist = trackdetails.artist;
            outer.trackInfoAlbum = trackdetails.album;
            outer.trackInfoAlbumYear = trackdetails.albumYear;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoAlbumYear = "";
        }
        // Genre is always cleared, because TrackDetails supplies none here.
        outer.trackInfoGenre = "";
        outer.trackInfoDescription = item.description;
        outer.updateDetailsText();
        outer.showingTrackInfo = true;
        outer.hideTrackCountText();
        outer.showDialog(2);
    }

}
