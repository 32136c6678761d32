/*
 * Closes the owner's fetching dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.belrelix.smhamobeka;

import android.widget.Toast;

final class Audio457974_TrackInfoErrorRunnable implements Runnable {
   final Audio457974 owner;

   Audio457974_TrackInfoErrorRunnable(Audio457974 activity) {
      this.owner = activity;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(Audio457974.GETTING_TRACK_INFO_DIALOG);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
