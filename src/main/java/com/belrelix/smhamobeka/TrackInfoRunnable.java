package com.belrelix.smhamobeka;

// A runnable to show track info without any fetched details
final class TrackInfoRunnable implements Runnable {
   final Audio457979 audio;
   final AudioItem item;

   TrackInfoRunnable(Audio457979 theActivity, AudioItem theItem) {
      audio = theActivity;
      item = theItem;
   }

   /**
    * Same display as TrackInfoCallback with null details, except clearTrackInfo runs before the
    * fields are set.
    */
   @Override
   public final void run() {
      audio.removeDialog(3);
      audio.stopBlink();
      audio.clearTrackInfo();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackInfo();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
