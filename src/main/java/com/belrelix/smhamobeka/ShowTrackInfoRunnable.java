/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * left blank. It clears any pending lookup, then removes dialog 3 and shows dialog 2.
 */
package com.belrelix.smhamobeka;

final class ShowTrackInfoRunnable implements Runnable {
  // local vars and constructor

  final Audio457970 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio457970 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the fields are set, and dialog 2 is shown only after all of them
    // are filled.
    owner.removeDialog(3);

    owner.stopBlinking();
    owner.trackInfoLoader = null;
    owner.pendingTrack = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
