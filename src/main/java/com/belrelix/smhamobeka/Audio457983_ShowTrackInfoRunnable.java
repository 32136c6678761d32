/*
 * Closes the getting-track-info dialog, stops blinking, clears the owner's pending task and item,
 * then shows the track info dialog using only the item's title and description.
 */
package com.belrelix.smhamobeka;

final class Audio457983_ShowTrackInfoRunnable
implements Runnable {
    final Audio457983 owner;
    final AudioItem item;

    Audio457983_ShowTrackInfoRunnable(Audio457983 audio457983, AudioItem audioItem) {
        this.owner = audio457983;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The getting-track-info dialog is removed before the track info dialog is shown, as in the
        // details listener.
        this.owner.removeDialog(Audio457983.DIALOG_GETTING_TRACK_INFO);
        this.owner.stopBlinking();
        this.owner.currentTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so no values from an earlier display
        // remain in the owner's fields.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio457983.DIALOG_SHOW_TRACK_INFO);
    }
}
