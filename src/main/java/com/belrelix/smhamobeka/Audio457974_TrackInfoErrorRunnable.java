package com.belrelix.smhamobeka;

import android.widget.Toast;

final class Audio457974_TrackInfoErrorRunnable implements Runnable {
   final Audio457974 this$0;

   Audio457974_TrackInfoErrorRunnable(Audio457974 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
