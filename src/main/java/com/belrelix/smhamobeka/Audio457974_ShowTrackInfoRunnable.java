package com.belrelix.smhamobeka;

final class Audio457974_ShowTrackInfoRunnable implements Runnable {
   final Audio457974 owner;
   final AudioItem item;

   Audio457974_ShowTrackInfoRunnable(Audio457974 activity, AudioItem audioItem) {
      this.owner = activity;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      // Shows the track dialog without any details. Unlike the details path, the pending lookup is
      // cleared here before the fields and showingTrackInfo are set.
      this.owner.removeDialog(Audio457974.GETTING_TRACK_INFO_DIALOG);
      this.owner.stopBlinking();
      this.owner.currentTask = null; this.owner.pendingTrackInfoItem = null;
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audio457974.TRACK_INFO_DIALOG);
   }
}
