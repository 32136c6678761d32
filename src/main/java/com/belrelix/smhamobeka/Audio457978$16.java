package com.belrelix.smhamobeka;

final class Audio457978$16 implements ShoutcastInfoLoader.LoadListener {
   private final Audio457978 activity;
   private final AudioItem item;

   Audio457978$16(Audio457978 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(ShoutcastInfo info) {
      this.activity.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -1 and -3 record the message. Code -2 and any other code leave trackInfoError
      // unchanged.
      switch(code) {
      case -3:
         this.activity.trackInfoError = message;
         return;
      case -2:
      default:
         break;
      case -1:
         this.activity.trackInfoError = message;
      }

   }
}
