/*
 * Reports a failed track info lookup on the owning activity by showing a long toast, leaving the
 * activity's track info fields unchanged.
 */
package com.belrelix.smhamobeka;

import android.widget.Toast;

final class Audio457978_TrackInfoErrorRunnable implements Runnable {
   private final Audio457978 activity;

   Audio457978_TrackInfoErrorRunnable(Audio457978 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Audio457978.GETTING_TRACK_INFO_DIALOG);
      // The getting-track-info dialog is removed first.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
