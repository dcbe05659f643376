package com.bramemex.andrarespati.satuhatiuntukselamanya;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache of one cache file: uri -> CacheItem, in least recently used order, holding at most
 * size entries. Past that the least recently used entry is dropped, its cached file deleted and
 * the outcome told to mapListener. Setting anything on an untracked uri starts tracking it.
 * Thread-safe: the service and the worker services share maps through AudioCacheService's
 * registry.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onDeleted(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheApi.StatusListener statusListener;
    volatile MapListener mapListener;

    private final int size;
    private String directory =
        new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    private final LinkedHashMap<String, CacheItem> items =
        new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };

    public AudioCacheMap(int size, MapListener mapListener) {
        this.size = size;
        this.mapListener = mapListener;
    }

    private void evict(String uri, CacheItem item) {
        if (!item.inCache || item.fileName.length() == 0) return;
        String path = new File(directory, item.fileName).getPath();
        boolean success = new File(path).delete();
        MapListener listener = mapListener;
        if (listener != null) listener.onDeleted(uri, path, success);
    }

    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            track(uri).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        track(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized void setInCache(String uri, boolean inCache) {
        track(uri).inCache = inCache;
    }

    public synchronized void setFileName(String uri, String fileName) {
        track(uri).fileName = fileName;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isInCache(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.inCache;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * The directory plus the item's file name, or "" while the uri has no file name.
     */
    public synchronized String getPath(String uri) {
        String fileName = getFileName(uri);
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    public synchronized String getDirectory() {
        return directory;
    }

    /**
     * The last segment of the uri's path, prefixed with a number where a file or another entry
     * in the directory has that name already.
     */
    public synchronized String newFileName(String uri) {
        String name = AudioCacheService.fileNameFromPath(Uri.parse(uri).getPath());
        if (name.length() == 0) name = "audio";
        String fileName = name;
        for (int i = 1; new File(directory, fileName).exists() || hasFileName(fileName); i++)
            fileName = i + "-" + name;
        return fileName;
    }

    private boolean hasFileName(String fileName) {
        for (CacheItem item : items.values())
            if (item.fileName.equals(fileName)) return true;
        return false;
    }

    /**
     * Copies the other map's entries in, replacing those under the same uri.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * The cache file format that AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share:
     * the directory, the count of entries, then each entry's uri, file name, in-cache flag,
     * status and progress, least recently used first.
     */
    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeUTF(directory);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.inCache);
            data.writeUTF(item.status.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Reads what write wrote, taking its directory and adding its entries.
     */
    public synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        directory = data.readUTF();
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String uri = data.readUTF();
            item.fileName = data.readUTF();
            item.inCache = data.readBoolean();
            try {
                item.status = CacheItem.Status.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = data.readInt();
            items.put(uri, item);
        }
    }
}
