/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The current Playlist lives in a static field
 * that outlasts any one service instance. Every step goes through setStatus, which writes the
 * PlaylistStatus both to an instance field and to shared preferences, so the static getStatus and
 * is… helpers can answer from any component without the service running. Expand and save both work
 * from the static playlist, so a successful load or a setLoadedPlaylist call must come first.
 * Cancel requests are caught in onStartCommand on the main thread, and set flags that the worker
 * checks after loading or expanding.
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

public class Audioplayer_1588166546_f309149b71_PlaylistManager extends IntentService {
    // LOAD sets the status FRESH or STALE according to the file last modified time compared to the max allowed age
    // EXPAND can be cancelled

    static final String ACTION_SAVE_PLAYLIST_EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age in milliseconds; zero or a negative value turns off the staleness check in
     * loadPlaylist.
     */
    static final String ACTION_LOAD_PLAYLIST_EXTRA_MAX_AGE = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each of these four extras holds a string-array resource ID. A missing one defaults to 0,
     * which getStringArray cannot resolve, so the expand ends in ERROR_EXPANDING.
     */
    static final String ACTION_EXPAND_PLAYLIST_EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    static final String ACTION_EXPAND_PLAYLIST_EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    static final String ACTION_EXPAND_PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String ACTION_EXPAND_PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only together with a filename under the broadcast filename key.
     */
    static final String ACTION_COMPLETED_PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String ACTION_BROADCAST_PLAYLIST_EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    static final String ACTION_BROADCAST_PLAYLIST_EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
    static final String ACTION_BROADCAST_PLAYLIST_EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";

    /**
     * Actions and broadcasts share this prefix, which differs from the prefix of the extras;
     * receivers can get it from getActionPrefix.
     */
    private static final String ACTION_PREFIX = "net.ixlerel.dev28822.app708857.Audioplayer_1588166546_f309149b71.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Name of the private shared-preferences file that holds the persisted status;
     * PLAYLIST_STATUS_STATUS is the only key written to it.
     */
    public static final String PLAYLIST_STATUS = "net.ixlerel.dev28822.app708857.Audioplayer_1588166546_f309149b71.PlaylistManager";
    public static final String PLAYLIST_STATUS_STATUS = "STATUS";

