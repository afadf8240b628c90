/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app receivers through LocalBroadcastManager. The most recently
 * loaded or expanded playlist is kept in a static field, because expand and save both work on it
 * rather than on data in their intent, so they rely on an earlier successful load or a call to
 * setLastPlaylist. Every status change is also written to SharedPreferences, which lets other
 * components query it through the static isLoading, isExpanding and isSavingOrExpanding helpers.
 * Cancel requests are handled on the main thread in onStartCommand, so they can reach a loader or
 * expander that is already running on the worker thread.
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

public class Audioplayer_1588189120_eea3125335_PlaylistManager extends IntentService {
    /**
     * Also returned by getActionPrefix, so callers outside the class can build or match these
     * action names.
     */
    private static final String ACTION_PREFIX = "net.ixlerel.dev28822.app708857.Audioplayer_1588189120_eea3125335.PlaylistManager.";

    private static final String FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only when a load intent carries no
     * MAX_AGE_MILLISECS extra; createLoadIntent always sets 0, which turns the age check off.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24; // 24 hours

    /**
     * Static so the playlist outlives this service instance, which is destroyed once its request
     * queue is empty; the next expand or save request reads it from here.
     */
    private static Playlist lastPlaylist;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request. It is checked after a load finishes and before an expansion
     * starts.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1588189120_eea3125335_PlaylistManager() {
        super("Audioplayer_1588189120_eea3125335_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Handle loader.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Request loader to stop.
           loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Handle expander.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, whereas
            // onHandleIntent would only see the cancel after the current request finishes. The
            // intent is still passed to super, so it gets queued, and the CANCEL branch below does
            // nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels any loader or expander
                // that is still running or pending.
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
                // Persisted before any work, so isLoading reports true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra(FILENAME);
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_MAX_AGE);
                if (playlistFile != null && !"".equals(playlistFile)) {
                    final Playlist playlist = loadPlaylist(playlistFile, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports an
                    // error even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    } else if (playlist == null) {
                        // Explicitly broadcast 'playlist not loaded' for that it will be handled by registered receiver.
                        final Intent br = new Intent();
                        br.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        br.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set inside loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING and
                        // so on) tells receivers why nothing was loaded.
                        br.putExtra(STATUS, status.name());
                        br.putExtra(FILENAME, playlistFile);
                        localBroadcastManager.sendBroadcast(br);
                    } else {
                        if (playlist != null) {
                            // Explicitly broadcast for that it will be handled by those who registered receiver.
                            final Intent br = new Intent();
                            br.setAction(BROADCAST_PLAYLIST_LOADED);
                            br.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated only on a successful load; expand and save requests read
                            // this field.
                            lastPlaylist = playlist;
                            br.putExtra(FILENAME, playlistFile);
                            br.putExtra(PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(br);
                        }
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a setLastPlaylist call during the expansion cannot change which
                // playlist is expanded.
                final Playlist currentPlaylist = lastPlaylist;
                if (currentPlaylist != null) {
                    final String fullPlaylistId = currentPlaylist.id;
                    // A missing extra gives resource id 0, and getStringArray then throws
                    // Resources.NotFoundException. That is caught below, leaves expandedPlaylist
                    // null, and ends in ERROR_EXPANDING.
                    final int resFiles = intent.getIntExtra(FILES_RES_ID, 0);
                    final int resTitles = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int resDescriptions = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int resTrackTypes = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String playlistFile = intent.getStringExtra(FILENAME);
                    // A null filename still passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistFile) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                try {
                                    final String[] files = res.getStringArray(resFiles);
                                    final String[] titles = res.getStringArray(resTitles);
                                    final String[] descriptions = res.getStringArray(resDescriptions);
                                    final String[] trackTypes = res.getStringArray(resTrackTypes);
                                    // The expander gets the metadata fields from the current
                                    // playlist, so the built playlist keeps its description,
                                    // author, image and album.
                                    expander.description = currentPlaylist.description;
                                    expander.author = currentPlaylist.author;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    expander.album = currentPlaylist.album;
                                    // Expand playlist.
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException ex) {
                                    expandedPlaylist = null;
                                }
                            }
                        }
                    }
                    // Checked before the result, so an expansion cancelled by a cancel request is
                    // reported as cancelled rather than as a result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fullPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Also update playlist in service.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                // Explicitly broadcast for that it will be handled by those who has registered receiver.
                                final Intent br = new Intent();
                                br.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                br.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = expandedPlaylist;
                                br.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(br);
                            }
                            if (saveAfterExpanding) {
                                // Save after expanding required.
                                savePlaylist(expandedPlaylist, playlistFile);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, fullPlaylistId);
                        }
                    }
                } else {
                    // No playlist has been loaded yet, so the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFile = intent.getStringExtra(FILENAME);
                // If lastPlaylist is still null, savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, playlistFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null on cancellation, failure, a stale file, a missing file or an I/O error, and the
     * status tells these cases apart. On cancellation no status is set here; onHandleIntent sets
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long timeNow = System.currentTimeMillis();
                loader.load(this, playlistFile);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86,400,000 and a file timestamp 100,000,000 ms before
                    // timeNow, timeDiff exceeds maxAge and the playlist is STALE. A negative
                    // timeDiff (a timestamp later than now) is also STALE. A maxAge of 0 or less
                    // skips the check.
                    final long timeDiff = timeNow - loader.timestamp;
                    if (maxAge > 0) {
                        // Check whether date is older or not.
                        if (timeDiff < 0 || timeDiff > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    // Ok, valid loaded and now loading actually the playlist.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFile) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching the file.
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the saving loader. This is why onDestroy does not cancel
            // the loader while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFile);
                    setStatus(PlaylistStatus.SAVED);
                    // Explicitly broadcast for that it will be handled by those who has registered receiver.
                    broadcastSaved(playlistFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFile, null);
                }
            }
        }
    }

    /**
     * Lets other code supply the playlist that the next expand or save request works on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * The field feeds the STATUS extra in broadcasts. The stored copy under key "STATUS" is what
     * getStatus reads.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String statusId, PlaylistStatus newStatus) {
        final SharedPreferences store = getSharedPreferences(
                "net.ixlerel.dev28822.app708857.Audioplayer_1588189120_eea3125335.PlaylistManager", 0
        );
        if (store != null) {
            final SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                // Write to store.
                editor.putString(statusId, newStatus.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast. Its boolean result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences store = c.getSharedPreferences(
                "net.ixlerel.dev28822.app708857.Audioplayer_1588189120_eea3125335.PlaylistManager", 0
        );
        if (store != null && store.contains("STATUS")) {
            curStatus = PlaylistStatus.valueOf(
                    store.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return curStatus;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isLoading(ContextWrapper c) {
        final PlaylistStatus curStatus = getStatus(c);
        // EXPANDING also counts as loading here, so an expansion in progress reports true.
        return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus curStatus = getStatus(c);
        return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context c, String playlistFile) {
        final Intent intent = new Intent(ACTION_LOAD, null, c,
                Audioplayer_1588189120_eea3125335_PlaylistManager.class);
        intent.putExtra(FILENAME, playlistFile);
        // A max age of 0 disables the age check in loadPlaylist, so a load started with this
        // intent accepts the saved file whatever its timestamp.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String playlistFile) {
        // Explicitly broadcast for that it will be handled by those who has registered receiver.
        final Intent br = new Intent();
        br.setAction(BROADCAST_PLAYLIST_SAVED);
        br.addCategory(Intent.CATEGORY_DEFAULT);
        br.putExtra(FILENAME, playlistFile);
        localBroadcastManager.sendBroadcast(br);
    }

    private void broadcastError(String playlistFile, String playlistId) {
        // Explicitly broadcast for that it will be handled by those who has registered receiver.
        final Intent br = new Intent();
        br.setAction(BROADCAST_ERROR);
        br.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent with every error so receivers can tell failure kinds apart. The
        // filename and id are added only when known.
        br.putExtra(STATUS, status.name());
        if (playlistFile != null) {
            br.putExtra(FILENAME, playlistFile);
        }
        if (playlistId != null) {
            br.putExtra(PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(br);
    }
}
