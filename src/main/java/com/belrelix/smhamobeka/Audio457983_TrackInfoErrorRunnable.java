package com.belrelix.smhamobeka;

import android.widget.Toast;

/**
 * Removes the getting-track-info dialog and shows a message when track info could not be
 * obtained.
 */
final class Audio457983_TrackInfoErrorRunnable
implements Runnable {
    final Audio457983 owner;

    Audio457983_TrackInfoErrorRunnable(Audio457983 audio457983) {
        this.owner = audio457983;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio457983.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
