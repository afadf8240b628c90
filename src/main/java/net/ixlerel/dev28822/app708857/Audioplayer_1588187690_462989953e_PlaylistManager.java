/*
 * Runs playlist load, expand, save and cancel requests as an IntentService. Load, expand and save
 * intents are handled one at a time on a worker thread, while cancel is caught in onStartCommand
 * on the main thread so it can flag a job that is already running. Each job moves a PlaylistStatus
 * through setStatus, which keeps it in a field and also persists it in shared preferences, where
 * the static isLoading, isExpanding and isSaving checks read it. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name. A successful load or expand stores
 * its playlist in the static currentPlaylist, which a later expand or save uses as its source, and
 * AudioService is told of each loaded or expanded playlist.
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

public class Audioplayer_1588187690_462989953e_PlaylistManager extends IntentService {
    /**
     * Request actions: ACTION_CANCEL is acted on in onStartCommand, and the other three in
     * onHandleIntent.
     */
    public static final String ACTION_LOAD = "net.ixlerel.dev28822.app708857.Audioplayer_1588187690_462989953e.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.ixlerel.dev28822.app708857.Audioplayer_1588187690_462989953e.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.ixlerel.dev28822.app708857.Audioplayer_1588187690_462989953e.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.ixlerel.dev28822.app708857.Audioplayer_1588187690_462989953e.PlaylistManager.action.CANCEL";
    /**
     * Local broadcast actions sent back to listeners; the NOT_LOADED and ERROR broadcasts also
     * carry EXTRA_STATUS with the status name at the time of sending.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588187690_462989953e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588187690_462989953e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.ixlerel.dev28822.app708857.Audioplayer_1588187690_462989953e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.ixlerel.dev28822.app708857.Audioplayer_1588187690_462989953e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "net.ixlerel.dev28822.app708857.Audioplayer_1588187690_462989953e.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by requests and broadcasts; the four RES_ID extras name the string-array
     * resources that ACTION_EXPAND reads.
     */
    public static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read only by ACTION_LOAD; a value of zero or below turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Shared-preferences file that holds the persisted status under KEY_STATUS.
     */
    public static final String PREFS_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588187690_462989953e.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile because onDestroy, on the main thread, reads what the worker thread writes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so onStartCommand and onDestroy can cancel them from the main thread;
     * savePlaylist also replaces loader with its saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set when ACTION_CANCEL arrives and never reset in this class, so it also applies to any
     * later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with the static getters; the
     * loaded and expanded broadcasts set it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audioplayer_1588187690_462989953e_PlaylistManager() {
        super("Audioplayer_1588187690_462989953e_PlaylistManager");
    }

    /**
     * Every ACTION_ and BROADCAST_ constant starts with this prefix; the EXTRA_ keys and
     * PREFS_NAME do not.
     */
    public static String getActionPrefix() {
        return "net.ixlerel.dev28822.app708857.Audioplayer_1588187690_462989953e.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so the broadcast helpers can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader field holds the saving loader that savePlaylist
        // put there, so it is left alone; otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // A pending or running expansion is cancelled whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, one day, when the extra is absent; buildLoadIntent
                // always sends 0, which turns the age check off.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails before any loader is made, and the error
                // broadcast carries the empty filename or, for null, none.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                // Checked after loading because a cancel can arrive while loadPlaylist runs; a
                // cancel takes precedence, so a playlist loaded just before it is dropped.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // Reached for stale, missing, failed or IO-error loads; the status that
                    // loadPlaylist set tells receivers which.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist srcPlaylist;
                final String srcPlaylistId;
                // The source is whatever the last successful load or expand stored; with none, the
                // request ends in the error at the final else.
                srcPlaylist = Audioplayer_1588187690_462989953e_PlaylistManager.currentPlaylist;
                Playlist expanded = null;
                if (srcPlaylist != null) {
                    srcPlaylistId = srcPlaylist.id;
                    // Resource ids default to 0, which getStringArray rejects with
                    // NotFoundException, so a missing extra ends as an expanding error.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only an empty string turns saving off here; a null filename still reaches
                    // savePlaylist, which then reports ERROR_SAVING.
                    saveAfterExpanding = saveAfterExpanding && !"".equals(filename);
                    if (cancelled) {
                        // no return here: the expanding error below is skipped when cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                    } else if (srcPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding, so a cancel from
                            // onStartCommand can reach it mid-run.
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                            if (expander != null) {
                                try {
                                    String[] trackLinks = res.getStringArray(filesResId);
                                    String[] trackTitles = res.getStringArray(titlesResId);
                                    String[] trackDescr = res.getStringArray(descrResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander playlistExpander = expander;
                                    // Metadata the constructor does not take is copied from the
                                    // source before expand, so the built playlist keeps it.
                                    playlistExpander.description = srcPlaylist.description;
                                    playlistExpander.author = srcPlaylist.author;
                                    playlistExpander.imageUrl = srcPlaylist.imageUrl;
                                    playlistExpander.album = srcPlaylist.album;
                                    expanded = playlistExpander
                                            .expand(trackLinks, trackTitles, trackDescr, trackTypes)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    expanded = null;
                                }
                            }
                        }
                    }
                    // A cancel during expand takes precedence over whatever expand returned.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed to AudioService here.
                        AudioService.onPlaylistExpanded(expanded);
                        // This broadcast also makes the expanded playlist current, so a later
                        // ACTION_SAVE writes the expanded one.
                        broadcastPlaylistExpanded(expanded);
                        if (expanded != null) {
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                                return; // return from here !!!
                            }
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                        return;
                    }
                } else {
                    // With no current playlist, the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING for a null
                // playlist or a missing filename.
                savePlaylist(Audioplayer_1588187690_462989953e_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job the
        // worker thread is still running; the cancel intent itself is then queued and does nothing
        // in onHandleIntent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which checks the jobs again under its own SAVING
                // rule.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every error broadcast carries the status name; the filename and id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so a receiver that calls
            // getCurrentPlaylist sees the new one.
            setCurrentPlaylist(playlist);
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Returns null on cancel, failure, a stale or future-dated file, a missing file or an IO
     * error; status is set to say which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the time the load takes counts toward the
                // file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    return playlist; // return from here !!!
                }
                if (loader.hasFailed()) {
                    // error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist; // return from here !!!
                }
                long fileTime = loader.timestamp;
                long elapsedTimeMs = currentTime - fileTime;
                // Example: with maxAgeMs 86400000, a file stamped 90000000 ms before now gives
                // elapsed 90000000 > 86400000, so STALE; a stamp later than now gives a negative
                // elapsed, also STALE; maxAgeMs 0 skips the test.
                if (maxAgeMs > 0 && (elapsedTimeMs < 0 || elapsedTimeMs > maxAgeMs)) {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a fresh file becomes a playlist and is passed to AudioService.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e1) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename and an IO failure all reach the error at the
        // end; success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, and onDestroy leaves that loader alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588187690_462989953e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes this load accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Each change is persisted at once, because the static checks read preferences and not this
     * field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // Stays UNKNOWN when nothing has been stored yet.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the next step, such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Also called by the loaded and expanded broadcasts before they send.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1588187690_462989953e_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // True for EXPANDING as well as SAVING.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
