/*
 * Runs playlist work on an IntentService worker thread. A LOAD intent reads a playlist file,
 * EXPAND builds a fuller playlist from string-array resources around the current one, SAVE writes
 * the current playlist to a file, and CANCEL stops the loader and expander. Each step records its
 * progress as a PlaylistStatus, kept both in a field and in private SharedPreferences, so the
 * static helpers can report it through any ContextWrapper. Results reach listeners as local
 * broadcasts. The loaded or expanded playlist is held in a static field shared with the rest of
 * the package.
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

public class Audioplayer_1588157631_74214cd0fc_PlaylistManager extends IntentService {
    /**
     * Loader and expander are volatile because the main thread touches them in onStartCommand and
     * onDestroy while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from the main thread when a CANCEL intent arrives, and stays true for the rest of this
     * service instance's life. The worker reads it after loading and around expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance. A successful LOAD or EXPAND replaces it, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    public static final String ACTION_LOAD = "net.ixlerel.dev28822.app708857.Audioplayer_1588157631_74214cd0fc.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "net.ixlerel.dev28822.app708857.Audioplayer_1588157631_74214cd0fc.PlaylistManager.action.EXPAND",
            ACTION_CANCEL = "net.ixlerel.dev28822.app708857.Audioplayer_1588157631_74214cd0fc.PlaylistManager.action.CANCEL",
            ACTION_SAVE = "net.ixlerel.dev28822.app708857.Audioplayer_1588157631_74214cd0fc.PlaylistManager.action.SAVE";

    private static final String EXTRA_PREFIX = "net.ixlerel.dev28822.app708857";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PREFIX = "net.ixlerel.dev28822.app708857";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".Audioplayer_1588157631_74214cd0fc.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            ".Audioplayer_1588157631_74214cd0fc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".Audioplayer_1588157631_74214cd0fc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".Audioplayer_1588157631_74214cd0fc.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".Audioplayer_1588157631_74214cd0fc.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = BROADCAST_PREFIX + ".PlaylistManager.extra.STATUS";

    private static final String SHARED_PREF_PLAYLIST_LOADER = BROADCAST_PREFIX + ".Audioplayer_1588157631_74214cd0fc.PlaylistManager",
            SHARED_PREF_STATUS = "STATUS";


    /**
     * Each ACTION_ constant is this prefix followed by action.LOAD, action.EXPAND, action.CANCEL
     * or action.SAVE.
     */
    public static String getActionPrefix() {
        return "net.ixlerel.dev28822.app708857.Audioplayer_1588157631_74214cd0fc.PlaylistManager.";
    }

    public Audioplayer_1588157631_74214cd0fc_PlaylistManager() {
        super("Audioplayer_1588157631_74214cd0fc_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted. Without this extra, the one-day default in onHandleIntent would apply.
     */
    static Intent createLoadIntent(Context context, String mp3Filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588157631_74214cd0fc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, mp3Filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status last written by setStatus, and gives UNKNOWN when none has been stored yet.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(SHARED_PREF_PLAYLIST_LOADER, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(SHARED_PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(pref.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller polling either one
     * treats an expansion as busy.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = loadStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = loadStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Carries the current status name, so receivers can tell which failure or cancel it reports.
     * Filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREF_STATUS, status);
    }

    private void saveStatus(String p_name, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(SHARED_PREF_PLAYLIST_LOADER, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(p_name, status.name());
                // commit writes synchronously, so the stored status is already current when a
                // broadcast sent after it is received.
                edit.commit();
            }
        }
    }

    /**
     * Returns null on stale, missing, unreadable, cancelled or failed input; in every case but
     * cancel the status says which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMS) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured against when loading
                // began.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageInMs = now - loader.timestamp;
                    // A max age of 0 or less skips this check. Example: a max age of 86,400,000 ms
                    // with a timestamp 25 hours back gives an age of 90,000,000 ms, so the result
                    // is STALE. A timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeInMS > 0 && (ageInMs < 0 || ageInMs > maxAgeInMS)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException f_ex) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                playlist = null;
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Bad input is rejected before the status becomes SAVING, and the error broadcast carries
        // whatever filename was passed, if any.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the loader field while writing. Because the status is SAVING, onDestroy leaves
        // it running instead of cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return; // give up
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Has to be set before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop unfinished work unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Loading code sees this through loader.isCancelled().
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect at once even
        // while onHandleIntent is busy with an earlier intent. The super call still queues the
        // CANCEL intent, and onHandleIntent later ignores it.
        if (intent != null) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000*60*60*24 is 86,400,000 ms. It is used only when the intent has no max-age
                // extra.
                final long AUDIO_CACHE_DATE_LIMIT = 1000 * 60 * 60 * 24; // 1 day
                final long maxAgeInMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AUDIO_CACHE_DATE_LIMIT);
                if (filename == null || "".equals(filename)) {
                    // invalid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeInMS);
                // caller aborted
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // broadcast result
                if (playlist != null) {
                    if (playlist != null) {
                        Intent intentPlaylistLoaded = new Intent();
                        intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so a receiver calling getCurrentPlaylist
                        // already gets the new playlist.
                        currentPlaylist = playlist;
                        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentPlaylistLoaded);
                    }
                    return;
                } else {
                    Intent intentPlaylistNotLoaded = new Intent();
                    intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is normally STALE, NOT_FOUND or ERROR_LOADING, as set by
                    // loadPlaylist when it returns null.
                    intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // A missing id extra gives 0, which is not a valid resource id. getStringArray
                // then throws NotFoundException, and the expansion ends with ERROR_EXPANDING.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // result
                Playlist playlistM3U = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                // caller aborted
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // broadcast
                if (playlistM3U != null) {
                    // Steps after success, in order: status EXPANDED, AudioService notified,
                    // current playlist replaced, broadcast sent. The optional save then moves the
                    // status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told about the expanded playlist.
                    AudioService.onPlaylistExpanded(playlistM3U);
                    if (playlistM3U != null) {
                        Intent intentPlaylistExpanded = new Intent();
                        intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlistM3U;
                        intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlistM3U.id);
                        broadcastManager.sendBroadcast(intentPlaylistExpanded);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(playlistM3U, filename);
                    }
                    return;
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist then either sets SAVING again and continues, or sets ERROR_SAVING
                // for a null playlist or empty filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when cancelled, when resources are unavailable, or when any of the four arrays
     * is missing. Before building, it copies description, author, image URL and album from the
     * source playlist onto the expander.
     */
    private Playlist expandPlaylist(Playlist m3u, int p_filesResId, int p_titlesResId, int p_descriptionsResId, int p_trackTypesResId) {
        Playlist playlistM3U = null;
        // caller aborted
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, m3u.id);
        } else if (m3u != null) {
            Resources res = getResources();
            if (res != null) {
                expander = new Playlist.PlaylistExpander(m3u.id, m3u.title);
                if (expander != null) {
                    try {
                        // All four arrays are read before expand, so one missing id aborts the
                        // whole expansion with no partial result.
                        final String[] files = res.getStringArray(p_filesResId);
                        final String[] titles = res.getStringArray(p_titlesResId);
                        final String[] descriptions = res.getStringArray(p_descriptionsResId);
                        final String[] trackTypes = res.getStringArray(p_trackTypesResId);

                        expander.description = m3u.description;
                        expander.author = m3u.author;

                        expander.imageUrl = m3u.imageUrl;
                        expander.album = m3u.album;

                        playlistM3U = expander.expand(files, titles, descriptions, trackTypes).build();
                    } catch (Resources.NotFoundException ex) {
                        playlistM3U = null;
                    }
                }
            }
        }
        return playlistM3U;
    }

}
