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
    	outer.removeDialog(3);
    	// Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first, so it does not stay open
    	// behind the message.
    	Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
