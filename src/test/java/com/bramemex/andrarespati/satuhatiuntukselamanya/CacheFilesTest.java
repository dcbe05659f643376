/*
 * Tests AudioCacheService's cache files under ServiceHost: switching to a named cache, loading it,
 * saving it, and merging another cache file into it. Each test drives the service through direct
 * calls and started intents, then checks the in-memory items, the files in app storage and the
 * local broadcasts the host records. Every test gets a fresh host and a started service, and ends
 * with all services destroyed, so broadcast counts come only from that test. The helper save
 * writes a named file, and readFile reads a file into a separate map for inspection.
 */
package com.bramemex.andrarespati.satuhatiuntukselamanya;

import static com.bramemex.andrarespati.satuhatiuntukselamanya.ServiceHost.extra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Switching and loading a cache, saving it, and merging another cache file into it. */
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    /**
     * These loopback URLs serve only as cache keys here; no test in this file starts a download
     * for them.
     */
    private static final String ONE = "http://127.0.0.1/one.mp3";
    private static final String TWO = "http://127.0.0.1/two.mp3";

    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void start() {
        // false keeps the host from printing each recorded broadcast.
        host = new ServiceHost(false);
        // startCacheService sends START and settles, so the service's start work has finished
        // before any test body runs.
        service = host.startCacheService();
    }

    @After
    public void stop() {
        host.destroyAll();
    }

    private void save(String fileName) {
        // settle lets the save run to completion, so the file exists when this helper returns.
        host.start(host.action("SAVE_CACHE").putExtra(extra("FILENAME"), fileName));
        host.settle();
    }

    private AudioCacheMap readFile(String fileName) throws IOException {
        // Reading into a separate map, sized like the service's default, lets the file's contents
        // be checked without touching the service's own map.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = host.app.openFileInput(fileName)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void switchingLoadsTheFileAndKeepsWhatWasGatheredMeanwhile() throws IOException {
        service.cacheMap.setFileName(ONE, "one.mp3");
        service.updateItem(ONE, 100, CacheItem.Status.DOWNLOADED);
        service.setFlag(ONE, true);
        service.setStatus(TWO, CacheItem.Status.ERROR);
        save("a");
        // Storing null for "a" leaves the switch below without a map held under that name, so the
        // values asserted after it come from the file saved just above.
        AudioCacheService.putCacheMap("a", null);
        String directory = service.getCacheDirectory();

        // The switch returns before loading ends. ONE is not tracked yet, but THREE, set
        // meanwhile, must survive alongside the loaded entries once settle lets the load finish.
        service.switchCache("a", false);
        service.setStatus("http://127.0.0.1/three.mp3", CacheItem.Status.QUEUED);
        assertFalse(service.isTracked(ONE));
        host.settle();

        CacheItem one = service.getItem(ONE);
        assertEquals("one.mp3", one.fileName);
        assertTrue(one.inCache);
        assertEquals(CacheItem.Status.DOWNLOADED, one.status);
        assertEquals(100, one.progress);
        assertEquals(directory, service.getCacheDirectory());
        assertEquals(CacheItem.Status.ERROR, service.getItem(TWO).status);
        assertTrue(service.isTracked("http://127.0.0.1/three.mp3"));
        assertEquals("a", host.received("AudioCache.broadcast.LOADED").get(0).getStringExtra(extra("FILENAME")));

        // Without FILENAME, LOAD_CACHE reloads the active cache "a", which gives the second LOADED
        // broadcast.
        host.start(host.action("LOAD_CACHE"));
        host.settle();
        assertEquals(2, host.received("AudioCache.broadcast.LOADED").size());

        // A missing file, then a three-byte file that is not a valid cache. Each must produce an
        // ERROR and no LOADED, so the counts become 2 errors and still 2 loads.
        host.start(host.action("LOAD_CACHE").putExtra(extra("FILENAME"), "missing"));
        host.settle();
        try (OutputStream out = host.app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write(new byte[] {0, 1, 'x'});
        }
        host.start(host.action("LOAD_CACHE").putExtra(extra("FILENAME"), "broken"));
        host.settle();
        assertEquals(2, host.received("AudioCache.broadcast.ERROR").size());
        assertEquals(2, host.received("AudioCache.broadcast.LOADED").size());
    }

    @Test
    public void savesTheActiveCacheOnRequestOnlyIfChangedAndOnDestroy() throws IOException {
        // Settling here lets the switch's load finish before any items change.
        service.switchCache("s", false);
        host.settle();
        service.setStatus(ONE, CacheItem.Status.READY);
        // With no FILENAME, the save goes to the active cache, so the file is "s" and SAVED names
        // "s".
        host.start(host.action("SAVE_CACHE"));
        host.settle();
        assertTrue(readFile("s").isTracked(ONE));
        Intent saved = host.received("AudioCache.broadcast.SAVED").get(0);
        assertEquals("s", saved.getStringExtra(extra("FILENAME")));

        assertTrue(host.app.deleteFile("s"));
        // Nothing changed since the last save, so ONLY_IF_CHANGED writes nothing and the deleted
        // file stays missing.
        host.start(host.action("SAVE_CACHE").putExtra(extra("ONLY_IF_CHANGED"), true));
        host.settle();
        assertFalse(host.app.getFileStreamPath("s").exists());

        service.setStatus(TWO, CacheItem.Status.READY);
        // After a change, the save starts AudioCacheSaver. The load sent right behind it must not
        // start anything yet, so exactly one pending start, the saver, is expected.
        host.start(host.action("SAVE_CACHE"));
        host.start(host.action("LOAD_CACHE"));
        // the load asked for during the save waits for it, then runs
        assertEquals(AudioCacheSaver.class.getName(),
            shadowOf(host.app).getAllStartedServices().get(0).getComponent().getClassName());
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.settle();
        assertEquals(1, host.received("AudioCache.broadcast.LOADED").size());

        service.setStatus("http://127.0.0.1/three.mp3", CacheItem.Status.READY);
        // Destroying the service must save the active cache, which puts THREE into "s".
        host.destroyAll();
        assertTrue(readFile("s").isTracked("http://127.0.0.1/three.mp3"));
    }

    @Test
    public void mergesAnotherCacheFileIntoTheActiveOneAndDeletesIt() throws IOException {
        service.switchCache("m", false);
        host.settle();
        service.setStatus(ONE, CacheItem.Status.READY);
        // A separate map of size 4, with only TWO marked DOWNLOADED, is written as a second cache
        // file to merge.
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setStatus(TWO, CacheItem.Status.DOWNLOADED);
        try (OutputStream out = host.app.openFileOutput("other", Context.MODE_PRIVATE)) {
            other.write(out);
        }

        // The loader is started directly; MERGE_AND_DELETE asks it to fold "other" into the active
        // cache "m" and then remove the file.
        host.start(new Intent(host.app, AudioCacheLoader.class)
            .putExtra(extra("FILENAME"), "other").putExtra(extra("MERGE_AND_DELETE"), true));
        host.settle();

        assertTrue(service.isTracked(ONE));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(TWO).status);
        // After the merge, "m" still maps to the service's own map, and no map is registered under
        // "other".
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("m"));
        assertNull(AudioCacheService.getCacheMap("other"));
        assertFalse(host.app.getFileStreamPath("other").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
            .getBoolean("notfound_other", false));
        assertEquals("other", host.received("AudioCache.broadcast.LOADED").get(0).getStringExtra(extra("FILENAME")));
    }
}
