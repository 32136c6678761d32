package com.belrelix.smhamobeka;

import android.widget.Toast;

/**
 * Shows a toast if track details could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
    private final Audio457982 audio;

    TrackInfoErrorRunnable(Audio457982 a) {
        audio = a;
    }

    @Override
    public final void run() {
        // Removes the same dialog the info paths remove, then reports the failure with a long
        // toast.
        audio.removeDialog(3);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
