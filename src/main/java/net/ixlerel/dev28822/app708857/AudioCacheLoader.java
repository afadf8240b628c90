/*
 * Loads a saved audio cache map from a private file on the IntentService worker thread, one
 * request at a time. Each request gets exactly one local broadcast back: LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR. A loaded map is handed to AudioCacheService before the reply goes out. The
 * reply carries every extra of the request, so the receiver can tell which file it concerns.
 * Destroying the service cancels a load in progress through a shared token.
 */
package net.ixlerel.dev28822.app708857;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service used to load a cache data file.
public class AudioCacheLoader extends IntentService {

    // Broadcast actions
    public static final String BROADCAST_LOADED = "net.ixlerel.dev28822.app708857.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "net.ixlerel.dev28822.app708857.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "net.ixlerel.dev28822.app708857.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "net.ixlerel.dev28822.app708857.AudioCacheLoader.broadcast.ERROR";
    // Input parameter: the filename of the cache file. MERGE_AND_DELETE is only echoed.
    public static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.extra.FILENAME";

    /**
     * Obtained in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Token of the load in progress; onDestroy cancels it.
     */
    private CancellationToken currentTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while a load may still run on the worker. Cancelling
        // lets the load loop stop at its next item, so the handler replies CANCELLED instead of
        // registering a partial map.
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        super.onDestroy();
    }

    /**
     * The loaded map is registered with AudioCacheService under the filename before LOADED is
     * sent, because the service reads it back from there.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default. It is sent for a missing or empty filename and for any IOException
        // other than a missing file.
        String action = BROADCAST_ERROR;

        if (filename != null && filename.length() > 0) {
            // There is no delete callback, so if the file holds more items than the capacity, the
            // files of items evicted during the load are deleted without anyone being told.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
            CancellationToken task = new BasicCancellationToken();
            currentTask = task;
            try {
                map.load(this, filename, task);
                // A cancelled load is never registered, and its partly filled map is dropped.
                if (task.isCancelled()) {
                    action = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.putCache(filename, map);
                    action = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come
                // before the general one.
                action = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            currentTask = null;
        }

        Intent reply = new Intent();
        reply.setAction(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied as they are, including the filename and an echoed
        // MERGE_AND_DELETE flag.
        reply.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(reply);
    }
}
