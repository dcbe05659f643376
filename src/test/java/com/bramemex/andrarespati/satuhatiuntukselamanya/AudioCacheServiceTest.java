/*
 * Drives AudioCacheService under Robolectric through ServiceHost, with a fresh host and started
 * service for each test and destroyAll after it. Tests use the bound methods, started actions and
 * hand-made local broadcasts, then mostly call host.settle before reading the broadcasts the
 * service sent back. The cachedFile helper is the shared setup of the deletion and eviction tests:
 * it writes a real file into the active cache directory and marks its uri in cache.
 */
package com.bramemex.andrarespati.satuhatiuntukselamanya;

import static com.bramemex.andrarespati.satuhatiuntukselamanya.ServiceHost.extra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** Starting and binding, the bound item calls, deleting a cached file, and eviction. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Used only as a cache key; no test here fetches it.
     */
    private static final String URI = "http://127.0.0.1/music/song.mp3";

    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void start() {
        host = new ServiceHost(false);
        service = host.startCacheService();
    }

    @After
    public void stop() {
        host.destroyAll();
    }

    /** A file of the cache directory; withChild makes it a directory that cannot be deleted. */
    private File cachedFile(String uri, String name, boolean withChild) throws IOException {
        File file = new File(service.getCacheDirectory(), name);
        // With a child inside, the entry under name is a non-empty directory, so File.delete on it
        // fails, which is how the tests get a failed deletion.
        if (withChild) {
            file = new File(file, "child");
        }
        // Makes the cache directory, and in the withChild case the named directory too, before the
        // write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The file name goes straight into the map because AudioCacheApi has no setter for it;
        // setFlag then marks the uri in cache.
        service.cacheMap.setFileName(uri, name);
        service.setFlag(uri, true);
        // Returns the named entry rather than the child, since the entry is what a deletion or
        // eviction targets.
        return new File(service.getCacheDirectory(), name);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startsWithItsChannelAndReceiversAndBindsToItself() {
        NotificationManager manager =
            (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel exists once the service has started; the foreground workers post their
        // notification on it.
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // Binding hands back the very instance that was started.
        assertSame(service,
            ((ServiceBinder<AudioCacheService>) host.bind(AudioCacheService.class)).getService());

        // Imitates the downloader's DOWNLOADING event, built as AudioCacheWorker.event builds it:
        // worker name prefix, category DEFAULT and the request's extras.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
            new Intent(ServiceHost.PACKAGE + "FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(extra("FROM_URI"), URI).putExtra(extra("AUDIO_CACHE_FILENAME"), ""));
        host.settle();
        // The service's receiver set the item's status and sent it on once under its own
        // AudioCache prefix.
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(URI).status);
        assertEquals(1, host.received("AudioCache.broadcast.DOWNLOADING").size());
    }

    @Test
    public void tracksItemsThroughTheBoundCallsAndBroadcastsEachStatus() {
        // An untracked uri reads as the empty item: not tracked, no file name, and so an empty
        // path.
        assertFalse(service.isTracked(URI));
        assertEquals("", service.getPath(URI));
        assertEquals("", service.getFileName(URI));
        assertEquals("", service.getItem(URI).fileName);

        service.setStatus(URI, CacheItem.Status.QUEUED);
        service.updateItem(URI, 40, CacheItem.Status.DOWNLOADING);
        service.updateProgress(URI, 60);
        service.setFlag(URI, true);
        service.cacheMap.setFileName(URI, "song.mp3");

        CacheItem item = service.getItem(URI);
        assertTrue(service.isTracked(URI));
        assertTrue(service.isInCache(URI));
        // updateProgress replaced the 40 that updateItem set.
        assertEquals(60, item.progress);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals("song.mp3", service.getFileName(URI));
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), service.getPath(URI));
        host.settle();
        List<Intent> changes = host.received("AudioCache.broadcast.STATUS_CHANGE");
        // Two changes, one for each status set (QUEUED, then DOWNLOADING); updateProgress, setFlag
        // and setFileName send none.
        assertEquals(2, changes.size());
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(extra("STATUS")));
        assertEquals(URI, changes.get(1).getStringExtra(extra("FILE")));

        // a status set marks the cache changed, so a save asked only if changed runs once
        for (int i = 0; i < 2; i++) {
            host.start(host.action("SAVE_CACHE").putExtra(extra("FILENAME"), "changed")
                .putExtra(extra("ONLY_IF_CHANGED"), true));
            host.settle();
        }
        assertEquals(1, host.received("AudioCache.broadcast.SAVED").size());
    }

    @Test
    public void deletesACachedFileAndKeepsTheItemTracked() throws IOException {
        File file = cachedFile(URI, "song.mp3", false);
        String other = "http://127.0.0.1/locked.mp3";
        File locked = cachedFile(other, "locked.mp3", true);
        // deleteCached refuses a uri the map does not track.
        assertFalse(service.deleteCached("http://127.0.0.1/untracked.mp3"));

        // The started DELETE removes a plain file, and the bound deleteCached goes at the
        // directory that cannot be deleted.
        host.start(host.action("DELETE").putExtra(extra("FROM_URI"), URI));
        assertTrue(service.deleteCached(other));
        host.settle();

        assertFalse(file.exists());
        // After deletion the entry stays tracked, but not in cache and back to READY.
        assertTrue(service.isTracked(URI));
        assertFalse(service.isInCache(URI));
        assertEquals(CacheItem.Status.READY, service.getItem(URI).status);
        Intent deleted = host.received("AudioCache.broadcast.DELETED").get(0);
        assertEquals(URI, deleted.getStringExtra(extra("FROM_URI")));
        assertEquals(file.getPath(), deleted.getStringExtra(extra("TO_PATH")));

        // The failed deletion leaves both the file and the in-cache flag, and ERROR names the uri
        // as FILE with the unable_to_delete_file message for the path.
        assertTrue(locked.exists());
        assertTrue(service.isInCache(other));
        Intent error = host.received("AudioCache.broadcast.ERROR").get(0);
        assertEquals(other, error.getStringExtra(extra("FILE")));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, locked.getPath()),
            error.getStringExtra(extra("ERROR_MESSAGE")));

        // the service ends before the deletion reports back
        cachedFile(URI, "song.mp3", false);
        assertTrue(service.deleteCached(URI));
        host.destroyAll();
        // The second DELETED still arrives, though the service was destroyed straight after asking
        // and no settle ran.
        assertEquals(2, host.received("AudioCache.broadcast.DELETED").size());
    }

    @Test
    public void evictsTheLeastRecentlyUsedEntryAndReportsItsFile() throws IOException {
        // A size of 2, registered as small and made active, so a third entry evicts one.
        AudioCacheService.putCacheMap("small", new AudioCacheMap(2, null));
        service.switchCache("small", false);
        File first = cachedFile("http://127.0.0.1/1.mp3", "1.mp3", true);
        File second = cachedFile("http://127.0.0.1/2.mp3", "2.mp3", false);
        // The map is in access order, so this get makes 1.mp3 the most recently used and leaves
        // 2.mp3 the eldest.
        service.getItem("http://127.0.0.1/1.mp3");

        // Three entries against a size of 2: 2.mp3 is evicted and its file deleted.
        cachedFile("http://127.0.0.1/3.mp3", "3.mp3", false);
        assertFalse(second.exists());
        assertFalse(service.isTracked("http://127.0.0.1/2.mp3"));
        assertTrue(service.isTracked("http://127.0.0.1/1.mp3"));

        // Now 1.mp3 is the eldest, and evicting it fails on its directory.
        cachedFile("http://127.0.0.1/4.mp3", "4.mp3", false);
        assertFalse(service.isTracked("http://127.0.0.1/1.mp3"));
        host.settle();
        // The eviction that deleted a file is reported as DELETED; the one that failed is reported
        // as ERROR with the path.
        Intent deleted = host.received("AudioCache.broadcast.DELETED").get(0);
        assertEquals("http://127.0.0.1/2.mp3", deleted.getStringExtra(extra("FROM_URI")));
        assertEquals(second.getPath(), deleted.getStringExtra(extra("TO_PATH")));
        Intent error = host.received("AudioCache.broadcast.ERROR").get(0);
        assertEquals("http://127.0.0.1/1.mp3", error.getStringExtra(extra("FILE")));
        assertTrue(error.getStringExtra(extra("ERROR_MESSAGE")).contains(first.getPath()));
    }

    @Test
    public void newFileNamesKeepTheUriNameAndAvoidTakenOnes() throws IOException {
        AudioCacheMap map = service.cacheMap;
        // Uri.getPath leaves out the query, so only the last segment, song.mp3, remains.
        String name = map.newFileName("http://127.0.0.1/a/song.mp3?x=1");
        assertEquals("song.mp3", name);
        map.setFileName("http://127.0.0.1/a/song.mp3?x=1", name);
        // An entry already holds song.mp3, so the next uri with that segment gets a number prefix,
        // as in 1-song.mp3.
        String second = map.newFileName("http://127.0.0.1/b/song.mp3");
        assertNotEquals(name, second);
        assertTrue(second.endsWith("song.mp3"));

        new File(map.getDirectory()).mkdirs();
        // The second name is now taken on disk but held by no entry, so the third name must avoid
        // it as well as the first.
        assertTrue(new File(map.getDirectory(), second).createNewFile());
        String third = map.newFileName("http://127.0.0.1/c/song.mp3");
        assertNotEquals(second, third);
        assertNotEquals(name, third);
    }
}
