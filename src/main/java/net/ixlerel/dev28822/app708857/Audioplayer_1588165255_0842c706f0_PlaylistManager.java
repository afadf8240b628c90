/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with the intent action choosing the branch in onHandleIntent. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so the static helpers such as isLoading can check
 * progress from any context. Results go out as local broadcasts carrying the filename, the
 * playlist id or the status name. The latest loaded or expanded playlist is kept in a static field
 * that expand and save read, so either one needs a prior successful load or a call to
 * setCurrentPlaylist. A cancel intent sets volatile flags on the active loader and expander from
 * the main thread, and the worker checks them.
 */
package net.ixlerel.dev28822.app708857;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588165255_0842c706f0_PlaylistManager extends IntentService {
    /**
     * Public so other components can send it; onStartCommand acts on it at once rather than after
     * the queued work.
     */
    public static final String ACTION_CANCEL = "net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String KEY_STATUS = "STATUS";
    private static final String STATE_INSTANCE = "net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager";
    /**
     * Static, so it outlives each service instance and is shared through getCurrentPlaylist and
     * setCurrentPlaylist; a successful load or expand writes it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by the worker, hence volatile; nothing
     * in this class resets it, so every later request on the same instance is treated as
     * cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the task of the request in progress so onStartCommand and onDestroy can cancel it;
     * each load or save replaces loader with a new one.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1588165255_0842c706f0_PlaylistManager() {
        super("Audioplayer_1588165255_0842c706f0_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as no limit, so the file is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1588165255_0842c706f0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ names above but not the EXTRA_ keys, which
     * use a shorter prefix.
     */
    public static String getPrefix() {
        return "net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.";
    }

    /**
     * Returns null unless the file was read; the status then tells why (STALE, NOT_FOUND,
     * ERROR_LOADING or unchanged if the loader was cancelled).
     */
    private Playlist loadPlaylist(String file, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Now is read before load runs, so age measures how old the file's timestamp was
                // when loading started.
                long now = System.currentTimeMillis();
                this.loader.load(this, file);
                long age = now - this.loader.timestamp;
                // A cancelled load leaves the status as it was here; onHandleIntent then records
                // CANCELLED_LOADING.
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    // A limit of zero or less skips the check. With a limit of 86400000 and a
                    // timestamp 90000000 ms before now, age is over the limit and the result is
                    // STALE; a timestamp after now gives a negative age, which is also STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist reaches AudioService; stale or failed loads do
                        // not.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus stored, so code outside the service sees the worker's
     * progress; it is UNKNOWN when nothing is stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(STATE_INSTANCE, 0);
        if (!(prefs == null || !prefs.contains(KEY_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Local broadcasts stay within the app process; receivers match on the action and the DEFAULT
     * category.
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * It sends the status name that setStatus last recorded, so callers must set the error status
     * before calling it.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATE_INSTANCE, 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Supplies the playlist that a later expand or save request will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is written through a new loader that wraps it, and the method sends
     * either PLAYLIST_SAVED or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the loader lets onDestroy see this save; it does not cancel the loader while
        // status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            boolean saved = false;
            try {
                this.loader.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (saved) {
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, because the same request can save after expanding.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless a save is under
        // way, so a write is not cut short when the service is destroyed.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Only an expander that is still running or pending gets cancelled.
        if (!(this.expander == null || !(this.expander.isRunning() || this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, so the status changes of two requests
        // never interleave.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to 86400000 ms (one day); createLoadIntent
                // always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist read just before a
                // cancel is dropped and currentPlaylist keeps its old value.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent bIntent2 = new Intent();
                        bIntent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        bIntent2.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced before the broadcast goes out, so a receiver
                        // that calls getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        bIntent2.putExtra(EXTRA_FILENAME, filename);
                        bIntent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(bIntent2);
                        return;
                    }
                    return;
                } else {
                    // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing loaded.
                    Intent bIntent3 = new Intent();
                    bIntent3.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bIntent3.addCategory("android.intent.category.DEFAULT");
                    bIntent3.putExtra(EXTRA_STATUS, this.status.name());
                    bIntent3.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(bIntent3);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the static current playlist, so a load must have succeeded or
                // setCurrentPlaylist been called first.
                Playlist expandable = currentPlaylist;
                if (expandable == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = expandable.id;
                // Resource ids default to 0 when absent; getStringArray then throws
                // Resources.NotFoundException, which is caught below, leaves expanded null and
                // ends in ERROR_EXPANDING.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, expandable.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id, title and metadata of the source playlist,
                        // then builds a new playlist from the four parallel string arrays.
                        this.expander = new Playlist.PlaylistExpander(expandable.id, expandable.title);
                        if (this.expander != null) {
                            try {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] names = resources.getStringArray(namesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                this.expander.description = expandable.description;
                                this.expander.author = expandable.author;
                                this.expander.imageUrl = expandable.imageUrl;
                                this.expander.album = expandable.album;
                                expanded = this.expander.expand(filenames, names, descriptions, types).build();
                            } catch (Resources.NotFoundException e) {
                                expanded = null;
                            }
                        }
                    }
                }
                // A cancel during expansion takes priority over a built result, so nothing is
                // stored or saved.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                } else if (expanded != null) {
                    // AudioService hears of the expanded playlist before currentPlaylist is
                    // replaced and the broadcast is sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent bIntent4 = new Intent();
                        bIntent4.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bIntent4.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        bIntent4.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcastManager.sendBroadcast(bIntent4);
                    }
                    // The save runs in this same worker call, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, saveFilename);
                        return;
                    }
                    return;
                } else if (!this.cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and set again inside savePlaylist once its checks pass.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so the cancel reaches a load or expand already running on the
        // worker instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and it later reaches the empty
        // ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
