package com.belrelix.smhamobeka;

/**
 * Load listener that hands fetched stream info for one item back to its owner.
 */
final class Audio457983_TrackInfoLoadListener
implements HtmlFetchTask.LoadListener {
    final Audio457983 owner;
    final AudioItem item;

    Audio457983_TrackInfoLoadListener(Audio457983 audio457983, AudioItem audioItem) {
        this.owner = audio457983;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfoDialog(this.item, shoutcastInfo);
    }

    @Override
    public final void onPathResult(String url, int code) {
        // Only codes -1 and -3 keep the failed URL; any other code leaves lastBadHtml as it was.
        switch (code) {
            case -1: 
            case -3: {
                this.owner.lastBadHtml = url;
                break;
            }
        }
    }
}
