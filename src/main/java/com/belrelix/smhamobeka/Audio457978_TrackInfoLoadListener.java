/*
 * Forwards one item's fetch results to the owning activity: loaded Shoutcast info goes to
 * showTrackInfo with that item, and some failing path codes record the URL in lastBadHtml.
 */
package com.belrelix.smhamobeka;

final class Audio457978_TrackInfoLoadListener implements HtmlFetchTask.LoadListener {
   private final Audio457978 activity;
   private final AudioItem item;

   Audio457978_TrackInfoLoadListener(Audio457978 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(ShoutcastInfo info) {
      this.activity.showTrackInfo(this.item, info);
   }

   @Override
   public final void onPathResult(String url, int code) {
      // Only codes -1 and -3 record the URL. Code -2 and any other code leave lastBadHtml
      // unchanged.
      switch(code) {
      case -3:
         this.activity.lastBadHtml = url;
         return;
      case -2:
      default:
         break;
      case -1:
         this.activity.lastBadHtml = url;
      }

   }
}
