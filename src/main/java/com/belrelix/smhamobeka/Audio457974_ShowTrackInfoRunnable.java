package com.belrelix.smhamobeka;

final class Audio457974_ShowTrackInfoRunnable implements Runnable {
   final Audio457974 this$0;
   final AudioItem val$audioItem;

   Audio457974_ShowTrackInfoRunnable(Audio457974 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void run() {
      // Shows the track dialog without any details. Unlike the details path, the pending lookup is
      // cleared here before the fields and showingTrackInfo are set.
      this.this$0.removeDialog(Audio457974.GETTING_TRACK_INFO_DIALOG);
      this.this$0.stopBlinking();
      this.this$0.currentTask = null; this.this$0.pendingTrackInfoItem = null;
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(Audio457974.TRACK_INFO_DIALOG);
   }
}
