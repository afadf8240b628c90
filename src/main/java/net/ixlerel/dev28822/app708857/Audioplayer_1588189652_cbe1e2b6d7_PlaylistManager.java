/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one queued
 * intent at a time. Each outcome is reported through local broadcasts. Each status change is also
 * written to shared preferences under "STATUS", where readStatus and the
 * isLoading/isExpanding/isSaving helpers read it. Load reads a file through
 * Playlist.PlaylistLoader and stores the result in the static currentPlaylist. Expand rebuilds
 * that playlist from four string-array resources and can then save it, and save writes
 * currentPlaylist to a file. A cancel intent is acted on in onStartCommand on the main thread,
 * which is why the flags shared with the worker are volatile.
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

public class Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below starts with this prefix; getActionPrefix returns it to
     * outside code.
     */
    private static String ACTION_PREFIX = "net.ixlerel.dev28822.app708857.Audioplayer_1588189652_cbe1e2b6d7.PlaylistManager.";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process get them,
     * with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * exact strings.
     */
    private static final String EXTRA_FILES_RES_ID =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status; updateStatus keeps it in step with the persisted value
     * that broadcasts and readStatus report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent in onStartCommand, then checked by the load and expand paths.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; a successful load or expand replaces it,
     * and save writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super(Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null on a stale playlist, a failed load, a missing file, an IO error or a cancelled
     * loader. Each case except cancellation sets its own status, and the caller detects
     * cancellation itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so time spent loading does not count toward the
                // playlist's age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // a positive maxAgeMilliSecs rejects playlists older than that
                        long age = timeNow - loader.timestamp;
                        // With maxAge 86400000 and a timestamp 90000000 ms old, age exceeds the
                        // limit and the result is STALE. A timestamp in the future gives a
                        // negative age and is also stale.
                        if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                            updateStatus(PlaylistStatus.STALE);
                        } else {
                            result = loader.getPlaylist(this);
                            updateStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist before onHandleIntent sends
                            // the LOADED broadcast.
                            AudioService.onPlaylistLoaded(result);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException ex) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored string is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper helper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                helper.getSharedPreferences("net.ixlerel.dev28822.app708857.Audioplayer_1588189652_cbe1e2b6d7.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure happened; the filename and id extras
        // are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("net.ixlerel.dev28822.app708857.Audioplayer_1588189652_cbe1e2b6d7.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so a readStatus from another component sees the new
                // value once this returns.
                ed.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
     * with an error broadcast. Replacing loader means onDestroy sees the saving loader, and it
     * leaves that loader alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    ok = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (ok) {
            updateStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the persisted value agree.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper helper) {
        return readStatus(helper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper helper) {
        PlaylistStatus status = readStatus(helper);
        // EXPANDING counts as loading here and as saving in isSaving, so both checks report busy
        // during an expand.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper helper) {
        PlaylistStatus status = readStatus(helper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method relies on this; onCreate runs before any onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while status is SAVING; a pending or running expander
        // is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty filename moves
                // from LOADING to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 hours) applies only when the extra is absent;
                // createLoadIntent always sends 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // An expander left from an earlier expand on this instance that was cancelled also
                // makes the load count as stopped.
                final boolean stopped = (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()));
                if (stopped) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    Intent response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(EXTRA_STATUS, status.name());
                    response.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(response);
                    return;
                }
                // broadcast loaded result
                Intent response = null;
                if (playlist != null) {
                    response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_LOADED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    response.putExtra(EXTRA_FILENAME, filename);
                    response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                }
                if (response != null) {
                    broadcastManager.sendBroadcast(response);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                // Expand works on currentPlaylist; if there is none, ERROR_EXPANDING is broadcast
                // with neither a filename nor an id.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept because the playlist variable may be set to null below, but error
                    // broadcasts still need the id.
                    String playlistId = playlist.id;
                    // Missing resource ids default to 0; getStringArray then throws
                    // NotFoundException, the playlist becomes null and the result is
                    // ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so a null filename with the flag
                    // true reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The id and title go to the expander's constructor; the
                                    // remaining metadata is copied here so the rebuilt playlist
                                    // keeps it.
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.album = playlist.album;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException ex) {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Checked before the success branch, so a cancel during expand gives
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // This passes the expanded playlist; currentPlaylist is replaced by it
                        // only below.
                        AudioService.onPlaylistExpanded(playlist);
                        // broadcast expanded result
                        Intent response = null;
                        if (playlist != null) {
                            response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        }
                        if (response != null) {
                            broadcastManager.sendBroadcast(response);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename); // handles broadcasting saved state itself
                        }
                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its input is valid; an invalid input moves
                // straight to ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename); // handles broadcasting saved state itself
                return;
            }
            // A cancel has already been acted on in onStartCommand, so there is nothing left to do
            // here.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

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
                // Stopping the service also runs onDestroy, which cancels a loader or expander
                // again unless a save is running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
