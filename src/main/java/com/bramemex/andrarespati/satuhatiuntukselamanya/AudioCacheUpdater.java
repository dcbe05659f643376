package com.bramemex.andrarespati.satuhatiuntukselamanya;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download into a cache that is not the active one (action SET_DOWNLOADED): KEY is
 * marked in cache and DOWNLOADED, with the file at PATH, in the cache named by
 * AUDIO_CACHE_FILENAME (its registered map, else its file, else a new map), and that cache's file
 * is written. Replies SAVED with the request's extras (KEY, PATH and the autoplay extras), ERROR
 * when the file cannot be read or written, CANCELLED when the service was stopped first. It is
 * started as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.KEY";
    private static final String EXTRA_PATH = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.PATH";

    public AudioCacheUpdater() {
        super("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheUpdater", 3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String outcome = "CANCELLED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFile);
            if (cacheMap == null) {
                try {
                    cacheMap = readCache(cacheFile);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            if (!stopped) {
                cacheMap.setFileName(key,
                    AudioCacheService.fileNameFromPath(intent.getStringExtra(EXTRA_PATH)));
                cacheMap.setInCache(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                writeCache(cacheFile, cacheMap);
                outcome = "SAVED";
            }
        } catch (IOException e) {
            outcome = "ERROR";
        }
        send(event(outcome, intent));
    }
}
