/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent and reporting each outcome as a local
 * broadcast. Each step records its PlaylistStatus both in the volatile status field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which expand and save then
 * take as their input. Cancel requests are acted on in onStartCommand on the main thread, by
 * setting the cancelled flag and marking the loader and expander cancelled while the worker may
 * still be running.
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

public class Audioplayer_1588164023_904c45b747_PlaylistManager extends IntentService {
    // IntentService can perform, e.g. ACTION_LOAD_PLAYLIST action
    private static final String ACTION_LOAD_PLAYLIST = "net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.action.LOAD";
    /**
     * Rebuilds currentPlaylist from four string-array resources whose ids arrive as extras.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.action.EXPAND";
    // save current playlist to the given FILENAME
    private static final String ACTION_SAVE_PLAYLIST = "net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand; the same intent still reaches onHandleIntent, where it does
     * nothing.
     */
    private static final String ACTION_CANCEL_PLAYLIST_LOADING = "net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.action.CANCEL";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS with the current status name, plus the filename or playlist id when the
     * failing step knows them.
     */
    private static final String BROADCAST_ERROR = "net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 turns the age check off; a load intent without this extra gets a one-day
     * default of 86,400,000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids for expansion default to 0 when missing, and getStringArray then throws
     * Resources.NotFoundException, which ends as ERROR_EXPANDING.
     */
    private static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file holding the single STATUS key, whose value is a PlaylistStatus
     * name.
     */
    private static final String PREF_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
     * read it to report why a step failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request; checked after loading and before expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives a single service instance within the process and is shared with
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1588164023_904c45b747_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audioplayer_1588164023_904c45b747_PlaylistManager");
    }

    /**
     * Returns null on a stale, missing, failed or cancelled load; status is set for every case but
     * cancellation, which the caller detects and reports.
     */
    private Playlist loadPlaylist(String src, long mMaxAgeMillisecs) {

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {

                // Taken before loading, so the time the load itself takes does not count towards
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this /* context */, src);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // check the age of the loaded playlist
                    final long age = now - playlistLoader.timestamp;
                    // A positive max age rejects both old and future timestamps, e.g. max
                    // 86,400,000 with a timestamp 90,000,000 ms before now gives age 90,000,000 >
                    // max, so STALE; a timestamp after now gives a negative age, also STALE.
                    if (mMaxAgeMillisecs > 0 && (age < 0L || age > mMaxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist playlist = playlistLoader.getPlaylist(this /* context */);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the new playlist before the caller broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled loader that has not failed falls through here without a status
                // change, leaving LOADING.
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (final FileNotFoundException fnfe) {
                // Caught before IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component class makes the intent start this service only.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1588164023_904c45b747_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 explicitly turns the age check off instead of using the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the prefix of the action and broadcast strings, not of the extras, which use a
     * shorter prefix.
     */
    public static String getActionPrefix() {
        return "net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast manager is ready for
        // every request.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is not interrupted
        if (status != PlaylistStatus.SAVING) {
            // Only a pending or running loader is marked cancelled, by writing its state directly.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled even while a save is running.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Persisting the status lets readStatus report it to components that hold only a context.
        saveStatus(PREF_KEY_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
        // name.
        if (prefs != null && prefs.contains(PREF_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastInt = new Intent();
        broadcastInt.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastInt.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastInt);
    }
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastInt = new Intent();
        broadcastInt.setAction(BROADCAST_ERROR);
        broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set just before the call, e.g. ERROR_SAVING or CANCELLED_EXPANDING.
        broadcastInt.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastInt.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastInt.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastInt);
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component with
     * a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist and does the writing.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for rejected input and for an IOException during the write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before validation so pollers see the request as in
                // progress.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra means a one-day maximum age.
                final long mMaxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, mMaxAgeMillisecs);
                // Cancellation is checked only after loadPlaylist returns; a cancelled expander
                // also counts as a cancelled load.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    // update current playlist and notify subscribers
                    currentPlaylist = playlist;
                    final Intent broadcastInt = new Intent();
                    broadcastInt.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastInt.putExtra(EXTRA_FILENAME, filename);
                    broadcastInt.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastInt);
                } else {
                    final Intent broadcastInt = new Intent();
                    broadcastInt.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // if the loader neither succeeded nor failed.
                    broadcastInt.putExtra(EXTRA_STATUS, status.name());
                    broadcastInt.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastInt);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared playlist, so a later change to currentPlaylist does not
                // affect this expansion.
                final Playlist _oldPlaylist = currentPlaylist;
                if (_oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = _oldPlaylist.id;

                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, and savePlaylist then reports ERROR_SAVING
                // for it.
                final boolean saveAfterExpanding = !("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                // A cancel before expansion reports once and leaves playlist null; the later
                // !cancelled check then sends no second error.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, _oldPlaylist.id);
                } else if (_oldPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Expand playlist
                        playlistBuilder = new Playlist.PlaylistExpander(_oldPlaylist.id, _oldPlaylist.title);
                        if (playlistBuilder != null) {
                            try {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // build updated playlist
                                playlistBuilder.description = _oldPlaylist.description;
                                playlistBuilder.author = _oldPlaylist.author;
                                playlistBuilder.imageUrl = _oldPlaylist.imageUrl;
                                playlistBuilder.album = _oldPlaylist.album;
                                // Expands the copied metadata with the four resource arrays, then
                                // builds the new playlist.
                                playlist = playlistBuilder
                                        .expand(files, titles, descriptions,
                                                trackTypes)
                                        .build();
                            } catch (Resources.NotFoundException ex) {
                                // Any missing array resource leaves playlist null, which becomes
                                // ERROR_EXPANDING below.
                                playlist = null;
                            }
                        }
                    }
                }

                // An expander cancelled during expand wins over any result it produced.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is handed the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // update current playlist and notify subscribers
                        final Intent broadcastInt = new Intent();
                        broadcastInt.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = playlist;
                        broadcastInt
                                .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastInt);
                    }
                    // Saving runs after the EXPANDED broadcast, moving status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST_LOADING.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL_PLAYLIST_LOADING.equals(action)) {
                // Runs on the main thread, so it can flag work the worker thread is doing right
                // now.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        // The superclass queues every intent, including the cancel one, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
