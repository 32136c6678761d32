package com.belrelix.smhamobeka;

// A callback that shows track info with the details it receives, if any
final class TrackInfoCallback implements DetailsListener {
   final Audio457979 audio;
   final AudioItem item;

   TrackInfoCallback(Audio457979 theActivity, AudioItem theItem) {
      audio = theActivity;
      item = theItem;
   }

   /**
    * Null details leave artist, album and year blank.
    */
   @Override
   public final void onDetails(TrackDetails details) {
      audio.removeDialog(3);
      audio.stopBlink();
      audio.trackInfoTitle = item.title;
      if (details != null) {
         audio.trackInfoArtist = details.artist;
         audio.trackInfoAlbum = details.album;
         audio.trackInfoYear = details.year;
      } else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackInfo();
      audio.showingTrackInfo = true;
      // Here clearTrackInfo follows refreshTrackInfo, while TrackInfoRunnable calls it before
      // setting the fields.
      audio.clearTrackInfo();
      audio.showDialog(2);
   }
}
