package com.bramemex.andrarespati.satuhatiuntukselamanya;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCacheMap) to the app's
 * private file of that name. Replies SAVED, ERROR when the write fails, or CANCELLED when no map
 * is registered under the name or the service was stopped first. It is started as a foreground
 * service.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    private static final String EXTRA_FILENAME = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.FILENAME";

    public AudioCacheSaver() {
        super("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheSaver", 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String outcome = "CANCELLED";
        if (cacheMap != null && !stopped) {
            try {
                writeCache(fileName, cacheMap);
                outcome = "SAVED";
            } catch (IOException e) {
                outcome = "ERROR";
            }
        }
        send(event(outcome, intent));
    }
}
