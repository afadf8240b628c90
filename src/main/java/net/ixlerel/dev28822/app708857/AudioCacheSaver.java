/*
 * Saves the in-memory audio cache named by EXTRA_FILENAME to disk on the IntentService worker
 * thread, then reports the outcome by local broadcast as CANCELLED, SAVED or ERROR, each reply
 * carrying the request's extras. onStartCommand runs on the main thread for every start. On API 26
 * and later it moves the service to the foreground with a quiet notification, and ACTION_CANCEL
 * cancels the token in currentTask and stops the service. Because the two methods run on different
 * threads, currentTask is how a cancel reaches a running save; onDestroy also cancels it and
 * leaves the foreground.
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

import java.io.IOException;

// Service used to save cached data file.
public class AudioCacheSaver extends IntentService {

    // Actions that can be used to interact with running download
    public static final String ACTION_CANCEL = "net.ixlerel.dev28822.app708857.AudioCacheSaver.action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_CANCELLED = "net.ixlerel.dev28822.app708857.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED = "net.ixlerel.dev28822.app708857.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "net.ixlerel.dev28822.app708857.AudioCacheSaver.broadcast.ERROR";
    // Input parameter: the filename of the cache file.
    public static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.extra.FILENAME";

    /**
     * Same channel id and notification id as AudioCacheUpdater, so both services share one channel
     * and one notification slot.
     */
    private static String notificationChannelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Token of the save in progress: set on the worker thread in onHandleIntent, read on the main
     * thread by onStartCommand and onDestroy to cancel it.
     */
    private CancellationToken currentTask;
    /**
     * True only from startForeground until the next stopForeground, so cleanup skips
     * stopForeground below API 26, where startForeground is never called.
     */
    private boolean isForeground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String filename = intent.getStringExtra(EXTRA_FILENAME);


        // A null map or a null or empty filename skips the save and leaves success false, so the
        // ERROR broadcast is sent.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        boolean success = false;
        CancellationToken task = null;

        // Save data cache to disk
        if (map != null && filename != null &&
                filename.length() > 0) {
            task = new BasicCancellationToken();
            // Published before save starts, so a cancel arriving through onStartCommand during the
            // save reaches this token.
            currentTask = task;
            try {
                map.save(this, filename, task);
                // success only means save returned without IOException; a cancelled save that
                // returns normally is told apart by the token check below.
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent reply;
        // Report cancellation, success or failure to local listeners
        if (success) {
            // task is never null here, because success is only set after the token was
            // created.
            if (task.isCancelled()) {
                reply = new Intent();
                reply.setAction(BROADCAST_CANCELLED);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                // The reply copies the request's extras, so listeners get EXTRA_FILENAME back and
                // can tell which cache the result is for.
                if (null != intent) {
                    reply.putExtras(intent);
                }
            } else {
                reply = new Intent();
                reply.setAction(BROADCAST_SAVED);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                if (null != intent) {
                    reply.putExtras(intent);
                }
            }
        } else {
            reply = new Intent();
            reply.setAction(BROADCAST_ERROR);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            if (null != intent) {
                reply.putExtras(intent);
            }
        }
        localBroadcastManager.sendBroadcast(reply);
        // Leave the foreground state if needed
        if (isForeground) {
            // Runs after every intent, so the notification is removed once this save is done.
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Below API 26 the save runs without a notification and isForeground stays false.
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
            // A cancel can arrive while onHandleIntent is saving, since this runs on the main
            // thread; stopForeground and stopSelf run here even when nothing is in progress.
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
        // super queues the intent, cancel intents included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
