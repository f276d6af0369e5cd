/*
 * Keeps per-URI download records in access order behind the object's lock. Every setter goes
 * through entry(), which creates a missing record and evicts the least recently used ones beyond
 * capacity, deleting their files and telling removeListener. Only status changes reach
 * changeListener, and it runs on the caller's thread while the lock is held. The map is stored as
 * a JSON array in iteration order, so reading a file back restores the same recency order.
 */
package com.sellevel.haruskahakumatimp3;

import android.content.Context;
import android.net.Uri;

import com.sellevel.haruskahakumatimp3.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps each URI to its CacheItem, least recently used first. Past capacity the least recently used
 * entry is dropped and its file deleted. The loader, saver and updater read and write it as JSON.
 */
public class AudioCacheMap {
    public interface RemoveListener {
        void onRemoved(String item, String filePath, boolean success);
    }

    /**
     * With capacity 0, entry() creates a record and then evicts that same record at once, so EMPTY
     * always stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * The true argument selects access order: get and put move a key to the end, so iteration runs
     * from least to most recently used and the first entry is the one to evict. containsKey does
     * not count as an access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Volatile, so a listener set on one thread is seen by the next eviction or status change on
     * another thread.
     */
    volatile RemoveListener removeListener;
    volatile CacheStatusListener.CacheStatusCallback changeListener;

    public AudioCacheMap(int capacity, RemoveListener removeListener) {
        this.capacity = capacity;
        this.removeListener = removeListener;
    }

    /**
     * The entry for the URI, created (and the least recently used one dropped past capacity) when
     * there is none.
     */
    private synchronized CacheItem entry(String uri) {
        // Example with capacity 2 holding A then B: entry(C) puts C, the size 3 exceeds 2, and A
        // is removed as the first in access order, with its file deleted. Had getItem(A) run just
        // before, B would be dropped instead.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.name = nameOf(uri);
            items.put(uri, item);
            while (items.size() > capacity) {
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> dropped = eldest.next();
                eldest.remove();
                String path = dropped.getValue().filePath;
                File file = new File(path);
                // An empty path or a file that is already missing counts as removed, so only the
                // result of deleting an existing file can report failure.
                boolean deleted = path.isEmpty() || !file.exists() || file.delete();
                if (removeListener != null) {
                    removeListener.onRemoved(dropped.getKey(), path, deleted);
                }
            }
        }
        return item;
    }

    /**
     * Callers already hold the lock. The listener fires only when the status really differs, so
     * setting the same status again is silent.
     */
    private void changeStatus(String uri, Status status) {
        CacheItem item = entry(uri);
        if (item.status != status) {
            item.status = status;
            if (changeListener != null) {
                changeListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /**
     * Progress is stored before the status change, so a status listener that reads the item sees
     * the new progress.
     */
    public synchronized void setProgress(String uri, int progress, Status status) {
        entry(uri).progress = progress;
        changeStatus(uri, status);
    }

    public synchronized void setStatus(String uri, Status status) {
        changeStatus(uri, status);
    }

    public synchronized void setCompleted(String uri, boolean completed) {
        entry(uri).completed = completed;
    }

    public synchronized void setFilePath(String uri, String path) {
        entry(uri).filePath = path;
    }

    /**
     * A missing URI yields a fresh default item that is not added, so lookups never grow the map
     * or evict. A present URI returns the stored object itself and counts as a use for the
     * eviction order.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * These getters lock only through getItem. A missing URI gives false, an empty name or path,
     * or READY.
     */
    public boolean isDownloaded(String uri) {
        return getItem(uri).completed;
    }

    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    public Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public String getItemName(String uri) {
        return getItem(uri).name;
    }

    /**
     * The folder that downloads go to. java.io.tmpdir is the app's cache folder on Android.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in the download folder, named after the URI's last segment, that no file has yet.
     */
    public String getTempPath(String uri) {
        // Example: for a URI ending in song.mp3 this tries song.mp3, then 1_song.mp3, then
        // 2_song.mp3, and so on until a name is free.
        String name = nameOf(uri);
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * getLastPathSegment gives null for a URI without path segments, and that case becomes the
     * empty name.
     */
    private static String nameOf(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return (name != null) ? name : "";
    }

    /**
     * The other map is copied under its own lock and then applied under this map's lock, so the
     * two locks are never held together. Entries are touched in the other map's order, so merged
     * keys become the most recently used here and can evict older local ones. Status goes through
     * changeStatus, so changeListener hears every real change.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                CacheItem item = entry(e.getKey());
                item.name = e.getValue().name;
                item.filePath = e.getValue().filePath;
                item.progress = e.getValue().progress;
                item.completed = e.getValue().completed;
                changeStatus(e.getKey(), e.getValue().status);
            }
        }
    }

    /**
     * Reads the cache file from internal storage. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // The map is built with the default capacity and no removeListener. If the file holds more
        // records than that capacity, the earliest ones are evicted during reading and their files
        // are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Records are created in file order, and write keeps that order least recently
                // used first, so recency survives a write and a later read.
                CacheItem item = map.entry(o.getString("uri"));
                item.name = o.getString("name");
                item.filePath = o.getString("path");
                // Status.valueOf throws IllegalArgumentException for an unknown name, and a
                // missing key throws JSONException. Both are wrapped as IOException, so callers
                // handle a single failure type.
                item.status = Status.valueOf(o.getString("status"));
                item.progress = o.getInt("progress");
                item.completed = o.getBoolean("completed");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Iterating entrySet is not an access, so writing leaves the recency order unchanged.
     * MODE_PRIVATE replaces any earlier file of that name.
     */
    synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                array.put(new JSONObject()
                        .put("uri", e.getKey())
                        .put("name", item.name)
                        .put("path", item.filePath)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("completed", item.completed));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
