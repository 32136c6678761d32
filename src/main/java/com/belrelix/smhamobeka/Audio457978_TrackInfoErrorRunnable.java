package com.belrelix.smhamobeka;

import android.widget.Toast;

final class Audio457978_TrackInfoErrorRunnable implements Runnable {
   private final Audio457978 activity;

   Audio457978_TrackInfoErrorRunnable(Audio457978 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
