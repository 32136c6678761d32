package com.belrelix.smhamobeka;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a message when track info could not be obtained.
 */
final class Audio457983_TrackInfoErrorRunnable
implements Runnable {
    final Audio457983 owner;

    Audio457983_TrackInfoErrorRunnable(Audio457983 audio457983) {
        this.owner = audio457983;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
