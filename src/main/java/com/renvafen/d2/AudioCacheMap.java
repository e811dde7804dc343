/*
 * Maps each audio URL to a CacheItem holding its file path, downloaded flag, status and progress.
 * Lookups answer unknown URLs with a fresh empty item, while the setters create the entry on first
 * use, and a real status change is passed to the item listener. Another map's entries can be
 * merged in, deleting the other map's duplicate file, and the map round-trips through a private
 * file that keeps only each URL, path and downloaded flag.
 */
package com.renvafen.d2;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's map of URL to entry. It is concurrent, because the helper services read and
 * write it off the main thread, and it is saved to and loaded from a private file.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String urlStr, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told of each file that mergeFrom deletes, with whether the delete succeeded.
     */
    MapListener mapListener;
    /**
     * Told of each status change from setStatus, when set.
     */
    StatusListener itemListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(final MapListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem find(final String urlStr) {
        // A null key is answered here because ConcurrentHashMap.get throws on null.
        return (null == urlStr) ? null : items.get(urlStr);
    }

    /**
     * The entry for the URL, made on first use.
     */
    private CacheItem entry(final String urlStr) {
        CacheItem item = items.get(urlStr);
        if (null == item) {
            item = new CacheItem();
            items.put(urlStr, item);
        }
        return item;
    }

    public boolean hasEntry(final String urlStr) {
        return null != find(urlStr);
    }

    public CacheItem getItem(final String urlStr) {
        final CacheItem item = find(urlStr);
        // Unknown URLs get a new empty item on each call, so writing to it does not change the
        // map.
        return (null != item) ? item : CacheItem.empty();
    }

    public boolean isCached(final String urlStr) {
        // False for unknown URLs, from the empty item.
        return getItem(urlStr).downloaded;
    }

    public String getFilePath(final String urlStr) {
        // An empty string for unknown URLs.
        return getItem(urlStr).filePath;
    }

    public void setPath(final String urlStr, final String path) {
        entry(urlStr).filePath = path;
    }

    public void setDownloaded(final String urlStr, final boolean downloaded) {
        entry(urlStr).downloaded = downloaded;
    }

    public void setProgress(final String urlStr, final int progress) {
        entry(urlStr).progress = progress;
    }

    /**
     * Only a real change is told to the item listener.
     */
    public void setStatus(final String urlStr, final CacheItem.Status status) {
        final CacheItem item = entry(urlStr);
        // Setting READY on a new entry is no change, since a new item starts READY, so the
        // listener hears nothing.
        if (item.status != status) {
            item.status = status;
            if (null != itemListener)
                itemListener.onStatusChanged(urlStr, status);
        }
    }

    /**
     * The app's cache folder, which the runtime names in java.io.tmpdir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in the cache folder that no file holds yet.
     */
    public String createFileName(final String urlStr) {
        final String directory = getDirectory();
        // Example: the name is the hex of the URL's hash code, say 1a2b3c; if that file exists,
        // 1a2b3c_1, 1a2b3c_2 and so on are tried until one is free.
        final String name = Integer.toHexString(urlStr.hashCode());
        File file = new File(directory, name);
        for (int i = 1; file.exists(); ++i)
            file = new File(directory, name + "_" + i);
        return file.getPath();
    }

    private static boolean holdsFile(final CacheItem item) {
        // An item counts only if it is marked downloaded and its file is still on disk.
        return (null != item) && item.downloaded && new File(item.filePath).exists();
    }

    /**
     * Takes the other map's entries. Where both hold a file for one URL, this map's file stays and
     * the other one is deleted.
     */
    public void mergeFrom(final AudioCacheMap other) {
        for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String urlStr = entry.getKey();
            final CacheItem theirs = entry.getValue();
            final CacheItem ours = items.get(urlStr);
            // Their entry replaces ours whenever ours holds no file, even if theirs holds none
            // either.
            if (!holdsFile(ours))
                items.put(urlStr, theirs);
            else if (holdsFile(theirs) && !theirs.filePath.equals(ours.filePath)) {
                final boolean deleted = new File(theirs.filePath).delete();
                if (null != mapListener)
                    mapListener.onFileDeleted(urlStr, theirs.filePath, deleted);
            }
        }
    }

    static AudioCacheMap read(final Context context, final String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)))) {
            final AudioCacheMap cacheMap = new AudioCacheMap(null);
            // Format: an int count, then each entry's URL, path and downloaded flag; a count of
            // zero or less gives an empty map.
            for (int count = in.readInt(); 0 < count; --count) {
                final CacheItem item = new CacheItem();
                final String urlStr = in.readUTF();
                item.filePath = in.readUTF();
                item.downloaded = in.readBoolean();
                // Progress is not stored, and the status is derived from the flag alone.
                item.status = item.downloaded ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY;
                cacheMap.items.put(urlStr, item);
            }
            return cacheMap;
        }
    }

    void write(final Context context, final String fileName) throws IOException {
        // Copied first so the count written matches the entries written even if the live map
        // changes meanwhile.
        final Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (final Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().filePath);
                out.writeBoolean(entry.getValue().downloaded);
            }
        }
    }
}
