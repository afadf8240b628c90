/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * the volatile status field and in private shared preferences, so static helpers such as getStatus
 * can answer without a service instance. The static lastPlaylist carries the latest loaded or
 * expanded playlist between intents and service instances. Expand and save both read it, so a
 * load, an expand or setCurrentPlaylist must set it first. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the worker's loader and expander while they run.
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

public class Audioplayer_1588172533_1138455798_PlaylistManager extends IntentService {
    /**
     * Preferences file in which setStatus stores the status name under PREF_STATUS.
     */
    private static final String PREFERENCES_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588172533_1138455798.PlaylistManager";

    public static final String ACTION_LOAD = "net.ixlerel.dev28822.app708857.Audioplayer_1588172533_1138455798.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.ixlerel.dev28822.app708857.Audioplayer_1588172533_1138455798.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.ixlerel.dev28822.app708857.Audioplayer_1588172533_1138455798.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.ixlerel.dev28822.app708857.Audioplayer_1588172533_1138455798.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588172533_1138455798.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588172533_1138455798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "net.ixlerel.dev28822.app708857.Audioplayer_1588172533_1138455798.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "net.ixlerel.dev28822.app708857.Audioplayer_1588172533_1138455798.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = "net.ixlerel.dev28822.app708857.Audioplayer_1588172533_1138455798.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String PREF_STATUS = "STATUS";


    private LocalBroadcastManager broadcaster;

    /**
     * The loader and expander fields are written on the worker thread and read or cancelled from
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set when a cancel intent arrives and never cleared in this instance. After that, later loads
     * that have a filename end in CANCELLED_LOADING, and later expands that have a current
     * playlist end in CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives one service instance: IntentService stops itself once its queue is
     * empty, and the next intent runs in a fresh instance.
     */
    private static Playlist lastPlaylist;

    public Audioplayer_1588172533_1138455798_PlaylistManager() {
        super(Audioplayer_1588172533_1138455798_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that makes this service load a playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588172533_1138455798_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra gets one day (86400000 ms) instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Shared prefix of the ACTION_ and BROADCAST_ACTION_ strings; the EXTRA_ keys use a different
     * prefix and don't start with it.
     */
    public static String getActionPrefix() {
        return "net.ixlerel.dev28822.app708857.Audioplayer_1588172533_1138455798.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the loader is neither cancelled nor failed and the data isn't
     * older than maxAge; every other outcome returns null with the reason left in status. Example:
     * maxAge 86400000 and loader.timestamp 90000000 ms before the start time give age 90000000 >
     * maxAge, so the status becomes STALE and null is returned. A timestamp later than the start
     * gives a negative age, which also counts as expired.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus status;
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long modificationDate = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = modificationDate - loader.timestamp;
                    boolean expired = age < 0 || age > maxAge;
                    if (maxAge > 0 && expired) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        setStatus(status);

                        // AudioService gets the fresh playlist before onHandleIntent broadcasts it
                        // and sets lastPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }

        return result;
    }

    /**
     * These helpers read the persisted status, so they reflect the last step any instance
     * recorded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored string goes through
     * PlaylistStatus.valueOf, which throws IllegalArgumentException unless it names a constant of
     * that enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String statusName = preferences.getString(PREF_STATUS, defaultStatus.name());
            return PlaylistStatus.valueOf(statusName);
        }

        return defaultStatus;
    }

    /**
     * Sets the playlist that a later expand or save intent works on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        lastPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, since every broadcast helper sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save's loader and is left alone so the write
        // can finish; otherwise a pending or running load is marked cancelled. The expander is
        // cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Recorded first, so isLoadingOrExpanding is true for the whole load, including the
            // filename check below.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            Playlist playlist = null;

            // A null or empty filename fails at once with ERROR_LOADING and an error broadcast,
            // which has no filename extra when the name was null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAge);

                // Any of three cancel signals overrides the load result: the service flag, the
                // loader state, or an expander left from an earlier expand in this instance. A
                // loaded playlist is then dropped without a loaded broadcast, though loadPlaylist
                // has already passed it to AudioService.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled() ||
                                ((expander != null) && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // With a null result and no cancel, the status set inside loadPlaylist,
                        // such as STALE or NOT_FOUND, is sent with the filename so receivers can
                        // tell why.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            boolean saveAfter = false;
            Playlist playlist = null;
            String filename = null;
            String playlistId = null;
            // Without a current playlist the expand fails with ERROR_EXPANDING, and the error
            // carries neither filename nor id.
            if (lastPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                playlistId = lastPlaylist.id;
                // Missing resource ids default to 0. getStringArray(0) throws
                // Resources.NotFoundException, which leaves playlist null and ends in
                // ERROR_EXPANDING.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save afterwards needs the flag and a filename other than the empty string. A
                // null filename passes this test, and the later savePlaylist call then ends in
                // ERROR_SAVING.
                saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel flagged before this point skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylist.id);
                } else {
                    if (lastPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
                            if (expander != null) {
                                try {
                                    String[] selectedFiles = res.getStringArray(filesResId);
                                    String[] selectedTitles = res.getStringArray(titlesResId);
                                    String[] selectedDescriptions = res.getStringArray(descriptionsResId);
                                    String[] selectedTrackTypes = res.getStringArray(trackTypesResId);

                                    // Metadata is copied from the current playlist so the expanded
                                    // one keeps it.
                                    expander.description = lastPlaylist.description;
                                    expander.author = lastPlaylist.author;
                                    expander.imageUrl = lastPlaylist.imageUrl;
                                    expander.album = lastPlaylist.album;

                                    playlist = expander.expand(selectedFiles, selectedTitles, selectedDescriptions, selectedTrackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    playlist = null;
                                }
                            }
                        }
                    }
                }

                // An expander cancelled during expand overrides the result, even if a playlist was
                // built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This passes the expanded playlist. broadcastPlaylistExpanded makes it
                        // the current one afterwards.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // The save runs in the same job, after the expanded broadcast, on the
                        // playlist just built.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever lastPlaylist holds; a null playlist or an empty filename ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(lastPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Writes through a new PlaylistLoader wrapping the playlist, which replaces the loader field;
     * onDestroy's SAVING check then leaves that loader alone. Only a finished save returns early
     * with SAVED and a saved broadcast. Null or empty input and an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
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

    /**
     * Called every time the service is started.
     * Used to cancel an already running loader or expander.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the worker's
        // current loader and expander at once rather than waiting behind them. The cancel intent
        // is still passed to super and queued, and onHandleIntent does nothing with it.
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

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each status change goes through here so the field and the stored copy match.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String statusKey, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusKey, newStatus.name());
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell failure kinds apart; the filename and id extras are
     * added only when they aren't null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // lastPlaylist is set before sending, so receivers that call getCurrentPlaylist get
            // this playlist.
            lastPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expanding, lastPlaylist is updated before the broadcast goes out.
            lastPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }
}
