/*
 * Keeps an access-ordered LinkedHashMap from key to CacheItem, capped at size. Every put may evict
 * the least recently used entry and hand its downloaded file to a FileDeleteTask, whose outcome
 * reaches deleteListener. All changes go through change, which edits the entry under the map's
 * lock and then tells statusListener outside it. write and read give the index a binary file form,
 * and merge copies entries across maps without holding both locks.
 */
package com.cytavel.lagumandarin.offline;

import android.os.Environment;

import com.cytavel.lagumandarin.offline.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's index: cache entries by key (the track's uri), at most size of them, the least
 * recently used going first, its downloaded file deleted. Every change is told to statusListener.
 * Thread-safe: screens, the service and its workers use one map from several threads.
 */
public class AudioCacheMap {

    /**
     * Told after an evicted entry's file deletion ends: the key, the path tried, and whether the
     * file was deleted.
     */
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    /** A map that is never filled, for before a service has its own. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where the downloaded files are kept: the app's folder on external storage. */
    private static final String DIRECTORY = "Android/data/com.cytavel.lagumandarin.offline/files/audio_cache";

    /**
     * Both listeners are read once into a local before use, so a concurrent change to null between
     * the check and the call cannot throw.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * Maximum number of entries kept; a put that exceeds it evicts one.
     */
    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // The third argument true selects access order: get and put move an entry to the end, so
        // the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // At most one entry goes per put. With size 3, putting a fourth new key makes the
                // count 4, and the eldest is removed.
                if (size() <= AudioCacheMap.this.size) {
                    return false;
                }
                // The entry is removed whether or not it was downloaded, but only a downloaded
                // entry's file is deleted.
                if (eldest.getValue().downloaded) {
                    deleteFile(eldest.getKey(), getFilePath(eldest.getKey()));
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onDeleted(boolean deleted) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(key, path, deleted);
                }
            }
        }).execute(path);
    }

    /** The entry for the key, made when absent. */
    private CacheItem entry(String key) {
        // Callers hold the lock; this get also counts as an access and moves the entry to the end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = AudioCacheService.getFileNameFromPath(key);
            // Creating an entry can evict the least recently used one.
            items.put(key, item);
        }
        return item;
    }

    private interface Change {
        void apply(CacheItem item);
    }

    /** Changes the key's entry, made when absent, while the map is locked; then tells the status listener. */
    private void change(String key, Change change) {
        // The state is captured inside the lock, so the listener gets the value this change left
        // even if another thread changes it afterwards; the listener itself runs without the lock
        // held.
        CacheState state;
        synchronized (this) {
            CacheItem item = entry(key);
            change.apply(item);
            state = item.state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * true only for an entry whose downloaded flag is set. The get moves the entry to the end,
     * whereas isAvailable's containsKey leaves the order unchanged.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized boolean isAvailable(String key) {
        return items.containsKey(key);
    }

    public String getDirectory() {
        // Only builds the path; nothing here creates the directory.
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /** The same path for a track's uri and for its file name: the cache directory and the uri's last segment. */
    public String getFilePath(String key) {
        return getDirectory() + "/" + getFileName(key);
    }

    public String getFileName(String key) {
        return AudioCacheService.getFileNameFromPath(key);
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        // Falls back to getFilePath(key) plus ".part" when the key has no entry or no temp path of
        // its own; the fallback is not stored.
        return item != null && item.tempPath != null ? item.tempPath : getFilePath(key) + ".part";
    }

    /**
     * Creates the entry when absent and notifies the status listener with the unchanged state.
     */
    public void setTempPath(String key, final String path) {
        change(key, new Change() {
            @Override
            public void apply(CacheItem item) {
                item.tempPath = path;
            }
        });
    }

    /** The entry, or an empty one when the key has none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key does not create an entry. A found entry is the live object, so changes
        // made to it bypass the lock and the listener.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, final CacheState state) {
        change(key, new Change() {
            @Override
            public void apply(CacheItem item) {
                item.state = state;
            }
        });
    }

    /** Sets whether the key's file is downloaded. */
    public void setDownloaded(String key, final boolean value) {
        change(key, new Change() {
            @Override
            public void apply(CacheItem item) {
                item.downloaded = value;
            }
        });
    }

    public void setSavedPosition(String key, final int value) {
        change(key, new Change() {
            @Override
            public void apply(CacheItem item) {
                item.savedPosition = value;
            }
        });
    }

    /**
     * Both fields change in one locked step, so no reader and no listener sees one without the
     * other.
     */
    public void setSavedPositionAndState(String key, final int value, final CacheState state) {
        change(key, new Change() {
            @Override
            public void apply(CacheItem item) {
                item.savedPosition = value;
                item.state = state;
            }
        });
    }

    /** Copies the other map's entries into this one; on the same key, the other's entry wins. */
    public void merge(AudioCacheMap other) {
        // A snapshot is taken under the other map's lock and applied under this one, so the two
        // locks are never held together and two maps merging into each other cannot deadlock.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // The CacheItem objects are shared, not copied. Entries arrive in the other map's
                // order at the end of this one, may evict here, and notify no status listener.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the entries, least recently used first, in the form read reads. */
    synchronized void write(DataOutputStream out) throws IOException {
        // Layout: an int count, then for each entry the key, the state name, the downloaded flag,
        // the file name, the saved position and the temp path; null strings are written as "".
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws when a string encodes to more than 65535 bytes, and the write then
            // fails with an IOException.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeInt(item.savedPosition);
            out.writeUTF(item.tempPath != null ? item.tempPath : "");
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        // A count of zero or less reads nothing.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            try {
                // An unknown state name becomes an IOException, so AudioCacheLoader answers ERROR
                // instead of crashing.
                item.state = CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.downloaded = in.readBoolean();
            // An empty file name stays empty; only the temp path is turned back to null.
            item.fileName = in.readUTF();
            item.savedPosition = in.readInt();
            item.tempPath = in.readUTF();
            if (item.tempPath.isEmpty()) {
                item.tempPath = null;
            }
            // Puts go into the existing entries, so reading into a filled map adds to it and can
            // evict.
            items.put(key, item);
        }
    }
}
