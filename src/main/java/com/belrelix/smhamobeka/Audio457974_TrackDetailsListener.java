package com.belrelix.smhamobeka;

final class Audio457974_TrackDetailsListener implements DetailsListener {
   final Audio457974 this$0;
   final AudioItem val$audioItem;

   Audio457974_TrackDetailsListener(Audio457974 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackDetails details) {
      // Closes GETTING_TRACK_INFO_DIALOG and opens TRACK_INFO_DIALOG once details arrive.
      this.this$0.removeDialog(Audio457974.GETTING_TRACK_INFO_DIALOG);
      this.this$0.stopBlinking();
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      // Null details leave artist, album and year blank rather than keeping the previous track's
      // values.
      if(details != null) {
         this.this$0.trackInfoArtist = details.artist;
         this.this$0.trackInfoAlbum = details.album;
         this.this$0.trackInfoYear = details.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared on this path.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.currentTask = null; this.this$0.pendingTrackInfoItem = null;
      this.this$0.showDialog(Audio457974.TRACK_INFO_DIALOG);
   }
}
