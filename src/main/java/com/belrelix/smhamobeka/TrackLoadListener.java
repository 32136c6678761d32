package com.belrelix.smhamobeka;

// A load listener to show track info for a fetched response
final class TrackLoadListener implements HtmlFetchTask.LoadListener {
   final Audio457979 audio;
   final AudioItem item;

   TrackLoadListener(Audio457979 theActivity, AudioItem theItem) {
      audio = theActivity;
      item = theItem;
   }

   @Override
   public final void onResponse(Response response) {
      audio.showTrackInfo(item, response);
   }

   /**
    * Only status codes -3 and -1 keep the returned html in lastHtml; any other code is ignored.
    */
   @Override
   public final void onError(String html, int statusCode) {
      if (statusCode == -3) {
         audio.lastHtml = html;
      } else if (statusCode == -1) {
         audio.lastHtml = html;
      }
   }
}
