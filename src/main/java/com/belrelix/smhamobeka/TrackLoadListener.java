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
    public final void onInfoLoaded(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onPathResult(String url, int result) {
        // Only results -3 and -1 record the URL. A later failure overwrites the earlier URL, and
        // other results are ignored.
        switch (result) {
            case -3:
            case -1:
                // Remember the URL whose status page failed.
                audio.lastBadHtml = url;
                break;
            default:
        }
    }
}
