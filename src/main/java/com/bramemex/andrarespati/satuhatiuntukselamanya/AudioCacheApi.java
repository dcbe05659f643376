package com.bramemex.andrarespati.satuhatiuntukselamanya;

import android.app.PendingIntent;

/**
 * The cache calls that a client makes on AudioCacheService once bound to it.
 */
public interface AudioCacheApi {
    /**
     * Told of every status that a uri's item is set to.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    CacheItem getItem(String uri);

    boolean isTracked(String uri);

    boolean isInCache(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    String getCacheDirectory();

    void setFlag(String uri, boolean flag);

    void setStatus(String uri, CacheItem.Status status);

    void updateItem(String uri, int progress, CacheItem.Status status);

    void updateProgress(String uri, int progress);

    boolean download(String uri, boolean alwaysOverwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String uri);

    boolean deleteCached(String uri);
}
