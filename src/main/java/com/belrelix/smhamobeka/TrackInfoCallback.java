/*
 * Receives the details fetched for one AudioItem, clears the activity's pending request, and
 * stores the item's title and description with the fetched artist, album and year. It then shows
 * dialog 2.
 */
package com.belrelix.smhamobeka;

/**
* Fills in the track info of {@link Audio457982} and shows the track info dialog.
*/
final class TrackInfoCallback implements DetailsListener {
    private final AudioItem item;
    private final Audio457982 audio;

    TrackInfoCallback(Audio457982 a, AudioItem i) {
        audio = a;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // Null details blank artist, album and year, so values from a previous track are not
        // shown.
        if (details != null) {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
