/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and progress is kept as a PlaylistStatus in
 * SharedPreferences, where the static helpers read it without a service instance. A load reads a
 * file through Playlist.PlaylistLoader, rejects it as stale when its age is outside the requested
 * limit, and hands the result to AudioService and the static currentPlaylist. An expand fills out
 * currentPlaylist from four string-array resources through Playlist.PlaylistExpander, replaces
 * currentPlaylist with the result and can then save it. Cancel requests act at once in
 * onStartCommand by marking the live loader and expander cancelled, and the worker checks those
 * flags when a request finishes.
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

public class Audioplayer_1588176602_46055306a5_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus. The static query helpers read the persisted copy
     * instead, and broadcastError and the not-loaded broadcast copy this field into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while the worker thread uses it; every load and every save that gets past its
     * input checks replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and never cleared. Every later load or expand handled by this
     * service instance therefore reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives single service instances and can be read by the static accessors.
     * Expand and save take their input from it, and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD = "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.action.CANCEL";

    private static final String PREFS_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_PLAYLIST_LOADED =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.broadcast.ERROR";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is the age limit a load intent gets when it
     * carries no max-age extra.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;
    /**
     * A max age of 0 turns the age check off, because loadPlaylist tests staleness only when the
     * limit is above zero.
     */
    private static final long NOT_SET = 0L;

    /**
     * Builds an explicit intent for this service. Because it passes 0 as the max age, the file is
     * never judged stale, unlike a load intent without the extra, which falls back to ONE_DAY.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588176602_46055306a5_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, NOT_SET); // never stale
        return loadIntent;
    }

    /**
     * Matches the leading part of every action and broadcast string declared here, though not the
     * extra keys, so receivers can recognise this service's actions by prefix.
     */
    public static String getActionPrefix() {
        return "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.";
    }

    public Audioplayer_1588176602_46055306a5_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1588176602_46055306a5_PlaylistManager");
    }

    /**
     * Returns the playlist, or null after setting a status that says why: NOT_FOUND for a missing
     * file, STALE for an age outside the limit, ERROR_LOADING for a failed loader or an
     * IOException. A cancelled loader returns null without changing the status, so onHandleIntent
     * decides what to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // Taken before the read, so the age is measured against the moment the load started.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            long fileAge = now - playlistLoader.timestamp;

            // Example: with the ONE_DAY limit of 86,400,000 ms, a file whose timestamp lies
            // 90,000,000 ms before now is STALE. A timestamp in the future gives a negative age
            // and is also STALE. A limit of 0 skips this test.
            if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);


        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a context can call it. Returns UNKNOWN
     * when nothing has been stored yet. PlaylistStatus.valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusName = prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so each caller sets the status first. A null
     * filename or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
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
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the write runs through a new loader that wraps the playlist, and the
     * method ends with SAVED and a saved broadcast, or ERROR_SAVING and an error broadcast on
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is stored before the loader is replaced. onDestroy checks for this status and
        // then leaves the loader's state alone during the write.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These three predicates each read the persisted status afresh, so they reflect the latest
     * setStatus from any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the in-memory field and the stored copy together, so both readers see the same
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows setStatus.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is not marked cancelled. A pending or running load and a pending
        // or running expansion are cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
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
            // Stored first, so isLoadingOrExpanding reports true for the whole read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means a one-day limit; createLoadIntent sends 0 instead, which turns
            // the limit off.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    ONE_DAY);

            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Checked after loadPlaylist, because a cancelled load also returns null and would
                // otherwise be reported as not loaded.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {

                    // The following broadcast is picked up only when client is listening
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that reacts with an expand or
                        // save request finds this playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }

                } else {
                    // The following broadcast is picked up only when client is listening
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the failure to receivers: NOT_FOUND, STALE or
                    // ERROR_LOADING as set by loadPlaylist.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else {
                // A missing or empty filename fails without attempting a read.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always works on whatever currentPlaylist holds. Without one, the request
            // fails with ERROR_EXPANDING and an error broadcast that carries neither filename nor
            // id.
            final Playlist collapsed = currentPlaylist;
            String playlistId = null;
            Playlist expanded = null;

            if (collapsed != null) {
                playlistId = collapsed.id;

                // Missing resource ids default to 0, and getStringArray throws for an id that does
                // not exist; that is caught below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test here; savePlaylist then
                // rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, collapsed.id);
                } else if (collapsed != null) {

                    Resources res = getResources();

                    if (res != null) {
                        // The expander starts from the collapsed playlist's id and title. The next
                        // lines copy its description, author, image URL and album, so the expanded
                        // playlist keeps that metadata.
                        playlistExpander = new Playlist.PlaylistExpander(collapsed.id, collapsed.title);

                        if (playlistExpander != null) {
                            try {
                                // All four arrays must exist: any missing id, including the
                                // default 0, raises Resources.NotFoundException, and expansion
                                // then yields null.
                                String[] fileArray = res.getStringArray(filesResId);
                                String[] titleArray = res.getStringArray(titlesResId);
                                String[] descriptionArray = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = collapsed.description;
                                expander.author = collapsed.author;
                                expander.imageUrl = collapsed.imageUrl;
                                expander.album = collapsed.album;

                                expanded = expander.expand(fileArray, titleArray,
                                        descriptionArray, trackTypes).build();
                            } catch (Resources.NotFoundException e) {
                                expanded = null;
                            }

                        }
                    }
                }

                // Cancellation of the expander wins over any result. A cancelled expansion
                // therefore never replaces currentPlaylist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which currentPlaylist below
                    // also becomes.
                    AudioService.onPlaylistExpanded(expanded);

                    // The following broadcast is picked up only when client is listening
                    if (expanded != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(localIntent);
                    }

                    // Runs after the EXPANDED broadcast, so receivers hear of the expansion before
                    // the status moves to SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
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
            // savePlaylist sets SAVING again after its input checks, or replaces it with
            // ERROR_SAVING when the checks fail.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread as each intent arrives, before the intent
                // is queued, so a cancel can reach a load or expansion that is already running on
                // the worker thread.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy cancelling any pending or
                // running work again.
                stopSelf();
            }
        }

        // The cancel intent is still queued here and reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
