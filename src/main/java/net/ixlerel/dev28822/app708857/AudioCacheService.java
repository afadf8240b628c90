/*
 * Keeps an in-memory AudioCacheMap for the audio cache file named by currentFilename, starts
 * downloads of its items through FileDownloader, and loads and saves the map through the
 * AudioCacheLoader and AudioCacheSaver services. The service talks to those workers only by
 * intents out and in-process broadcasts back: four inner receivers, registered in onCreate and
 * unregistered in onDestroy, turn worker results into cache updates and into this service's own
 * AudioCache broadcasts. A static filename-keyed map holds cache objects, and an object is
 * registered there before a worker is started with only its filename. Saving is driven by two
 * timestamps: every item status change stamps lastUpdateTime, a finished save sets lastSaveTime,
 * and a save is due while the first is newer. Each started download adds one to a foreground
 * counter and each finished, cancelled or failed one takes one off; at zero the cache is saved if
 * changed and the foreground notification is removed.
 */
package net.ixlerel.dev28822.app708857;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import net.ixlerel.dev28822.app708857.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a fresh ServiceBinder wrapping this instance, and started clients send the
 * actions handled in onStartCommand; both paths share the same fields.
 */
public class AudioCacheService extends Service implements CacheSession {

    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of startForegroundNotification calls not yet matched by a finish, cancel or error;
     * every decrement clamps it at zero, and reaching zero is what saves and leaves the
     * foreground.
     */
    private int foregroundCount;

    /**
     * Name of the cache file the in-memory cache belongs to; stays empty until switchCache names
     * one, and download tags each request with it.
     */
    private String currentFilename = "";
    /**
     * A file queued to load once the running save ends; the saver receiver loads it on any save
     * outcome, and loadFile clears it when it starts that same name.
     */
    private String pendingFilename = "";
    /**
     * Name of the save in flight: startSaving refuses a second save of this name, and saver
     * broadcasts for any other name are ignored; onCreate and onDestroy reset it to empty.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, used the same way by loadFile and by the loader receiver to drop
     * duplicate requests and stale results.
     */
    private String loadingFilename;

    /**
     * Both stamps are wall-clock millis and are compared only by isSaveNeeded.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    /**
     * Wall-clock millis when the current save started; becomes lastSaveTime once it is saved.
     */
    private long savingStartTime;

    /**
     * Ids of downloads started here or reported as downloading; the set is dropped back to null
     * whenever it empties, so membership is always read through isPending.
     */
    private Set<String> pendingDownloads;

    /**
     * Extra listener told of each status change after the broadcast, only when it is non-null.
     */
    private StatusListener listener;

