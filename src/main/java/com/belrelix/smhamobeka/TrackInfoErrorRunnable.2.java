package com.belrelix.smhamobeka;

import android.widget.Toast;

// A runnable to report that track info could not be obtained
final class TrackInfoErrorRunnable implements Runnable {
   final Audio457979 audio;

   TrackInfoErrorRunnable(Audio457979 theActivity) {
      audio = theActivity;
   }

   /**
    * Only closes dialog 3 and shows a toast; the track info fields are left as they were.
    */
   @Override
   public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
   }
}
