package com.belrelix.smhamobeka;

final class Audio457978$17 implements DetailsListener {
   private final Audio457978 activity;
   private final AudioItem item;

   Audio457978$17(Audio457978 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onDetails(TrackDetails details) {
      // Fields are filled before refreshPlaylistView and showDialog(2) so both read the new
      // values.
      this.activity.removeDialog(3);
      this.activity.stopTitleBlink();
      this.activity.trackTitle = this.item.title;
      // Null details clear artist, album and year to empty strings, so values from an earlier
      // track do not remain.
      if(details != null) {
         this.activity.trackArtist = details.artist;
         this.activity.trackAlbum = details.album;
         this.activity.trackYear = details.year;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackYear = "";
      }

      this.activity.trackExtra = "";
      this.activity.trackDescription = this.item.description;
      this.activity.refreshPlaylistView();
      this.activity.trackInfoShown = true;
      this.activity.updateTrackInfoState();
      this.activity.showDialog(2);
   }
}
