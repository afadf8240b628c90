/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread. It reports
 * each outcome as a local broadcast and stores a status name in shared preferences. A load reads a
 * stored playlist, turns it down if it is too old, and keeps it in the static currentPlaylist.
 * Expand builds a new playlist from that one plus string-array resources, and save writes
 * currentPlaylist to a file, so both need a successful load or setCurrentPlaylist first. A cancel
 * request is acted on in onStartCommand by cancelling the running loader and expander, and static
 * helpers let other components read the saved status without the service.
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

public class Audioplayer_1588166713_319602e479_PlaylistManager extends IntentService {
    /**
     * Incoming actions; each one begins with the string returned by getActionPrefix.
     */
    private static final String ACTION_LOAD =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588166713_319602e479.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588166713_319602e479.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588166713_319602e479.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588166713_319602e479.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcasts go through LocalBroadcastManager, so only receivers inside this app's
     * process get them. Each carries CATEGORY_DEFAULT and also begins with getActionPrefix.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588166713_319602e479.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588166713_319602e479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588166713_319602e479.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588166713_319602e479.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588166713_319602e479.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so they do not match getActionPrefix.
     */
    private static final String EXTRA_FILENAME =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent
     * onHandleIntent uses 86400000.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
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

    private static final String PREFS_NAME =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588166713_319602e479.PlaylistManager";
    /**
     * setStatus stores the enum name under this key, and getSavedStatus reads it back.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread and reads the same fields.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel request sets this, and nothing here clears it, so it also affects any later
     * intent this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives one service instance and is shared through getCurrentPlaylist and
     * setCurrentPlaylist; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Every action and broadcast string above starts with this value, so a receiver can match all
     * of them with startsWith.
     */
    public static String getActionPrefix() {
        return "net.ixlerel.dev28822.app708857.Audioplayer_1588166713_319602e479" + ".PlaylistManager.";
    }

    /**
     * The max age is 0, so loadPlaylist skips the staleness check: `maxAgeMillis > 0` is false and
     * a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(
                "net.ixlerel.dev28822.app708857.Audioplayer_1588166713_319602e479.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1588166713_319602e479_PlaylistManager.class);
        intent.putExtra(
                "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra(
                "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Saving needs a non-null playlist and a non-empty name. If either is missing, or save throws
     * IOException, the status becomes ERROR_SAVING and an error broadcast is sent, without a file
     * extra when the name is null. On success the status becomes SAVED and a saved broadcast is
     * sent.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Returns null on every failure and leaves the reason in status: NOT_FOUND, CANCELLED_LOADING,
     * ERROR_LOADING or STALE. On success it sets FRESH.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        try {
            // now is taken before the read, so age is measured up to the moment loading began.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, fileName);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                setStatus(playlistLoader.isCancelled()
                        ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return null;
            }
            final long playlistAge = now - playlistLoader.timestamp;
            // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age
            // is 90000000, which is over the limit, so the playlist is STALE. A timestamp later
            // than now gives a negative age, which is also STALE.
            if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            final Playlist playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist here, after FRESH is stored and before
            // onHandleIntent sends its LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1588166713_319602e479_PlaylistManager() {
        super("Audioplayer_1588166713_319602e479_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast in onHandleIntent has a
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent runs queued
            // intents one at a time. A cancel queued there would only run after the job it is
            // meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // super.onStartCommand below still queues the cancel intent, which then reaches
                // the empty CANCEL branch in onHandleIntent.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Leave the loader alone while a save is in progress.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only if it is still running or pending, and unlike the loader
        // it has no exception for a save in progress.
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A stored playlist older than this is flagged as STALE.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name fails at once with ERROR_LOADING; when the name is null the
                // error broadcast carries no file extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after the load. A cancel that arrives during loading
                // gives CANCELLED_LOADING and leaves currentPlaylist as it was, even when
                // loadPlaylist returned a playlist.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // The status extra holds the reason loadPlaylist stored, so receivers can tell
                // NOT_FOUND, STALE, ERROR_LOADING and CANCELLED_LOADING apart.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast is sent, so a receiver that
                    // calls getCurrentPlaylist sees this playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from currentPlaylist. When that is null, the error broadcast
                // carries neither a file name nor a playlist id.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = oldPlaylist.id;
                // Missing resource ids default to 0. getStringArray then throws
                // Resources.NotFoundException, the catch below leaves newPlaylist null, and the
                // result is ERROR_EXPANDING.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String outputFile = intent.getStringExtra(EXTRA_FILENAME);
                // Example: if outputFile is "", save is false. If outputFile is null,
                // `"".equals(null)` is false, so save follows the flag alone, and savePlaylist
                // then rejects the null name with ERROR_SAVING.
                final boolean save =
                        !("".equals(outputFile)) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                // A cancel before expansion is reported here. The later `else if (!cancelled)`
                // stops a second error broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else if (oldPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(
                                oldPlaylist.id, oldPlaylist.title);
                        if (playlistExpander != null) {
                            try {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesStr = resources.getStringArray(trackTypesResId);
                                // The old list's details carry over; expand adds the resource arrays.
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.album = oldPlaylist.album;
                                newPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypesStr)
                                        .build();
                            } catch (Resources.NotFoundException e) {
                                newPlaylist = null;
                            }
                        }
                    }
                }
                // A cancel during expansion reports CANCELLED_EXPANDING even if expand returned a
                // playlist, and currentPlaylist is not replaced.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the expanded broadcast. The stored status goes EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING, so it ends on the save result.
                    if (save) {
                        savePlaylist(newPlaylist, outputFile);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                ; // NOP - cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Both broadcastError and the NOT_LOADED broadcast read the status field, so setStatus must
     * run before them.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra comes from the current field. The file and id extras are added only when
     * they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPrefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the job's next step runs.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            String statusStr = sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusStr);
        }
        return playlistStatus;
    }

    /**
     * This and the two checks below read the stored status, which stays in place after the service
     * stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getSavedStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getSavedStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
}
