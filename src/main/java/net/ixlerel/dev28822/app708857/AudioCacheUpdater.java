/*
 * Marks one cache entry as downloaded and writes the cache file back, on the IntentService worker
 * thread. For ACTION_SET_DOWNLOADED it loads the file named by EXTRA_AUDIO_CACHE_FILENAME into a
 * new AudioCacheMap, sets the path, downloaded flag and DOWNLOADED state for EXTRA_KEY, and saves
 * the map. It then reports CANCELLED, SAVED or ERROR by local broadcast with the request's extras
 * attached. onStartCommand, on the main thread, enters the foreground on API 26 and later. It
 * handles ACTION_CANCEL by cancelling the load or save token kept in currentTask and stopping the
 * service; onDestroy cancels that token too and leaves the foreground.
 */
package net.ixlerel.dev28822.app708857;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service that marks a cache entry as downloaded and saves the cache file.
public class AudioCacheUpdater extends IntentService {
    // Actions that can be used to interact with running download
    public static final String ACTION_CANCEL = "net.ixlerel.dev28822.app708857.AudioCacheUpdater.action.CANCEL";
    /**
     * The only action onHandleIntent works on; any other action gets just the foreground cleanup.
     */
    public static final String ACTION_SET_DOWNLOADED = "net.ixlerel.dev28822.app708857.AudioCacheUpdater.action.SET_DOWNLOADED";

    // Broadcast actions
    public static final String BROADCAST_CANCELLED = "net.ixlerel.dev28822.app708857.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED = "net.ixlerel.dev28822.app708857.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "net.ixlerel.dev28822.app708857.AudioCacheUpdater.broadcast.ERROR";
    // Input parameters: the filename of the cache file, the entry key and its path.
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "net.ixlerel.dev28822.app708857.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "net.ixlerel.dev28822.app708857.extra.KEY";
    public static final String EXTRA_PATH = "net.ixlerel.dev28822.app708857.extra.PATH";
    /**
     * Same channel id and notification id as AudioCacheSaver.
     */
    private static String notificationChannelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the load token, then the save token, so a cancel from onStartCommand on the main
     * thread stops whichever step is running.
     */
    private CancellationToken currentTask;
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        // Leave the foreground state if needed
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Each break handle jumps past the final broadcastError to the foreground cleanup, so each
        // SET_DOWNLOADED request sends exactly one broadcast; for example, a cancelled load sends
        // only CANCELLED.
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

                // A null or empty filename, key or path skips loading and saving and falls through
                // to broadcastError below.
                if (filename != null && filename.length() > 0) {
                    String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra(EXTRA_PATH);

                        if (path != null && path.length() > 0) {
                            // A fresh map each time, so its entries come only from the file on
                            // disk plus this one change.
                            AudioCacheMap map = new AudioCacheMap();
                            // Load the existing cache from disk.
                            final CancellationToken loadTask = new BasicCancellationToken();
                            currentTask = loadTask;
                            try {
                                map.load(this, filename, loadTask);
                                // A cancelled load sends CANCELLED and leaves before the map is
                                // changed, so the file is not rewritten.
                                if (loadTask.isCancelled()) {
                                    broadcastCancelled(intent);
                                    currentTask = null;
                                    break handle;
                                }
                                currentTask = null;
                            } catch (FileNotFoundException e) {
                                // A missing cache file is not an error
                            } catch (IOException e) {
                                // Any other read error sends ERROR and stops.
                                // FileNotFoundException, a subclass of IOException, is caught
                                // first, so a missing file starts from the empty map and a new
                                // file is written.
                                e.printStackTrace();
                                broadcastError(intent);
                                currentTask = null;
                                break handle;
                            }
                            // Add or modify cache entry
                            map.setPath(key, path);
                            map.setDownloaded(key, true);
                            map.setState(key, CacheItem.CacheState.DOWNLOADED);

                            // Save data cache to disk
                            if (filename != null &&
                                    filename.length() > 0) {
                                final CancellationToken saveTask = new BasicCancellationToken();
                                currentTask = saveTask;
                                try {
                                    map.save(this, filename, saveTask);
                                    // A cancelled save sends CANCELLED instead of SAVED.
                                    if (saveTask.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handle;
                                    }
                                    currentTask = null;
                                    Intent reply;
                                    // Report success to local listeners
                                    reply = new Intent();
                                    reply.setAction(BROADCAST_SAVED);
                                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (null != intent) {
                                        // getExtras copies the request's filename, key and path
                                        // into the reply so listeners can match it to their
                                        // request.
                                        reply.putExtras(intent.getExtras());
                                    }
                                    localBroadcastManager.sendBroadcast(reply);
                                    break handle;
                                } catch (IOException e) {
                                    // A save error leaves the if and reaches broadcastError below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached for missing input or a save IOException; load errors, cancels and
                // success all leave earlier through break handle.
                broadcastError(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
        // Leave the foreground state if needed
        if (isForeground) {
            // Runs after every intent, whatever its outcome, so the notification goes away once
            // this request ends.
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Called only inside the intent != null branch, so the reply always carries the request's
     * extras.
     */
    private void broadcastError(Intent intent) {
        Intent reply = new Intent();
        reply.setAction(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != intent) {
            reply.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(reply);
    }

    /**
     * Same shape as broadcastError but with BROADCAST_CANCELLED, used when either the load token
     * or the save token was cancelled.
     */
    private void broadcastCancelled(Intent intent) {
        Intent reply;
        reply = new Intent();
        reply.setAction(BROADCAST_CANCELLED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != intent) {
            reply.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(reply);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Below API 26 the work runs without a notification and isForeground stays false.
            if (Build.VERSION.SDK_INT >= 26) {
                Notification notification =
                        new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                                .setContentTitle(getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();
                isForeground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            // Runs on the main thread while onHandleIntent may be loading or saving. Cancelling
            // currentTask stops that step, and stopForeground and stopSelf run even when nothing
            // is in progress.
            if (action != null && action.equals(ACTION_CANCEL)) {
                // Cancel
                if (currentTask != null) {
                    currentTask.cancel();
                }
                // Leave the foreground state and stop the service
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        // super queues the intent, cancel intents included, for onHandleIntent, which does nothing
        // for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
