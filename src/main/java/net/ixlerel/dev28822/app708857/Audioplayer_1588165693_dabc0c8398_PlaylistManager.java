/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change goes both to a volatile field
 * and to the "STATUS" key in private SharedPreferences, so the static
 * isLoading/isSaving/isExpanding helpers can read progress from any ContextWrapper. The static
 * loadedPlaylist links the actions: a successful LOAD or EXPAND stores the playlist there, and
 * EXPAND and SAVE then read it back. Cancel requests are handled in onStartCommand on the main
 * thread, which flags the loader, the expander and the cancelled field that the worker checks.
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

public class Audioplayer_1588165693_dabc0c8398_PlaylistManager extends IntentService {

    /**
     * Starts as UNKNOWN and is written on the worker thread; onDestroy and broadcastError read it,
     * and broadcastError copies its name into error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save call; onStartCommand and onDestroy may mark it CANCELLED from
     * the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel request and never cleared here, so it stays true for the rest of this
     * service instance's life and affects every later LOAD and EXPAND.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a destroyed service instance within the process; EXPAND and SAVE
     * operate on whatever was last stored here.
     */
    private static Playlist loadedPlaylist;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1588165693_dabc0c8398_PlaylistManager() {
        super("Audioplayer_1588165693_dabc0c8398_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this class; intents that omit the max-age extra get
     * DEFAULT_MAX_AGE in onHandleIntent instead of the 0 set here.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588165693_dabc0c8398_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.ixlerel.dev28822.app708857.Audioplayer_1588165693_dabc0c8398.PlaylistManager.";
    }

    /**
     * Each action and broadcast name is the prefix plus a fixed suffix, e.g. ACTION_LOAD ends in
     * "action.LOAD"; receivers and senders must match the full string.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Extras use a shorter prefix than actions, without the class-specific segment.
     */
    static final String EXTRA_PREFIX = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * In this class the preferences file holds only the "STATUS" key.
     */
    private static final String PM_PREFS_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588165693_dabc0c8398.PlaylistManager";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; used when a LOAD intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE = 24L * 60L * 60L * 1000L;

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Receivers tell error kinds apart by the EXTRA_STATUS name, taken from the current status
     * field, so setStatus must run before this; filename and id are added only when non-null.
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
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the worker continues and
     * before readStatus elsewhere can see an older value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before creating a
     * loader; otherwise ends in SAVED with a saved broadcast, or in ERROR_SAVING with an error
     * broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        IOException e;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onDestroy can see it; onDestroy leaves the loader alone while
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e2) {
                e = e2;
            }
        } else {
            return;
        }
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Both stores are needed: broadcastError and the NOT_LOADED broadcast read the field, while
     * the static is* helpers read the preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns a playlist only when loading succeeds and the file is fresh enough; in every other
     * case it returns null and the status records why. The time is taken before load(), so time
     * spent reading the file is not counted in the age. Example: maxAge 86,400,000 and a timestamp
     * 90,000,000 ms old gives STALE and null, while maxAge 0 accepts any age. A timestamp in the
     * future gives a negative age and is rejected unless maxAge <= 0.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus fetched;
            try {
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing status, leaving LOADING for
                // onHandleIntent's cancel check to replace; only a failure that was not cancelled
                // sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Only accept the saved playlist if it is not older than maxAge
                long age = currentTime - loader.timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent stores it and
                    // sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return playlist;
            } catch (FileNotFoundException e) {
                fetched = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                fetched = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(fetched);
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * These helpers read the stored status, so they reflect the last write from any instance;
     * EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Cancels a pending or running loader unless a save is in progress, and cancels a running or
     * pending expander in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action. Each branch sets a status first, so readers see LOADING, EXPANDING
     * or SAVING while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        Intent localIntent;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the load uses the one-day DEFAULT_MAX_AGE; createLoadIntent
                // passes 0, which accepts any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel from any of three sources (the flag, the loader or the expander)
                // overrides the result and reports CANCELLED_LOADING. Otherwise a non-null
                // playlist is broadcast as loaded, and null is broadcast as not loaded.
                if (!cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver that calls getLoadedPlaylist on
                            // the broadcast gets this playlist.
                            setLoadedPlaylist(playlist);
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        return;
                    }
                    localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status holds whatever loadPlaylist set, e.g. STALE, NOT_FOUND or
                    // ERROR_LOADING, which lets receivers tell why nothing was loaded.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist from an earlier LOAD or setLoadedPlaylist; without one
                // it falls through to ERROR_EXPANDING with no id.
                Playlist basePlaylist = getLoadedPlaylist();
                if (basePlaylist != null) {
                    String loadedPlaylistId = basePlaylist.id;
                    Playlist expanded = null;
                    // Each resource id defaults to 0 when absent. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist; caught below.
                    int expFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int expTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int expDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int expTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist runs later and ends in ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    // Checked before reading any resources, so a cancel sent earlier in this
                    // instance stops the expand immediately.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Kept in the field so a cancel request or onDestroy can cancel the
                            // expand while it runs.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                try {
                                    String[] files = r.getStringArray(expFilesResId);
                                    String[] titles = r.getStringArray(expTitlesResId);
                                    String[] descriptions = r.getStringArray(expDescriptionsResId);
                                    String[] trackTypes = r.getStringArray(expTrackTypesResId);
                                    // The id and title go to the constructor; the other metadata
                                    // is copied so the expanded playlist keeps the base playlist's
                                    // details.
                                    expander.description = basePlaylist.description;
                                    expander.author = basePlaylist.author;
                                    expander.imageUrl = basePlaylist.imageUrl;
                                    expander.album = basePlaylist.album;
                                    expanded = expander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    // A missing resource leaves expanded null, which leads to
                                    // ERROR_EXPANDING below.
                                    expanded = null;
                                }
                            }
                        }
                    }
                    // Cancellation takes precedence over a result, even when the expander has
                    // already built one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                        return;
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Gets the expanded playlist, which also becomes the loaded playlist
                        // below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the loaded playlist means a later SAVE writes the expanded
                            // playlist, not the base one.
                            setLoadedPlaylist(expanded);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null loaded playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel already took effect in onStartCommand; the queued copy that arrives
                // here does nothing.
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running loader
     * and expander at once instead of waiting behind the current work; super still queues the
     * intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After this stop request, onDestroy repeats the loader and expander cancellation
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
