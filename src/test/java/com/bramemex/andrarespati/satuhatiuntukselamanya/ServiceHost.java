package com.bramemex.andrarespati.satuhatiuntukselamanya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Android's part, played under Robolectric, which only records the intents that services start:
 * one running instance per service class, created on its first start or bind; every started
 * intent delivered to it; a worker (an IntentService) destroyed once it stopped itself with its
 * latest start id; every local broadcast recorded, and printed if asked.
 */
class ServiceHost {
    static final String PACKAGE = "com.bramemex.andrarespati.satuhatiuntukselamanya.";
    private static final String BROADCASTS =
        "AudioCache:STATUS_CHANGE,ALREADY_IN_CACHE,DOWNLOADING,DOWNLOADED,DELETED,ERROR,CANCELLED,LOADED,SAVED "
        + "FileDownloader:DOWNLOADING,PROGRESS,DOWNLOADED,CANCELLED,ERROR "
        + "AudioCacheSaver:SAVED,CANCELLED,ERROR AudioCacheUpdater:SAVED,CANCELLED,ERROR "
        + "AudioCacheLoader:LOADED,FILE_NOT_FOUND,CANCELLED,ERROR";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final Map<Service, Integer> startIds = new HashMap<>();
    private final BroadcastReceiver recorder;

    ServiceHost(boolean print) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String group : BROADCASTS.split(" ")) {
            String[] parts = group.split(":");
            for (String name : parts[1].split(","))
                filter.addAction(PACKAGE + parts[0] + ".broadcast." + name);
        }
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) System.out.println("broadcast " + describe(intent));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction().replace(PACKAGE, ""));
        Bundle extras = intent.getExtras();
        if (extras != null)
            for (String key : extras.keySet())
                text.append(' ').append(key.replace(PACKAGE + "extra.", "")).append('=').append(extras.get(key));
        return text.toString();
    }

    static String extra(String name) {
        return PACKAGE + "extra." + name;
    }

    /** An intent for AudioCacheService with one of its actions, e.g. "DOWNLOAD". */
    Intent action(String name) {
        return new Intent(PACKAGE + "AudioCache.action." + name).setClass(app, AudioCacheService.class);
    }

    /** The broadcasts recorded so far of an action without its package, e.g. "AudioCache.broadcast.SAVED". */
    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(PACKAGE + action)) found.add(intent);
        return found;
    }

    /** AudioCacheService, started with ACTION_START. */
    AudioCacheService startCacheService() {
        start(action("START"));
        settle();
        return service(AudioCacheService.class);
    }

    /** The running instance of the class, created as Android does when there is none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    void start(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, startIds.merge(service, 1, Integer::sum));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    IBinder bind(Class<? extends Service> serviceClass) {
        return service(serviceClass).onBind(new Intent(app, serviceClass));
    }

    /**
     * Runs the main looper and delivers started intents until the workers and the AsyncTasks
     * have finished and nothing more arrives, for at most 20 seconds.
     */
    void settle() {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 3 && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true)
                start(intent);
            for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
                Service service = controller.get();
                if (!(service instanceof IntentService)) continue;
                ShadowService shadow = shadowOf(service);
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == startIds.getOrDefault(service, 0)) {
                    running.remove(service.getClass());
                    controller.destroy();
                } else busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Destroys every running service, as Android does when it ends them, settles, and stops
     * recording: LocalBroadcastManager outlives a test.
     */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
            running.remove(controller.get().getClass());
            controller.destroy();
        }
        settle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }
}
