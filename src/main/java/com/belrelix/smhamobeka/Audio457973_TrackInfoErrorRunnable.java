package com.belrelix.smhamobeka;

import android.widget.Toast;

final class Audio457973_TrackInfoErrorRunnable implements Runnable {
	final Audio457973 owner;

	Audio457973_TrackInfoErrorRunnable(Audio457973 owner) {
		this.owner = owner;
	}

	/**
	 * Removes DLG_GETTING_TRACK_INFO and tells the user that track info could not be fetched.
	 */
	@Override
	public final void run() {
		owner.removeDialog(Audio457973.DLG_GETTING_TRACK_INFO);
        Toast
        .makeText(
                owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
