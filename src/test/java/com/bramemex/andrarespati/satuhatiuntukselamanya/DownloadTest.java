/*
 * Tests downloads against a local HttpServer. It serves the same 100,000 seeded random bytes for
 * any .mp3 or .html path, answers 404 for anything else, and counts each request. Tests start
 * DOWNLOAD actions, or FileDownloader directly, through ServiceHost and settle. They then compare
 * the written files, the cache items, the recorded broadcasts, the foreground notification and
 * whether the autoplay broadcast was sent. Each test gets a fresh host and server, both torn down
 * afterwards.
 */
package com.bramemex.andrarespati.satuhatiuntukselamanya;

import static com.bramemex.andrarespati.satuhatiuntukselamanya.ServiceHost.extra;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/** Downloads, and a download recorded into a cache that is no longer the active one. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The payload every served path returns, filled in start.
     */
    private final byte[] song = new byte[100_000];
    /**
     * Counts every request the server handled, so a test can prove that no fetch happened.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void start() throws IOException {
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(song);
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // .html gets the same body under text/html, so a test can check that a non-audio
            // response is refused even with status 200.
            boolean html = path.endsWith(".html");
            if (html || path.endsWith(".mp3")) {
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
                exchange.sendResponseHeaders(200, song.length);
                exchange.getResponseBody().write(song);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // The base URL is built from the port actually bound, since the port is picked at random.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new ServiceHost(false);
        service = host.startCacheService();
    }

    @After
    public void stop() {
        host.destroyAll();
        server.stop(0);
    }

    private Intent download(String name) {
        return host.action("DOWNLOAD").putExtra(extra("FROM_URI"), base + name);
    }

    private PendingIntent autoplay() {
        // A broadcast with the action "play", which autoplaySent looks for among the broadcasts
        // Robolectric recorded.
        return PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplaySent() {
        for (Intent sent : shadowOf(host.app).getBroadcastIntents())
            if ("play".equals(sent.getAction())) return true;
        return false;
    }

    @Test
    public void downloadsIntoTheCacheAndSavesWhenTheLastEnds() throws IOException {
        service.switchCache("downloads", false);
        NotificationManager manager =
            (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> bars = new ArrayList<>();
        // On each PROGRESS broadcast, records the progress maximum of the notification shown under
        // audio_download_notification, so the test can check that the bar reached the file length.
        BroadcastReceiver progress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                bars.add(shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        };
        IntentFilter filter = new IntentFilter(ServiceHost.PACKAGE + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(progress, filter);

        // Two downloads are started; only the first asks to autoplay. Before settling, the service
        // must already be in the foreground with the download notification.
        host.start(download("a.mp3").putExtra(extra("AUTOPLAY"), true)
            .putExtra(extra("AUTOPLAY_INTENT"), autoplay()));
        host.start(download("b.mp3"));
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        host.settle();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(progress);

        // Each file must match the served bytes exactly, and its item must be in the cache with
        // status DOWNLOADED.
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            assertArrayEquals(song, Files.readAllBytes(new File(service.getPath(base + name)).toPath()));
            assertTrue(service.isInCache(base + name));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(base + name).status);
        }
        assertEquals(2, host.received("AudioCache.broadcast.DOWNLOADING").size());
        assertEquals(2, host.received("AudioCache.broadcast.DOWNLOADED").size());
        assertTrue(bars.contains(song.length));
        assertTrue(autoplaySent());
        // Two downloads but one SAVED broadcast: the cache is saved once, when the last download
        // ends, after which the foreground is stopped.
        assertEquals(1, host.received("AudioCache.broadcast.SAVED").size());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asking again for a file already cached fetches nothing: the status becomes READY and
        // ALREADY_IN_CACHE carries the URL.
        host.start(download("a.mp3"));
        host.settle();
        assertEquals(CacheItem.Status.READY, service.getItem(base + "a.mp3").status);
        assertEquals(base + "a.mp3", host.received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0)
            .getStringExtra(extra("FROM_URI")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesPagesErrorsAndMissingNetwork() {
        // page.html answers 200 as text/html and missing.ogg answers 404. Both must end as ERROR
        // items with no file on disk.
        host.start(download("page.html"));
        host.start(download("missing.ogg"));
        host.settle();
        for (String name : new String[] {"page.html", "missing.ogg"}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(base + name).status);
            assertFalse(service.isInCache(base + name));
            assertFalse(new File(service.getPath(base + name)).exists());
        }
        List<Intent> errors = host.received("AudioCache.broadcast.ERROR");
        assertEquals(2, errors.size());
        // The test expects the 404 error to be recorded second, with the status code in its
        // message.
        assertTrue(errors.get(1).getStringExtra(extra("ERROR_MESSAGE")).contains("404"));

        // With no active network, download must report false.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
            .setActiveNetworkInfo(null);
        assertFalse(service.download(base + "c.mp3", false, false, null));
    }

    @Test
    public void recordsADownloadForAnotherCacheThroughTheUpdater() throws IOException {
        // The download is started while "before" is active, and the cache is switched to "after"
        // before settling. The download therefore ends under another cache.
        service.switchCache("before", false);
        host.start(download("late.mp3").putExtra(extra("AUTOPLAY"), true)
            .putExtra(extra("AUTOPLAY_INTENT"), autoplay()));
        service.switchCache("after", false);
        host.settle();

        // The finished download must not appear in "after". Instead, the saved "before" file must
        // hold it as DOWNLOADED, at the TO_PATH carried by the DOWNLOADED broadcast.
        assertFalse(service.isTracked(base + "late.mp3"));
        Intent downloaded = host.received("AudioCache.broadcast.DOWNLOADED").get(0);
        assertEquals(base + "late.mp3", downloaded.getStringExtra(extra("FROM_URI")));
        assertTrue(autoplaySent());
        AudioCacheMap before = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = host.app.openFileInput("before")) {
            before.read(in);
        }
        assertTrue(before.isInCache(base + "late.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, before.getItem(base + "late.mp3").status);
        assertEquals(downloaded.getStringExtra(extra("TO_PATH")), before.getPath(base + "late.mp3"));
    }

    @Test
    public void keepsAnExistingFileUnlessToldToOverwrite() throws IOException {
        // A one-byte file is placed at the target path before any download.
        File file = new File(service.getCacheDirectory(), "kept.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {9});
        Intent request = new Intent(host.app, FileDownloader.class)
            .putExtra(extra("FROM_URI"), base + "kept.mp3").putExtra(extra("TO_PATH"), file.getPath());
        host.start(request);
        host.settle();
        // No request reached the server, yet DOWNLOADED is still broadcast, because the existing
        // file is kept.
        assertEquals(0, requests.get());
        assertEquals(1, host.received("FileDownloader.broadcast.DOWNLOADED").size());

        // putExtra changes and returns the same intent, so this resends the request with
        // OVERWRITE. The file must then hold the served bytes.
        host.start(request.putExtra(extra("OVERWRITE"), true));
        host.settle();
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
    }
}
