/*
 * Receives track details for one AudioItem and fills the owning Audio457974's track-info fields
 * from them. The item supplies title and description, and the details supply artist, album and
 * year.
 */
package com.belrelix.smhamobeka;

final class Audio457974_TrackDetailsListener implements DetailsListener {
   final Audio457974 owner;
   final AudioItem item;

   Audio457974_TrackDetailsListener(Audio457974 activity, AudioItem audioItem) {
      this.owner = activity;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackDetails details) {
      // Closes GETTING_TRACK_INFO_DIALOG and opens TRACK_INFO_DIALOG once details arrive.
      this.owner.removeDialog(Audio457974.GETTING_TRACK_INFO_DIALOG);
      this.owner.stopBlinking();
      this.owner.trackInfoTitle = this.item.title;
      // A null details object blanks artist, album and year, so values from an earlier track are
      // not shown.
      if(details != null) {
         this.owner.trackInfoArtist = details.artist;
         this.owner.trackInfoAlbum = details.album;
         this.owner.trackInfoYear = details.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      // Clearing these marks the lookup as finished.
      this.owner.currentTask = null; this.owner.pendingTrackInfoItem = null;
      this.owner.showDialog(Audio457974.TRACK_INFO_DIALOG);
   }
}
