package com.belrelix.smhamobeka;

final class Audio457978_ShowTrackInfoRunnable implements Runnable {
   private final Audio457978 activity;
   private final AudioItem item;

   Audio457978_ShowTrackInfoRunnable(Audio457978 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Without details, only the title and description come from the item. The other fields are
      // cleared before the track info dialog is shown.
      this.activity.removeDialog(Audio457978.GETTING_TRACK_INFO_DIALOG);
      this.activity.stopBlinking();
      this.activity.infoTask = null;
      this.activity.trackInfoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshPlaylistView();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Audio457978.TRACK_INFO_DIALOG);
   }
}