    /**
     * Static so that a playlist loaded by one service instance is still there for a later expand
     * or save after the service has stopped and been recreated in the same process.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Audioplayer_1588166546_f309149b71_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1588166546_f309149b71_PlaylistManager");

        // Sets only the in-memory value; the persisted status keeps whatever an earlier instance
        // wrote until the first setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a load request with a max age of 0, so the file is accepted however old it is,
     * instead of using the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1588166546_f309149b71_PlaylistManager.class);
        intent.putExtra(ACTION_SAVE_PLAYLIST_EXTRA_FILENAME, filename);
        intent.putExtra(ACTION_LOAD_PLAYLIST_EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null whenever status ends as ERROR_LOADING, STALE or NOT_FOUND. It also returns null
     * when the loader reports cancellation, leaving status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String fileName, final long maxAgeMillis) {

        Playlist playlist = null;

        // The loader is stored in the field before loading starts, so onStartCommand and onDestroy
        // can mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()){
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Age of the file's timestamp at the moment loading began. Example: with the
                // one-day default of 86400000 and a timestamp 25 hours old, loadingTime is
                // 90000000, which is above the limit, so the result is STALE and null. A timestamp
                // in the future gives a negative value, which is also STALE.
                long loadingTime = start - loader.timestamp;
                if (maxAgeMillis > 0 && (loadingTime < 0 || loadingTime > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before the caller's cancellation check,
                    // so it gets it even if a cancel then turns the outcome into
                    // CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last status committed by any instance, or UNKNOWN if nothing is stored. valueOf
     * throws IllegalArgumentException for text that is not a constant name; saveStatus only ever
     * writes name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences shPrefs = context.getSharedPreferences(PLAYLIST_STATUS, Context.MODE_PRIVATE);
        if (shPrefs != null) {
            if (shPrefs.contains(PLAYLIST_STATUS_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(shPrefs.getString(PLAYLIST_STATUS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ACTION_BROADCAST_PLAYLIST_EXTRA_FILENAME, fileName);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the instance status, so the specific error status must be set first, as each
        // caller here does.
        intent.putExtra(ACTION_BROADCAST_PLAYLIST_EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(ACTION_BROADCAST_PLAYLIST_EXTRA_FILENAME, fileName);
        if (id != null) intent.putExtra(ACTION_BROADCAST_PLAYLIST_EXTRA_PLAYLIST_ID, id);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences shPrefs = getSharedPreferences(PLAYLIST_STATUS, Context.MODE_PRIVATE);
        if (shPrefs != null) {
            SharedPreferences.Editor editor = shPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the following
                // broadcast, and a receiver that calls getStatus sees it.
                editor.commit();
            }
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1588166546_f309149b71_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the loader and goes straight to
     * ERROR_SAVING; an IOException from save ends on the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wrapping the playlist goes into the field; onDestroy leaves it running
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // This return is the only way past the error reporting below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preferences in step: onDestroy and the broadcasts read the field,
     * while the static helpers read the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_STATUS_STATUS, status);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks use the persisted value, so they reflect the last status written even when the
     * service is no longer running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // don't cancel saving
            // Marks a pending or running loader cancelled; the expander below is cancelled
            // whatever the status.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted before the filename is checked, so a null or empty name moves
            // it straight on to ERROR_LOADING.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(ACTION_SAVE_PLAYLIST_EXTRA_FILENAME);
                // defaults to one day
                final long allowedAge = intent.getLongExtra(ACTION_LOAD_PLAYLIST_EXTRA_MAX_AGE, 86400000L);
                if (playlistFilename != null && !"".equals(playlistFilename)) {

                    Playlist playlist = loadPlaylist(playlistFilename, allowedAge);
                    // Checked after loadPlaylist returns, so a cancel that arrives mid-load makes
                    // the outcome CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction(ACTION_PLAYLIST_LOADED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // Within this service the static playlist is replaced only here
                                // and after a successful expand, so a stale or failed load keeps
                                // the previous one.
                                Audioplayer_1588166546_f309149b71_PlaylistManager.loadedPlaylist = playlist;
                                intent1.putExtra(ACTION_BROADCAST_PLAYLIST_EXTRA_FILENAME, playlistFilename);
                                intent1.putExtra(ACTION_BROADCAST_PLAYLIST_EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intent1);
                            }
                        } else {
                            Intent intent1 = new Intent();
                            intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells receivers why nothing was loaded, for example
                            // STALE or NOT_FOUND.
                            intent1.putExtra(ACTION_BROADCAST_PLAYLIST_EXTRA_STATUS, status.name());
                            intent1.putExtra(ACTION_BROADCAST_PLAYLIST_EXTRA_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist left by an earlier load; with none, the request ends at
                // once in ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    final int filesResId = intent.getIntExtra(ACTION_EXPAND_PLAYLIST_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(ACTION_EXPAND_PLAYLIST_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(ACTION_EXPAND_PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(ACTION_EXPAND_PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameAfterExpanding = intent.getStringExtra(ACTION_BROADCAST_PLAYLIST_EXTRA_FILENAME);
                    // !"".equals(null) is true, so a missing filename still passes this test;
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = !"".equals(filenameAfterExpanding)
                            && intent.getBooleanExtra(ACTION_COMPLETED_PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false);


                    Playlist expandedPlaylist = null;

                    // A cancel already received by this instance skips expanding altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so a cancel
                            // can reach it; its id, title and the metadata copied below come from
                            // the current playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.album = playlist.album;
                                    // A Resources.NotFoundException from any of the four arrays,
                                    // including a missing ID that defaulted to 0, leaves
                                    // expandedPlaylist null and leads to ERROR_EXPANDING.
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    expandedPlaylist = null;
                                }
                            }
                        }
                    }

                    // If the cancel flag is set, the expander has not reported cancellation and
                    // nothing was expanded, neither branch below reports anything.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // In order, EXPANDED is persisted, AudioService gets the new playlist,
                            // and the static playlist is replaced and broadcast. Only then does an
                            // optional save move status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction(ACTION_PLAYLIST_EXPANDED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                Audioplayer_1588166546_f309149b71_PlaylistManager.loadedPlaylist = expandedPlaylist;
                                intent1.putExtra(ACTION_BROADCAST_PLAYLIST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(intent1);
                            }
                            if (savePlaylistAfterExpanding) {
                                savePlaylist(expandedPlaylist, filenameAfterExpanding);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is currently in the static field, whether loaded or
                // expanded.
                Playlist playlist = Audioplayer_1588166546_f309149b71_PlaylistManager.loadedPlaylist;
                String filename = intent.getStringExtra(ACTION_SAVE_PLAYLIST_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before IntentService queues the intent, so a
            // cancel takes effect while an earlier request is still running instead of waiting
            // behind it.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Nothing in this class sets it back to false, so it stays true for the rest of
                // this instance's life.
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again under its own rules.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
