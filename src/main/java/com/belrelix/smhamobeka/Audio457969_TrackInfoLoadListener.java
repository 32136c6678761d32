package com.belrelix.smhamobeka;

/**
 * Listener bound to one AudioItem. Loaded stream info sets the title for that item only.
 */
final class Audio457969_TrackInfoLoadListener
	implements HtmlFetchTask.LoadListener {
	final Audio457969 outer;
	final AudioItem item;

	Audio457969_TrackInfoLoadListener(Audio457969 outer, AudioItem audioitem) {
    	super();
    	
    	this.outer = outer;
    	item = audioitem;
	}
    
	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastinfo){
		outer.showTrackInfo(item, shoutcastinfo);
	}
    
	@Override
	public final void onPathResult(String url, int code){
		// Only keep the URL for the -3 and -1 result codes.
		if(code != -3 && code != -1)
			return;
		// Other result codes leave the previously stored lastBadHtml untouched.
		outer.lastBadHtml = url;
	}

}
