/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in the volatile status field and in shared preferences, so static helpers such as isLoading
 * can read progress from any Context. The current playlist lives in the static loadedPlaylist:
 * LOAD fills it, EXPAND reads and replaces it, and SAVE writes it to a file. Cancellation arrives
 * through onStartCommand on the main thread, which flags the running loader and expander, and the
 * worker thread checks those flags after each job.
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

public class Audioplayer_1588169990_8174f5d472_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588169990_8174f5d472.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app
     * process get them; BC_ERROR is private while the other four actions are visible to the
     * package.
     */
    private static final String BC_PREFIX = ACTION_PREFIX  + "broadcast.";
    static final String BC_PLAYLIST_LOADED = BC_PREFIX + "PLAYLIST_LOADED";
    static final String BC_PLAYLIST_NOT_LOADED = BC_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BC_PLAYLIST_EXPANDED = BC_PREFIX + "PLAYLIST_EXPANDED";
    static final String BC_PLAYLIST_SAVED = BC_PREFIX + "PLAYLIST_SAVED";
    private static final String BC_ERROR = BC_PREFIX + "ERROR";

    /**
     * Extra keys use their own prefix, separate from ACTION_PREFIX, so changing the action prefix
     * does not rename them.
     */
    private static final String EXTRA_FILENAME =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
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
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Drops the trailing dot of ACTION_PREFIX to name the preferences file that setStatus writes
     * and readStatus reads.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared, so it holds for every later job handled by this
     * service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Process-wide current playlist, shared across service instances and with other classes
     * through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1588169990_8174f5d472_PlaylistManager() {
        super("Audioplayer_1588169990_8174f5d472_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as no age limit; LOAD intents without
     * this extra get the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audioplayer_1588169990_8174f5d472_PlaylistManager.ACTION_LOAD, null,
                context, Audioplayer_1588169990_8174f5d472_PlaylistManager.class);
        loadIntent.putExtra(Audioplayer_1588169990_8174f5d472_PlaylistManager.EXTRA_FILENAME,
                filename);
        loadIntent.putExtra(Audioplayer_1588169990_8174f5d472_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                (long) 0);
        return loadIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the load finished, was not cancelled and is fresh enough;
     * other outcomes return null with the reason left in status, except cancellation, which sets
     * no status so the caller can report CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist newList = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured against the start of
                // the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAgeMillis 86400000 and a timestamp two hours old, elapsed is 7200000
                    // and the list is FRESH; a timestamp in the future gives a negative elapsed
                    // and counts as STALE, as does any elapsed above the limit.
                    long elapsed = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || !(elapsed < 0 || elapsed > maxAgeMillis)) {
                        newList = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the list here, before onHandleIntent checks for
                        // cancellation or stores it in loadedPlaylist.
                        AudioService.onPlaylistLoaded(newList);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newList;
    }

    /**
     * Lets callers outside the service check progress; returns UNKNOWN when no status was ever
     * saved, and valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BC_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell the cause; filename and playlist ID
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BC_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcaster.sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the broadcast that follows
     * it and before readStatus in another component looks.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1588169990_8174f5d472_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Writes playlist to filename and broadcasts BC_PLAYLIST_SAVED; a null playlist, a null or
     * empty filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so onDestroy sees this loader but leaves it running because
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * All status changes go through here so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    static Playlist getLoadedPlaylist() {
        return Audioplayer_1588169990_8174f5d472_PlaylistManager.loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, since an expand replaces the loaded list and
     * may save it afterwards.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through
        // localBroadcaster.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; only a pending or running load and any active expander
        // are cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander !=null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time in the order sent, so a LOAD, EXPAND and SAVE sent in
        // that order see each other's results through loadedPlaylist.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedList = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation may come from the CANCEL flag or from the loader or expander
                    // state set by onStartCommand, and it wins over any loaded result.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedList != null) {
                        if (loadedList != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BC_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success, so a failed or
                            // stale load keeps the previous list.
                            Audioplayer_1588169990_8174f5d472_PlaylistManager.loadedPlaylist = loadedList;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedList.id);
                            localBroadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent failedIntent = new Intent();
                        failedIntent.setAction(BC_PLAYLIST_NOT_LOADED);
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here is the reason left by loadPlaylist, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        failedIntent.putExtra(EXTRA_STATUS, status.name());
                        failedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(failedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever list the last LOAD or setLoadedPlaylist stored; with no list,
                // ERROR_EXPANDING is reported without a filename or ID.
                Playlist unexpandedList = Audioplayer_1588169990_8174f5d472_PlaylistManager.loadedPlaylist;
                if (unexpandedList != null) {
                    final String playlistId = unexpandedList.id;
                    // Missing resource IDs default to 0. getStringArray then throws
                    // Resources.NotFoundException, which expandPlaylist turns into a null result.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int deptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null, which passes the empty-string test, so
                    // saving can still be requested and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedList;
                    // A CANCEL handled before this job skips the expansion and is reported here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedList.id);
                        expandedList = null;
                    } else if (unexpandedList != null) {
                        expandedList = expandPlaylist(unexpandedList, filesResId, titlesResId,
                                deptionsResId, trackTypesResId);
                    } else {
                        expandedList = null;
                    }
                    // Checked after expandPlaylist returns, since onStartCommand can cancel the
                    // expander while it runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedList != null) {
                        // Order on success: status, AudioService, static playlist, broadcast, then
                        // the optional save, which moves status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedList);
                        if (expandedList != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BC_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1588169990_8174f5d472_PlaylistManager.loadedPlaylist = expandedList;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedList.id);
                            localBroadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfter) {
                            savePlaylist(expandedList, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null static list or a null or empty filename leads to ERROR_SAVING inside
                // savePlaylist.
                final Playlist listToSave = Audioplayer_1588169990_8174f5d472_PlaylistManager.loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(listToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Builds a playlist with the unexpanded list's ID, title, description, author, image URL and
     * album, plus tracks from four string array resources; returns null when any array resource is
     * missing.
     */
    private Playlist expandPlaylist(Playlist unexpandedList, final int filesResId,
                                    final int titlesResId, final int deptionsResId,
                                    final int trackTypesResId) {
        Playlist expandedList = null;
        Resources res = getResources();
        if (res != null) {
            // Stored in the field before the arrays are read, so a CANCEL from onStartCommand can
            // reach this expander.
            expander = new Playlist.PlaylistExpander(unexpandedList.id, unexpandedList.title);
            if (expander != null) {
                try {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] deptions = res.getStringArray(deptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    expander.description = unexpandedList.description;
                    expander.author = unexpandedList.author;
                    expander.imageUrl = unexpandedList.imageUrl;
                    expander.album = unexpandedList.album;
                    expandedList = expander.expand(files, titles, deptions, trackTypes).build();
                } catch (Resources.NotFoundException e) {
                    expandedList = null;
                }
            }
        }
        return expandedList;
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a job is
     * still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
                // stopSelf leads to onDestroy, which again cancels a pending or running loader and
                // expander.
                stopSelf();
            }
        }
        // super queues CANCEL like any other intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