    /**
     * Passed to every cache this service owns; a successful item deletion becomes a DELETED
     * broadcast, a failed one an ERROR broadcast whose message names the file path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String id, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(id, filePath);
            } else {
                broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Starts with the same capacity getCapacity reports; onCreate attaches the status listener, so
     * changes before that are not stamped or broadcast.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, deleteCallback);

    /**
     * Each status change first stamps lastUpdateTime, which keeps isSaveNeeded true until a save
     * that started at or after this moment completes; then it broadcasts the status name and the
     * item id.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String id, CacheState status) {
            lastUpdateTime = System.currentTimeMillis();

            localBroadcastManager.sendBroadcast(
                    new Intent()
                            .setAction("net.ixlerel.dev28822.app708857.AudioCache.broadcast.STATUS_CHANGE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("net.ixlerel.dev28822.app708857.extra.STATUS", status.name())
                            .putExtra("net.ixlerel.dev28822.app708857.extra.FILE", id)
            );

            if (listener != null) {
                listener.onStatusChanged(id, status);
            }
        }
    };

    /**
     * Static, so entries outlive a single service instance and stay reachable by filename for the
     * whole process; created lazily on the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    static int getCapacity() {
        return 1024;
    }

    /**
     * Null or empty names are ignored; a null cache removes the entry instead of storing it, since
     * ConcurrentHashMap does not accept null values.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been put, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Records the flag "notfound_" plus the filename in the service's private preferences;
     * mergeAndDelete reads it to avoid asking the loader for that file again, and apply writes it
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences shPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (shPrefs != null) {
                SharedPreferences.Editor spe = shPrefs.edit();
                if (spe != null) {
                    spe.putBoolean("notfound_" + filename, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * Skips null or empty names, a null cache, and a name whose save is already in flight; the
     * cache is registered under the name first because the saver intent carries only the filename.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            saverIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FILENAME", filename);
            savingFilename = filename;
            // Taken before the saver starts so that any status change during the write stays newer
            // than lastSaveTime once the save ends.
            savingStartTime = System.currentTimeMillis();
            // startForegroundService lets the saver start while the app is in the background; on
            // API 26 and later the started service must then call startForeground promptly.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * With no map registered for the name, a fresh empty cache replaces the current one and a load
     * is requested; when the loader reports LOADED, this runs again and takes the registered map,
     * optionally merging the current cache into it.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        boolean isNew = (newCache == null);

        // On this branch the previous cache is dropped without merging, even when merge is true;
        // merging only happens once a registered map exists.
        if (isNew) {
            cache = new AudioCacheMap(1024, deleteCallback);
            cache.statusListener = statusListener;
            putCache(filename, cache);

            loadFile(filename);
        } else {
            // A map registered by another instance or worker may carry no callbacks, so both are
            // rewired to this service before it becomes current.
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;

            if (merge) {
                if (cache != null) {
                    if (newCache != cache) {
                        // The identity check keeps a map from being merged into itself when the
                        // registered map already is the current cache.
                        newCache.merge(cache);
                    }
                }
            }

            cache = newCache;
        }

        currentFilename = filename;
    }

    /**
     * Completes a merge-and-delete load of another file: returns false for an empty name, the
     * current name, or nothing registered under it; otherwise merges the current cache into the
     * loaded map, makes that map current, deletes the old file and forgets it, and returns true.
     */
    private boolean finishMerge(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap newCache = getCache(filename);
            boolean isNew = (newCache == null);
            if (!isNew) {
                if (newCache != null) {
                    newCache.deleteCallback = deleteCallback;
                    newCache.statusListener = statusListener;

                    if (newCache != cache) {
                        if (cache != null) {
                            newCache.merge(cache);
                        }
                    }

                    cache = newCache;

                    // Registering the merged map under the current name makes it what a later save
                    // of currentFilename writes out.
                    putCache(currentFilename, cache);
                }

                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the old cache file is looked for.
                File cacheFile = getFileStreamPath(filename);
                String filePath = cacheFile.getAbsolutePath();

                if (cacheFile.exists()) {
                    // The deletion runs asynchronously and its result is not acted on; the
                    // not-found flag and unregistering below happen without waiting for it.
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean result) {

                        }
                    }).execute(filePath);
                }

                // Set even if no file existed, so mergeAndDelete will not request this name again.
                markNotFound(this, filename);

                if (filename != null && filename.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Starts a save of the current file only while an update is newer than the last save; with no
     * current file, startSaving ignores the request.
     */
    private void saveCacheIfChanged() {
        if (isSaveNeeded()) {
            long now = System.currentTimeMillis();
            startSaving(currentFilename, cache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("net.ixlerel.dev28822.app708857.AudioCache.broadcast.ALREADY_IN_CACHE")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", fromUri)
                        .putExtra("net.ixlerel.dev28822.app708857.extra.TO_PATH", toPath)
        );
    }

    /**
     * Strictly greater: a status change stamped at 1000 stays unsaved after a save that started at
     * 900 completes, but counts as saved after one that started at 1000.
     */
    private boolean isSaveNeeded() {
        return (lastUpdateTime > lastSaveTime);
    }

    /**
     * Built once and reused, so text and progress set by one caller stay on the builder until
     * another caller changes them; the channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Cuts after the last '/', or after the last backslash only when there is no '/';
     * "C:\\a\\b.mp3" gives "b.mp3", "x/y\\z.ogg" gives "y\\z.ogg", null gives "".
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }

        int index = path.lastIndexOf('/');

        if (index < 0) {
            index = path.lastIndexOf('\\');
        }

        if (index >= 0) {
            path = path.substring(index + 1);
        }

        return path;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up broadcasting, the notification channel on API 26 and later, the status listener on
     * the cache, and the four result receivers; all of this must happen before any worker can
     * report back.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, and without badge, lights or vibration,
            // so progress updates stay quiet.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already set a cache, so this only replaces a null or shared EMPTY
        // instance before the listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(1024, deleteCallback);
        }
        cache.statusListener = statusListener;

        // Each receiver is created and registered only when its field is null, so a repeated
        // onCreate on the same instance does not register twice.
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.ixlerel.dev28822.app708857.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.ixlerel.dev28822.app708857.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting to empty makes the equals checks in startSaving and the saver receiver
                // compare against an empty name rather than null.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.ixlerel.dev28822.app708857.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.ixlerel.dev28822.app708857.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no worker result arrives during teardown; unregistering
     * the saver resets savingFilename, which lets the final save start even if a save of the same
     * name was running.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before the cache is cleared, since startSaving needs it; the saver runs as its
        // own service and can finish after this one is gone.
        saveCacheIfChanged();

        // The cache may stay registered in the static map, so its callbacks are detached to stop
        // it calling back into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action; an action matching none of the branches does nothing, and
     * START_NOT_STICKY tells the system not to recreate the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("net.ixlerel.dev28822.app708857.AudioCache.action.START")) {
            // do nothing; this is the startup of this service
        } else if (action.equals("net.ixlerel.dev28822.app708857.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file; if both are empty,
            // startSaving ignores the empty name.
            String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED false the save always runs, otherwise only while isSaveNeeded
            // holds.
            boolean onlyIfChanged = intent.getBooleanExtra("net.ixlerel.dev28822.app708857.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(filename);
            }
        } else if (action.equals("net.ixlerel.dev28822.app708857.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadFile(filename);
        } else if (action.equals("net.ixlerel.dev28822.app708857.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD")) {
            String id = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI");
            // Only the id, overwrite flag, autoplay flag and optional PendingIntent are passed on;
            // download itself reports whether anything was started.
            boolean overwrite = intent.getBooleanExtra("net.ixlerel.dev28822.app708857.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT");

            download(id, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("net.ixlerel.dev28822.app708857.AudioCache.action.DELETE")) {
            String id = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI");
            deleteCachedFile(id);
        }

        return START_NOT_STICKY;
    }

    /**
     * Unlike saveCacheIfChanged, this does not check isSaveNeeded; only startSaving's own guards
     * apply.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Created lazily; adding an id that is already present changes nothing.
     */
    private void addPendingDownload(String id) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(id);
    }

    /**
     * Skips null or empty names and a name already being loaded; the result comes back through the
     * loader receiver, which clears loadingFilename.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);

            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * These setters delegate to the cache and do nothing when it is null, as after onDestroy.
     */
    public final void setItemSize(String id, int fileSize) {
        if (cache != null) {
            cache.setSize(id, fileSize);
        }
    }

    public final void setItemSizeAndState(String id, int fileSize, CacheState status) {
        if (cache != null) {
            cache.setSizeAndState(id, fileSize, status);
        }
    }

    final void broadcastDownloaded(String id, String filePath) {
        Intent bIntent = new Intent();
        bIntent.setAction("net.ixlerel.dev28822.app708857.AudioCache.broadcast.DOWNLOADED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", id);
        bIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(bIntent);
    }

    public final void setItemState(String id, CacheState status) {
        if (cache != null) {
            cache.setState(id, status);
        }
    }

    public final void setItemFlag(String id, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(id, downloaded);
        }
    }

    /**
     * Returns true when the id is already pending, is already on disk, or a download was started.
     * Returns false for a null map, an empty id, or no storage. The foreground notification is
     * started only when a download is started.
     */
    public final boolean download(String id, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(id)) {
            return true;
        }

        if (cache != null && id != null && id.length() > 0) {
            // With overwrite false and the item flagged as downloaded, an existing file
            // short-circuits to READY and ALREADY_IN_CACHE; if the flag is set but the file is
            // gone, it falls through and downloads again.
            if (!overwrite && cache.isDownloaded(id)) {
                String filePath = cache.getPath(id);
                File outFile = new File(filePath);

                if (outFile.exists()) {
                    cache.setState(id, CacheState.READY);
                    broadcastAlreadyInCache(id, filePath);
                    return true;
                }
            }

            if (CacheSettings.isStorageAvailable()) {
                // Setting QUEUED goes through the status listener, which stamps lastUpdateTime and
                // so makes the cache due for saving.
                cache.setState(id, CacheState.QUEUED);

                File cacheDir = new File(cache.getDirectory());
                // The mkdirs result is not checked; a directory that already exists is fine.
                cacheDir.mkdirs();

                String cacheFilePath = cache.makePath(id);
                cache.setPath(id, cacheFilePath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", id);
                downloaderIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TO_PATH", cache.getPath(id));
                downloaderIntent.putExtra("net.ixlerel.dev28822.app708857.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", autoPlay);
                // Tagging the request with the cache file name lets the receiver tell later
                // results for this cache apart from results for a cache that has since been
                // switched out.
                downloaderIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloaderIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader is always told OVERWRITE false; the overwrite argument only
                // decides whether the already-downloaded shortcut above is taken.
                downloaderIntent.putExtra("net.ixlerel.dev28822.app708857.extra.OVERWRITE", false);

                // Responses of type text/html are listed as unacceptable for an audio download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                downloaderIntent.putStringArrayListExtra("net.ixlerel.dev28822.app708857.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The foreground count goes up before the download starts, so each started
                // download is matched by exactly one increment.
                startForegroundNotification(notification);

                // Example: two downloads started give foregroundCount 2; the first DOWNLOADED
                // leaves 1 and keeps the notification, the second reaches 0, saves if changed and
                // removes it.
                startService(downloaderIntent);
                addPendingDownload(id);

                return true;
            }
        }

        return false;
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    final void broadcastDeleted(String id, String filePath) {
        Intent bIntent = new Intent();
        bIntent.setAction("net.ixlerel.dev28822.app708857.AudioCache.broadcast.DELETED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", id);
        bIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(bIntent);
    }

    /**
     * Sends an ERROR with an empty FILE extra and no message, for failures that carry no item id
     * or text.
     */
    final void broadcastError() {
        Intent bIntent = new Intent();
        bIntent.setAction("net.ixlerel.dev28822.app708857.AudioCache.broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FILE", "");
        localBroadcastManager.sendBroadcast(bIntent);
    }

    /**
     * Expects a non-null filename; asks the loader to load that file in merge-and-delete mode
     * unless it is the current file or was flagged as not found, and LOADED then goes to
     * finishMerge.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences shPrefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (shPrefs != null) {
                    notFound = shPrefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FILENAME", filename);
                loaderIntent.putExtra("net.ixlerel.dev28822.app708857.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    final void broadcastErrorMessage(String id, String message) {
        Intent bIntent = new Intent();
        bIntent.setAction("net.ixlerel.dev28822.app708857.AudioCache.broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE", message);
        bIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FILE", id);
        localBroadcastManager.sendBroadcast(bIntent);
    }

    /**
     * Expects a non-null name; the same name is a no-op; with a current file, that cache is
     * registered and saved before switching without merge; with no current file, the unnamed
     * cache's items are merged into the new one.
     */
    public final void switchCache(String newFilename) {
        if (newFilename.length() > 0) {
            if (cache != null) {
                if (newFilename.equals(currentFilename)) {
                    // no need to switch
                    return;
                }

                if (currentFilename != null && currentFilename.length() > 0) {
                    putCache(currentFilename, cache);
                    saveCache(currentFilename);
                } else {
                    setCurrentFile(newFilename, true);
                    return;
                }
            }

            // Also reached when cache is null, which switches without a merge since there is
            // nothing to merge.
            setCurrentFile(newFilename, false);
        }
    }

    /**
     * Every call uses the same notification id, so concurrent downloads share one notification
     * while the counter tracks how many still need it.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    final boolean isPending(String id) {
        return ((pendingDownloads != null) && (id != null) && pendingDownloads.contains(id));
    }

    public final boolean downloadFile(String id) {
        return download(id, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL sent to the downloader; state and counter
     * changes arrive later through its CANCELLED broadcast.
     */
    public final void cancelDownload(String id) {
        if (cache != null && id != null && id.length() > 0) {
            CacheState status = cache.getState(id);

            if (status == CacheState.QUEUED ||
                    status == CacheState.DOWNLOADING) {

                Intent canceluploadIntent = new Intent("net.ixlerel.dev28822.app708857.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                canceluploadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", id);
                canceluploadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TIMESTAMP", System.currentTimeMillis());
                canceluploadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(canceluploadIntent);
            }
        }
    }

    /**
     * Returns true whenever the item is flagged as downloaded, even when its path is empty or
     * deletion is still running, and false for no cache, an empty id, no storage or an item not
     * flagged.
     */
    public final boolean deleteCachedFile(final String id) {
        if (cache != null && id != null && id.length() > 0) {
            if (CacheSettings.isStorageAvailable()) {
                if (cache.isDownloaded(id)) {
                    final String path = cache.getPath(id);

                    if (path != null && path.length() > 0) {
                        File outFile = new File(path);
                        if (outFile.exists()) {
                            // The result arrives asynchronously: on success the item is reset to
                            // not downloaded and READY and DELETED is broadcast, otherwise an
                            // error message naming the path is sent.
                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onComplete(boolean result) {
                                    if (result) {
                                        cache.setDownloaded(id, false);
                                        cache.setState(id, CacheState.READY);
                                        broadcastDeleted(id, path);
                                    } else {
                                        broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // When the file is already missing, the item is reset directly and no
                            // DELETED broadcast is sent.
                            cache.setDownloaded(id, false);
                            cache.setState(id, CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Handles AudioCacheUpdater results, which follow downloads finished for a cache file other
     * than the current one; SAVED fires autoplay and broadcasts DOWNLOADED, while all three
     * outcomes release a pending id and its foreground slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.ixlerel.dev28822.app708857.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String id = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.KEY");
                if (id != null && id.length() > 0) {
                    final String filePath = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // do nothing
                            }
                        }
                    }

                    // The id is only still pending if the download receiver did not already remove
                    // it, so a download is never counted down twice.
                    if (isPending(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(id, filePath);

                        // Clamped at zero; the last release saves the cache if changed and removes
                        // the notification.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(id, filePath);
                    }
                }
            } else if ("net.ixlerel.dev28822.app708857.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String id = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.KEY");
                if (id != null && id.length() > 0) {
                    if (isPending(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.ixlerel.dev28822.app708857.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String id = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.KEY");
                if (id != null && id.length() > 0) {
                    if (isPending(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles FileDownloader broadcasts; a result counts as current when its AUDIO_CACHE_FILENAME
     * equals currentFilename, and otherwise it is handled only if the current cache already has
     * the item or the id is pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrent = false;

            String audioCacheFilename = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.AUDIO_CACHE_FILENAME");
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename)) {
                isCurrent = true;
            }

            if ("net.ixlerel.dev28822.app708857.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String id = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI");
                if (id != null && id.length() > 0 && (isCurrent || cache.contains(id))) {
                    String filePath = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.TO_PATH");

                    cache.setState(id, CacheState.DOWNLOADING);
                    // Adding the id here makes a download started elsewhere count as pending, so
                    // its finish also releases the foreground slot.
                    addPendingDownload(id);

                    localBroadcastManager.sendBroadcast(
                            new Intent()
                                    .setAction("net.ixlerel.dev28822.app708857.AudioCache.broadcast.DOWNLOADING")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", id)
                                    .putExtra("net.ixlerel.dev28822.app708857.extra.TO_PATH", filePath)
                    );
                }
            }

            if ("net.ixlerel.dev28822.app708857.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String id = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    // A current-file download, or an item the current cache knows, is marked
                    // downloaded here with autoplay, the broadcast and the counter release.
                    if (isCurrent || cache.contains(id)) {
                        String filePath = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.TO_PATH");

                        cache.setDownloaded(id, true);
                        cache.setState(id, CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // do nothing
                                }
                            }
                        }

                        // Read before the id is removed from the set below, because afterwards
                        // isPending would always be false.
                        boolean isPending = (isCurrent || isPending(id));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(id, filePath);

                        if (isPending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For another cache file, the finish is passed to AudioCacheUpdater with all
                    // original extras plus KEY and PATH; since the id was already removed above,
                    // its later SAVED only broadcasts and does not count down again.
                    if (!isCurrent) {
                        String filePath = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                id != null && id.length() > 0 &&
                                filePath != null && filePath.length() > 0) {

                            Intent updaterIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("net.ixlerel.dev28822.app708857.extra.KEY", id);
                            updaterIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PATH", filePath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("net.ixlerel.dev28822.app708857.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String id = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI");
                if (id != null && id.length() > 0 && (isCurrent || cache.contains(id))) {
                    // Progress is shown in place under the foreground notification's id with the
                    // file name, e.g. TO_PATH "/c/abc.mp3" shows "abc.mp3"; missing byte counts
                    // default to 0.
                    long bytesWritten = intent.getLongExtra("net.ixlerel.dev28822.app708857.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("net.ixlerel.dev28822.app708857.extra.TOTAL_BYTES", 0);

                    String destinationPath = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.TO_PATH");
                    String fileName = (destinationPath != null) ? getFileName(destinationPath) : "";

                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) contentLength, (int) bytesWritten, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("net.ixlerel.dev28822.app708857.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String id = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI");
                // The item state is set only when the current cache can hold it, while the pending
                // id and counter are released for current or pending downloads, which may be a
                // different set of ids.
                if (id != null && id.length() > 0 && (isCurrent || cache.contains(id) || isPending(id))) {
                    if (isCurrent || cache.contains(id)) {
                        cache.setState(id, CacheState.CANCELLED);
                    }

                    if (isCurrent || isPending(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.ixlerel.dev28822.app708857.FileDownloader.broadcast.ERROR".equals(action)) {
                final String id = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI");
                // Handled like a cancel, and in addition an ERROR is broadcast, with the
                // downloader's message when one is present.
                if (id != null && id.length() > 0 && (isCurrent || cache.contains(id) || isPending(id))) {
                    if (isCurrent || cache.contains(id)) {
                        cache.setState(id, CacheState.ERROR);
                    }

                    String errorMessage = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(id, errorMessage);
                    } else {
                        broadcastError();
                    }

                    if (isCurrent || isPending(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Only results for the in-flight save name are acted on; every outcome clears savingFilename
     * and then starts any queued pendingFilename load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.ixlerel.dev28822.app708857.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Marks the cache as saved as of the save's start, so changes made while
                    // writing still need a save.
                    lastSaveTime = savingStartTime;

                    localBroadcastManager.sendBroadcast(
                            new Intent()
                                    .setAction("net.ixlerel.dev28822.app708857.AudioCache.broadcast.SAVED")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("net.ixlerel.dev28822.app708857.extra.FILENAME", filename)
                    );

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        // Cleared here as well as in loadFile, so it is also dropped when loadFile
                        // skips a name already loading.
                        pendingFilename = "";
                    }
                }
            } else if ("net.ixlerel.dev28822.app708857.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // On a cancel or error lastSaveTime is left unchanged, so isSaveNeeded still
                    // reports the changes as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("net.ixlerel.dev28822.app708857.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheLoader results; results flagged MERGE_AND_DELETE belong to mergeAndDelete,
     * and other results count only for the current file or the name being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.ixlerel.dev28822.app708857.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("net.ixlerel.dev28822.app708857.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) { // merge then delete cache file
                        if (finishMerge(filename)) {
                            // Stamping the update time marks the merged contents unsaved, so the
                            // next conditional save writes them out.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else { // load cache file if current
                        if (filename.equals(currentFilename)) {
                            // The loaded map is taken from the static registry and the items
                            // gathered while loading are merged into it.
                            setCurrentFile(filename, true);

                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("net.ixlerel.dev28822.app708857.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("net.ixlerel.dev28822.app708857.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.ixlerel.dev28822.app708857.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded, so mergeAndDelete stops
                // requesting it and no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("net.ixlerel.dev28822.app708857.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.ixlerel.dev28822.app708857.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are dropped without a broadcast; only the active
                // normal load reports one.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * With no cache, returns CacheItem.empty() instead of null; the other getters here likewise
     * fall back to false or "".
     */
    public final CacheItem getItem(String id) {
        return (cache != null ? cache.getItem(id) : CacheItem.empty());
    }

    public final boolean isItemLoaded(String id) {
        return (cache != null && cache.contains(id));
    }

    public final boolean isDownloaded(String id) {
        return (cache != null && cache.isDownloaded(id));
    }

    public final String getItemPath(String id) {
        return (cache != null ? cache.getPath(id) : "");
    }

    public final String getItemFileName(String id) {
        return (cache != null ? cache.getFileName(id) : "");
    }

    final void broadcastLoaded(String filename) {
        Intent bIntent = new Intent();
        bIntent.setAction("net.ixlerel.dev28822.app708857.AudioCache.broadcast.LOADED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(bIntent);
    }

    /**
     * Used for both saver and loader cancellations, with the FILENAME extra telling listeners
     * which file it concerns.
     */
    final void broadcastCancelled(String filename) {
        Intent bIntent = new Intent();
        bIntent.setAction("net.ixlerel.dev28822.app708857.AudioCache.broadcast.CANCELLED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(bIntent);
    }
}
