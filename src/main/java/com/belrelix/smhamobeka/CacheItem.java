package com.belrelix.smhamobeka;

/**
 * One entry of the audio cache index, keyed by the track URL.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED;

        static CacheState parse(String name) {
            try {
                return valueOf(name);
            } catch (IllegalArgumentException e) {
                return NONE;
            }
        }
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public final String key;

    public CacheState state = CacheState.NONE;

    /** Downloaded and kept in the cache folder. */
    public boolean kept;

    /** The local file, an absolute path; empty when there is none. */
    public String fileName = "";

    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /** A shared placeholder for "no entry"; never change it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
