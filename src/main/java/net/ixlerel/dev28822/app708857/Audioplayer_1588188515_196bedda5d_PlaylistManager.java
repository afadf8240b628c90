/*
 * Runs playlist load, save and expand jobs one at a time on the IntentService worker thread,
 * picking the job from the intent action. Each phase is stored as a PlaylistStatus both in the
 * volatile field and under the STATUS key of a private SharedPreferences file, so the static
 * readers such as isLoading can query it from any ContextWrapper. A load reads a named file
 * through a PlaylistLoader and checks its age, then publishes the result through sharedPlaylist
 * and a local broadcast. Save and expand work on the static sharedPlaylist, which must already be
 * set by setSharedPlaylist or an earlier load. A cancel is caught in onStartCommand on the main
 * thread and raises flags that the worker checks after each step.
 */
package net.ixlerel.dev28822.app708857;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588188515_196bedda5d_PlaylistManager extends IntentService {
    /**
     * PREFS_NAME is also the base of every action and broadcast name, so it appears in the
     * SharedPreferences file name and in intent actions.
     */
    private static final String PACKAGE_NAME;
    private static final String PREFS_NAME;
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_PREFIX;
    private static final String ACTION_LOAD;
    private static final String ACTION_SAVE;
    private static final String ACTION_EXPAND;
    private static final String ACTION_CANCEL;

    /**
     * Extras use the shorter PACKAGE_NAME + ".PlaylistManager." prefix, not the PREFS_NAME prefix
     * that actions and broadcasts share.
     */
    private static final String EXTRA_PREFIX;
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;

    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_STATUS;
    private static final String EXTRA_PLAYLIST_ID;

    private static final String BROADCAST_PREFIX;
    private static final String BROADCAST_PLAYLIST_LOADED;
    private static final String BROADCAST_PLAYLIST_SAVED;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String BROADCAST_ERROR;
    private static final String BROADCAST_EXPANDED;

    /**
     * Assigned in onCreate, which IntentService runs before any intent reaches onHandleIntent, so
     * every broadcast helper can use it.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcaster;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, and the main thread may set its state to CANCELLED
     * while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent. Shown code never clears it, so later loads and expands handled
     * by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Hands playlists to other components without an intent extra. Both broadcast helpers assign
     * it before sending, so receivers can read it through getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    static {
        // As an example, ACTION_LOAD becomes PACKAGE_NAME +
        // ".Audioplayer_1588188515_196bedda5d.PlaylistManager.action.LOAD".
        PACKAGE_NAME = "net.ixlerel.dev28822.app708857";
        PREFS_NAME = PACKAGE_NAME + ".Audioplayer_1588188515_196bedda5d.PlaylistManager";
        ACTION_PREFIX = PREFS_NAME + '.';
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
        EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
        EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
        EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
        BROADCAST_PREFIX = PREFS_NAME + '.';
        BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
        BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
        BROADCAST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    }

    public Audioplayer_1588188515_196bedda5d_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1588188515_196bedda5d_PlaylistManager.class.getSimpleName());
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * age limit is above zero. Without this extra, onHandleIntent falls back to 86400000 ms.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1588188515_196bedda5d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving-or-expanding in isSavingOrExpanding.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent. Values are written only as enum names by setStatus,
     * so valueOf maps them back, but a string that names no constant would throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy with a save is left alone, so a save already under way is not cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intercept cancel action
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so a cancel reaches the
            // job that is running now instead of waiting behind it.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and it reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // commit() writes synchronously, so readStatus called right after a status change already
        // sees the new value.
        saveStatusToPrefs(PREFS_KEY_STATUS, newStatus);
    }

    private void saveStatusToPrefs(final String name, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 86400000 ms, which is 24 hours.
            final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty name ends the job with ERROR_LOADING. The error broadcast then
            // carries no filename extra when the name was null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
            // Because && binds tighter than ||, each loader or expander check applies only when
            // that object exists.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                // loading has been cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // savePlaylist itself reports ERROR_SAVING when sharedPlaylist is null.
            savePlaylist(sharedPlaylist, filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = sharedPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // A missing id defaults to 0, so getStringArray throws NotFoundException. That is
            // caught below and ends as ERROR_EXPANDING.
            final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving. A null filename passes this test, but
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                // expanding has been cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // A new expander is built for each job and gets the source playlist's metadata
                    // copied in before expand runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        try {
                            String[] expandedFiles = res.getStringArray(resIdFiles);
                            String[] expandedTitles = res.getStringArray(resIdTitles);
                            String[] expandedDescriptions = res.getStringArray(resIdDescriptions);
                            String[] expandedTrackTypes = res.getStringArray(resIdTrackTypes);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.album = playlist.album;
                            expandedPlaylist = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                        } catch (Resources.NotFoundException ex) {
                            expandedPlaylist = null;
                        }
                    }
                }
            }
            // Catches a cancel that arrived from the main thread while expand was running.
            if (expander != null && expander.isCancelled()) {
                // expanding has been cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                // EXPANDED is set before AudioService is notified. If the save below succeeds, the
                // final stored status becomes SAVED.
                setStatus(PlaylistStatus.EXPANDED);
                // The service is told about the expanded playlist, which listeners also receive
                // through sharedPlaylist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastExpanded(expandedPlaylist);
                if (saveAfterExpanding) {
                    // save the expanded playlist
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING, and so
     * does an IOException. Success sets SAVED and broadcasts the filename. The loader field holds
     * the saving loader, which is why onDestroy spares it while the status is SAVING.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        boolean success = p != null && filename != null && !"".equals(filename);
        if (success) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    success = false; e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is captured before the file is read, so the time spent loading does not
                // count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                boolean success = !loader.isCancelled() && !loader.hasFailed();
                if (success) {
                    long age = now - loader.timestamp;
                    // For example, with a limit of 86400000 and a timestamp 90000000 ms in the
                    // past, age exceeds the limit and the status becomes STALE with null returned.
                    // A timestamp in the future gives a negative age and is also stale.
                    if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist on the worker thread, before the
                        // loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING); e.printStackTrace();
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist p) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // sharedPlaylist is assigned before sending, so receivers that read it see this
            // playlist.
            sharedPlaylist = p;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            localBroadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is whichever of STALE, NOT_FOUND or ERROR_LOADING loadPlaylist last set.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The status extra is always included. The filename and playlist id are added only when
     * non-null, so expand errors carry no filename.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(final Playlist expandedPlaylist) {
        if (expandedPlaylist == null) return;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // the playlist itself is handed over through the static field, not as an intent extra
        sharedPlaylist = expandedPlaylist;

        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The same string is also the prefix of every broadcast action, since both prefixes are
     * PREFS_NAME + '.'.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
