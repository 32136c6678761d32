/*
 * Fills the same track-info fields as TrackInfoCallback, but uses only the item's title and
 * description. It blanks every fetched field, clears the pending request, then shows dialog 2.
 */
package com.belrelix.smhamobeka;

/**
* Shows the track info dialog with only the item's own title and description.
*/
final class TrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Audio457982 audio;

    TrackInfoRunnable(Audio457982 a, AudioItem i) {
        audio = a;
        item = i;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // These fields are blanked so that nothing from a previously shown track carries over.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
