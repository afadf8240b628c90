/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread.
 * It records each step as a status name in a private preferences file and reports outcomes through
 * local broadcasts. The current playlist sits in a static field: a successful load or expand
 * replaces it, and save and expand read it. A cancel request is caught in onStartCommand on the
 * main thread. It sets volatile flags and marks the loader and expander cancelled, and the worker
 * checks these after loading and around expansion. Static helpers read the persisted status, so
 * callers can ask whether work is running without binding to the service.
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

public class Audioplayer_1588172588_1e0227f043_PlaylistManager extends IntentService {

    /** IntentService actions */
    private static final String ACTION_LOAD =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588172588_1e0227f043.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588172588_1e0227f043.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588172588_1e0227f043.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588172588_1e0227f043.PlaylistManager.action.CANCEL";

    /** Broadcast actions */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588172588_1e0227f043.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588172588_1e0227f043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588172588_1e0227f043.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588172588_1e0227f043.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588172588_1e0227f043.PlaylistManager.broadcast.ERROR";

    /** IntentService extra keys */
    private static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Broadcast extra keys */
    private static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";

    /** Name of the preferences file holding the status */
    private static final String PREFS_NAME =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588172588_1e0227f043.PlaylistManager";

    /**
     * Static so the playlist outlives a single service instance; getPlaylist, setPlaylist, SAVE
     * and EXPAND all share it.
     */
    private static Playlist playlist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent; the LOAD path checks it after loading, and the EXPAND path
     * checks it before and after expanding.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status; setStatus also persists it, and error broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1588172588_1e0227f043_PlaylistManager() {
        super("Audioplayer_1588172588_1e0227f043_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the file however old it is, overriding the
     * one-day default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588172588_1e0227f043_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The action and broadcast names and PREFS_NAME all begin with this text.
     */
    public static String getPrefix() {
        return "net.ixlerel.dev28822.app708857.Audioplayer_1588172588_1e0227f043.PlaylistManager.";
    }

    /**
     * Returns a playlist only when the load succeeds and the data is fresh enough; otherwise it
     * returns null and leaves the reason in the status. The loader goes into the field so a cancel
     * or onDestroy can reach it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // Read before the load starts, so time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open leaves the status at LOADING; the caller decides what
                // to report.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAgeMillis 86400000 and a timestamp two hours before now give age
                    // 7200000, so the playlist is FRESH. A timestamp later than now gives a
                    // negative age and counts as STALE.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it in
                        // the static field and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static and based on preferences, so it works from any context even when the service is not
     * running. A missing key gives UNKNOWN, and a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    private void broadcastSaved(String filename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status extra lets receivers tell which failure happened; a null filename or ID is simply
     * left out of the intent.
     */
    private void broadcastError(String filename, String playlistID) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value as soon as
     * this returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets callers install the playlist that a later SAVE or EXPAND intent will use.
     */
    static void setPlaylist(Playlist playlist) {
        Audioplayer_1588172588_1e0227f043_PlaylistManager.playlist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast. The loader is stored in the field while status is SAVING, so onDestroy
     * leaves it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, keeping the field and the persisted value in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        boolean isExpanding = (playlistStatus == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks report the
     * service as busy during expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        boolean isLoading = (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
        return isLoading;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        boolean isSaving = (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
        return isSaving;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel saving.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                // Stop loader if it's running or paused
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            // Stop expander if it's running or paused
            if (expander.isRunning() || expander.isPending()) {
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

                // LOADING is persisted before the filename is checked, so an invalid request moves
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The cancel check comes after the load, so a cancel that arrives during loading
                // is reported as CANCELLED_LOADING even if the load got a playlist.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Reached with a status such as NOT_FOUND, STALE or ERROR_LOADING, which the
                // broadcast sends so receivers can tell the cases apart.
                if (playlist == null) {

                    // Unable to load/refresh. Send a failure broadcast
                    Intent loadsIntent = new Intent();

                    loadsIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadsIntent.putExtra(EXTRA_STATUS, status.name());
                    loadsIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(loadsIntent);
                }
                else {

                    // Loaded/Refreshed. Send a success broadcast
                    if (playlist != null) {
                        Intent loadIntent = new Intent();

                        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is updated before the broadcast, so a receiver calling
                        // getPlaylist sees the new playlist.
                        Audioplayer_1588172588_1e0227f043_PlaylistManager.playlist = playlist;
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Obtain playlist before someone decides to load/save.
                Playlist oldPlaylist = Audioplayer_1588172588_1e0227f043_PlaylistManager.playlist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts below, which carry the ID of the playlist that was
                // being expanded.
                String playlistID = oldPlaylist.id;

                // A missing resource ID defaults to 0; getStringArray then throws
                // Resources.NotFoundException, newPlaylist stays null, and the request ends as
                // ERROR_EXPANDING.
                int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0);
                int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // An empty filename turns saving off whatever the extra says.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }

                Playlist newPlaylist = null;
                // A cancel that arrived before expansion starts skips the work and reports
                // CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                }
                else {

                    // Expand!

                    Resources res = null;
                    if (oldPlaylist != null) {
                        res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Start from the old playlist's details
                                    expander.description = oldPlaylist.description;
                                    expander.author = oldPlaylist.author;
                                    expander.imageUrl = oldPlaylist.imageUrl;
                                    expander.album = oldPlaylist.album;

                                    newPlaylist = expander.expand(files, titles,
                                            descriptions, trackTypes).build();
                                }
                                catch (Resources.NotFoundException e) {
                                    newPlaylist = null;
                                }
                            }
                        }
                    }
                }
                // A cancel during expansion wins over any result, so the expanded playlist is
                // thrown away.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                if (newPlaylist != null) {

                    // OK, playlist has been expanded

                    setStatus(PlaylistStatus.EXPANDED);

                    // Passes the expanded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // Expanded. Send a success broadcast
                    if (newPlaylist != null) {
                        Intent expIntent = new Intent();

                        expIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1588172588_1e0227f043_PlaylistManager.playlist = newPlaylist;
                        expIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(expIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if none was loaded, expanded or set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = Audioplayer_1588172588_1e0227f043_PlaylistManager.playlist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, so a cancel takes effect while the
     * worker is still busy with an earlier intent. The intent is still passed to super and queued,
     * and onHandleIntent then ignores it.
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
                // Stopping the service triggers onDestroy, which cancels the loader and expander
                // again if they are still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
