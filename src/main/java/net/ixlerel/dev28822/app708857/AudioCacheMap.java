/*
 * Keeps a record for each URI (state, path, file name, size and downloaded flag) in an
 * access-ordered LinkedHashMap bounded by capacity. Every get or put marks an entry as recently
 * used, and an overflow evicts the least recently used entry and deletes its file in a background
 * task. Most accessors synchronize on the map itself; merge and save copy the entries under the
 * lock and do the slow work outside it. State changes go to statusListener. save and load share
 * one binary layout whose field order must match on both sides.
 */
package net.ixlerel.dev28822.app708857;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import net.ixlerel.dev28822.app708857.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map of URI to CacheItem, holding at most capacity items: the least recently used item is dropped
 * first and its downloaded file deleted. It is saved to and loaded from a private file.
 */
public class AudioCacheMap {

    /**
     * Told the result of deleting the file of a dropped item.
     */
    public interface DeleteCallback {
        void onDeleted(String id, String filePath, boolean result);
    }

    /**
     * With capacity 0, each put is evicted at once, so this map stays empty; an evicted item still
     * has its downloaded file deleted.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from within the synchronized setters, so the listener runs while the map's lock is
     * held.
     */
    CacheSession.StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        // The third argument, true, makes the map access-ordered: a get moves its entry to the
        // end, so reads count as use for eviction.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This check runs after each put. Example with capacity 2: put a, put b, get a,
                // put c gives size 3 and evicts b, because the get made a more recent than b.
                if (size() > AudioCacheMap.this.capacity) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(final String id, CacheItem item) {
        final String path = item.path;
        // A file is deleted only when the record says it was downloaded, has a non-empty path and
        // the file exists; other evicted records simply vanish.
        if (item.cached && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onComplete(boolean result) {
                    // deleteCallback is read when the delete finishes, not when the eviction
                    // happened.
                    if (deleteCallback != null) {
                        deleteCallback.onDeleted(id, path, result);
                    }
                }
            }).execute(path);
        }
    }

    private CacheItem obtain(String id) {
        // items.get also marks the entry as recently used.
        CacheItem item = items.get(id);
        if (item == null) {
            item = new CacheItem();
            // Creating an entry is a put, which can evict another entry when the map is full.
            items.put(id, item);
        }
        return item;
    }

    private void changeState(String id, CacheItem item, CacheState state) {
        // The listener hears only real changes, so setting the same state twice gives one
        // notification.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(id, state);
            }
        }
    }

    /**
     * Takes in every item of other; an item both maps hold is replaced by other's.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's lock is released before this one is taken, so merge never holds both
        // locks at once.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // The entries arrive least recently used first, so when other holds more items
                // than this capacity, the most recently used of other's items are the ones that
                // stay.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void setSize(String id, int size) {
        obtain(id).size = size;
    }

    public synchronized void setSizeAndState(String id, int size, CacheState state) {
        CacheItem item = obtain(id);
        item.size = size;
        changeState(id, item, state);
    }

    public synchronized void setState(String id, CacheState state) {
        changeState(id, obtain(id), state);
    }

    public synchronized CacheState getState(String id) {
        CacheItem item = items.get(id);
        // An unknown URI reads as NONE without creating an entry; the setters, by contrast, create
        // one through obtain.
        return item != null ? item.state : CacheState.NONE;
    }

    public synchronized void setDownloaded(String id, boolean downloaded) {
        obtain(id).cached = downloaded;
    }

    public synchronized boolean isDownloaded(String id) {
        CacheItem item = items.get(id);
        return item != null && item.cached;
    }

    public synchronized String getPath(String id) {
        CacheItem item = items.get(id);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String id, String path) {
        CacheItem item = obtain(id);
        item.path = path;
        item.fileName = AudioCacheService.getFileName(path);
    }

    /**
     * A path in the cache directory named after the URI's last segment, prefixed with the URI's
     * hash so that equal names from different URIs do not clash.
     */
    public String makePath(String id) {
        // The hash gives eight zero-padded hex digits; for example, a hash of 0x1f gives
        // "0000001f", and a last segment "song.mp3" makes it "0000001f_" plus AudioCacheService's
        // file name for that segment. A URI without a path gets the hash alone.
        String name = String.format("%08x", id.hashCode());
        String segment = Uri.parse(id).getLastPathSegment();
        if (segment != null && segment.length() > 0) {
            name += "_" + AudioCacheService.getFileName(segment);
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The app's own folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.ixlerel.dev28822.app708857/files/audio_cache").getAbsolutePath();
    }

    public synchronized boolean contains(String id) {
        return items.containsKey(id);
    }

    public synchronized CacheItem getItem(String id) {
        CacheItem item = items.get(id);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String id) {
        CacheItem item = items.get(id);
        return item != null ? item.fileName : "";
    }

    /**
     * Writes every item to the private file. A cancelled save leaves the file as it was.
     */
    public void save(Context context, String file, CancellationToken token) throws IOException {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            // The entries are copied under the lock so that serializing and file I/O run without
            // it.
            entries = new ArrayList<>(items.entrySet());
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is a count, then for each item its key, state name, path, downloaded flag and
        // size; load reads them back in this exact order.
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            if (token.isCancelled()) {
                // Returning here, before the file is opened, leaves any earlier file untouched and
                // throws away the bytes built so far.
                return;
            }
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeInt(item.size);
        }
        out.flush();

        // MODE_PRIVATE replaces the file's old content with the new bytes.
        OutputStream fileOut = new BufferedOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE));
        try {
            bytes.writeTo(fileOut);
        } finally {
            fileOut.close();
        }
    }

    /**
     * Adds the items of the private file; throws FileNotFoundException when there is no such file.
     * A cancelled load stops part way.
     */
    public void load(Context context, String file, CancellationToken token) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)));
        try {
            int count = in.readInt();
            // A cancelled load stops between items, and the items read so far stay in the map.
            for (int i = 0; i < count && !token.isCancelled(); i++) {
                String id = in.readUTF();
                CacheItem item = new CacheItem();
                // A state name that is not a CacheState constant makes valueOf throw
                // IllegalArgumentException, and a truncated file fails with an EOFException.
                item.state = CacheState.valueOf(in.readUTF());
                item.path = in.readUTF();
                // The file name is not stored in the file; it is derived again from the path.
                item.fileName = AudioCacheService.getFileName(item.path);
                item.cached = in.readBoolean();
                item.size = in.readInt();
                synchronized (this) {
                    // Each item is put on its own, so a file with more items than the capacity
                    // evicts the earliest loaded ones as it goes.
                    items.put(id, item);
                }
            }
        } finally {
            in.close();
        }
    }
}
