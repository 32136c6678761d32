package com.belrelix.smhamobeka;

final class Audio457974_TrackInfoLoadListener implements HtmlFetchTask.LoadListener {
   final Audio457974 owner;
   final AudioItem item;

   Audio457974_TrackInfoLoadListener(Audio457974 activity, AudioItem audioItem) {
      this.owner = activity;
      this.item = audioItem;
   }

   @Override
   public final void onInfoLoaded(ShoutcastInfo info) {
      this.owner.showTrackInfo(this.item, info);
   }

   @Override
   public final void onPathResult(String url, int errorCode) {
      // Codes -3 and -1 keep the URL in lastBadHtml. Code -2 and all other codes are ignored.
      switch(errorCode) {
      case -3:
      case -1:
         this.owner.lastBadHtml = url;
         return;
      case -2:
      default:
      }
   }
}
