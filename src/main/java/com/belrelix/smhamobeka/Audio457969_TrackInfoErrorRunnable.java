package com.belrelix.smhamobeka;

import android.widget.Toast;

final class Audio457969_TrackInfoErrorRunnable
	implements Runnable {
	final Audio457969 outer;

	Audio457969_TrackInfoErrorRunnable(Audio457969 outer) {
    	super();
    	
    	this.outer = outer;
	}
    
    @Override
    public final void run(){
    	outer.removeDialog(Audio457969.DIALOG_GETTING_TRACK_INFO);
    	// DIALOG_GETTING_TRACK_INFO is removed first, so it does not stay open
    	// behind the message.
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
