package com.belrelix.smhamobeka;

final class Audio457974_TrackInfoLoadListener implements HtmlFetchTask.LoadListener {
   final Audio457974 this$0;
   final AudioItem val$audioItem;

   Audio457974_TrackInfoLoadListener(Audio457974 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onInfoLoaded(ShoutcastInfo info) {
      this.this$0.showTrackInfo(this.val$audioItem, info);
   }

   @Override
   public final void onPathResult(String html, int errorCode) {
      // Codes -3 and -1 keep the HTML in lastBadHtml. Code -2 and all other codes are ignored.
      switch(errorCode) {
      case -3:
      case -1:
         this.this$0.lastBadHtml = html;
         return;
      case -2:
      default:
      }
   }
}
