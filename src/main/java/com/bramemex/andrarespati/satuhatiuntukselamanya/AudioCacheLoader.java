package com.bramemex.andrarespati.satuhatiuntukselamanya;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file named by EXTRA_FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap and replies LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it cannot be read, CANCELLED when the service was stopped first. Every reply carries
 * the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    private static final String EXTRA_FILENAME = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.FILENAME";

    public AudioCacheLoader() {
        super("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String outcome = "CANCELLED";
        try {
            AudioCacheMap cacheMap = readCache(fileName);
            if (!stopped) {
                AudioCacheService.putCacheMap(fileName, cacheMap);
                outcome = "LOADED";
            }
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException e) {
            outcome = "ERROR";
        }
        send(event(outcome, intent));
    }
}
