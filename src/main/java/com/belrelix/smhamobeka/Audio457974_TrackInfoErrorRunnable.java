package com.belrelix.smhamobeka;

import android.widget.Toast;

final class Audio457974_TrackInfoErrorRunnable implements Runnable {
   final Audio457974 this$0;

   Audio457974_TrackInfoErrorRunnable(Audio457974 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(Audio457974.GETTING_TRACK_INFO_DIALOG);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
