package com.bramemex.andrarespati.satuhatiuntukselamanya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater and FileDownloader share: each handles
 * its intents one after another off the main thread and answers with local broadcasts named
 * after it (name + ".broadcast." + event), with category DEFAULT and the request's extras. A
 * worker started with startForegroundService gives a notification id and calls startForeground on
 * the "audio_cache" channel. stopped is set once the service is stopped, so that unfinished work
 * replies CANCELLED.
 */
abstract class AudioCacheWorker extends IntentService {
    private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

    private final String broadcastPrefix;
    private final int notificationId;
    volatile boolean stopped;

    /**
     * @param name the worker's full class name, which its broadcasts start with
     * @param notificationId the id of its foreground notification, 0 for none
     */
    AudioCacheWorker(String name, int notificationId) {
        super(name);
        this.broadcastPrefix = name + ".broadcast.";
        this.notificationId = notificationId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (notificationId != 0)
            startForeground(notificationId, new NotificationCompat.Builder(this, AUDIO_CACHE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    final Intent event(String name, Intent request) {
        return new Intent(broadcastPrefix + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    final void send(Intent event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }

    /**
     * A new map of AudioCacheService.defaultCacheSize() read from the app's private file of that
     * name; FileNotFoundException when there is none.
     */
    final AudioCacheMap readCache(String fileName) throws IOException {
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = openFileInput(fileName)) {
            cacheMap.read(in);
        }
        return cacheMap;
    }

    final void writeCache(String fileName, AudioCacheMap cacheMap) throws IOException {
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cacheMap.write(out);
        }
    }
}
