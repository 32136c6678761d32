package com.belrelix.smhamobeka;

/**
 * What the cache offers its bound clients; AudioCacheService implements it.
 */
public interface CacheController {

    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    boolean hasEntry(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    CacheItem getCacheItem(String key);

    void setItemStatus(String key, CacheItem.CacheState state);

    void setItemProgress(String key, int percent);
}
