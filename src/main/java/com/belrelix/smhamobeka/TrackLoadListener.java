package com.belrelix.smhamobeka;

/**
* Passes fetched stream info for an {@link AudioItem} to {@link Audio457982}
* and remembers pages that could not be fetched.
*/
final class TrackLoadListener implements HtmlFetchTask.LoadListener {
    private final Audio457982 audio;
    private final AudioItem item;

    TrackLoadListener(Audio457982 a, AudioItem i) {
        audio = a;
        item = i;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo item_str) {
        audio.showTrackInfo(item, item_str);
    }

    @Override
    public final void onPathResult(String page, int result) {
        // Only results -3 and -1 record the page. A later failure overwrites the earlier page, and
        // other results are ignored.
        switch (result) {
            case -3:
            case -1:
                // Remember the page that failed.
                audio.lastBadHtml = page;
                break;
            default:
        }
    }
}
