/*
 * Receives track details for one item and fills the owning activity's track info fields: title and
 * description come from the item, artist, album and year from the details, and the Shoutcast field
 * is cleared.
 */
package com.belrelix.smhamobeka;

final class Audio457978_TrackDetailsListener implements DetailsListener {
   private final Audio457978 activity;
   private final AudioItem item;

   Audio457978_TrackDetailsListener(Audio457978 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackDetails details) {
      // Fields are filled before refreshPlaylistView and showDialog so both read the new
      // values.
      this.activity.removeDialog(Audio457978.GETTING_TRACK_INFO_DIALOG);
      this.activity.stopBlinking();
      this.activity.trackInfoTitle = this.item.title;
      // A null details object gives empty strings for artist, album and year.
      if(details != null) {
         this.activity.trackInfoArtist = details.artist;
         this.activity.trackInfoAlbum = details.album;
         this.activity.trackInfoYear = details.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshPlaylistView();
      this.activity.showingTrackInfo = true;
      this.activity.infoTask = null;
      this.activity.trackInfoItem = null;
      this.activity.showDialog(Audio457978.TRACK_INFO_DIALOG);
   }
}
