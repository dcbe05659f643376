package com.bramemex.andrarespati.satuhatiuntukselamanya;

/**
 * One uri's entry in an AudioCacheMap: the name of its file in the cache directory, whether that
 * file is in the cache, its status and its download progress.
 */
public class CacheItem {
    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    public String fileName = "";
    public boolean inCache;
    public Status status = Status.READY;
    public int progress;

    /**
     * The item of an untracked uri.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
