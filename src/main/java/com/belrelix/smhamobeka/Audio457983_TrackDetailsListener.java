package com.belrelix.smhamobeka;

/**
 * Fills the owner's track info fields for one item from fetched details and swaps the
 * getting-track-info dialog for the track info dialog.
 */
final class Audio457983_TrackDetailsListener
implements DetailsListener {
    final Audio457983 owner;
    final AudioItem item;

    Audio457983_TrackDetailsListener(Audio457983 audio457983, AudioItem audioItem) {
        this.owner = audio457983;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        this.owner.removeDialog(Audio457983.DIALOG_GETTING_TRACK_INFO);
        this.owner.stopBlinking();
        this.owner.trackInfoTitle = this.item.title;
        // Null details blank artist, album and year instead of leaving the previous track's values
        // or null.
        if (trackDetails != null) {
            this.owner.trackInfoArtist = trackDetails.artist;
            this.owner.trackInfoAlbum = trackDetails.album;
            this.owner.trackInfoYear = trackDetails.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // Set before showDialog so the flag is already true when the track info dialog is built.
        this.owner.showingTrackInfo = true;
        this.owner.currentTask = null;
        this.owner.trackInfoItem = null;
        this.owner.showDialog(Audio457983.DIALOG_SHOW_TRACK_INFO);
    }
}
