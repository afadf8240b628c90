/*
 * Runs playlist work on a background worker thread, one queued intent at a time: it loads a
 * playlist from a file, expands the current playlist with tracks from string-array resources, and
 * saves it. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so static readers such as readStatus can answer from any component without
 * the service instance. Results go out as local broadcasts carrying the status name, file name or
 * playlist id. The loaded or expanded playlist lives in a static field. A cancel intent is caught
 * in onStartCommand on the main thread, where it sets flags the worker checks between steps.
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

@SuppressWarnings("WeakerAccess")
public class Audioplayer_1588165654_28adac9eb8_PlaylistManager extends IntentService {

    /**
     * The file-name extra is used both on requests and on result broadcasts, and the status extra
     * carries PlaylistStatus.name() on the not-loaded and error broadcasts.
     */
    private static final String INTENT_EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    private static final String INTENT_EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
    private static final String INTENT_EXTRA_MAX_AGE = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String INTENT_EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
    /**
     * setStatus writes the status under this key and file name, and readStatus reads the same
     * pair, so the two must stay in step.
     */
    private static final String PREFS_STATUS = "STATUS";
    private static final String PREFS_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8.PlaylistManager";

    /**
     * Every action and broadcast name below starts with this prefix, and getActionPrefix exposes
     * it to other classes.
     */
    private static final String ACTION_BASE = "net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Only these four actions are handled, and onHandleIntent ignores any other action.
     */
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    /**
     * LocalBroadcastManager sends these, so only receivers registered in this process get them.
     */
    public static final String RESULT_PLAYLIST_LOADED_BROADCAST = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String RESULT_PLAYLIST_NOT_LOADED_BROADCAST = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String RESULT_PLAYLIST_SAVED_BROADCAST = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String RESULT_PLAYLIST_EXPANDED_BROADCAST = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String RESULT_ERROR_BROADCAST = ACTION_BASE + "broadcast.ERROR";

    /**
     * The max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted.
     */
    static Intent loadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588165654_28adac9eb8_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Static, so it outlives each service instance. It is replaced only after a successful load or
     * expand, or through setCurrentPlaylist, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * The worker thread writes these, and onStartCommand and onDestroy on the main thread read or
     * cancel them, hence volatile. The loader field is also reused for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL intent in onStartCommand sets this. The worker checks it after loading and
     * before and after expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set. broadcastError and the not-loaded broadcast read it,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1588165654_28adac9eb8_PlaylistManager() {
        super("Audioplayer_1588165654_28adac9eb8_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever written. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Each helper rereads the persisted status, so it works from any component without a reference
     * to the service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first onHandleIntent, so every broadcast finds this set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service cancels a pending or running load, except while status is SAVING,
        // because the loader field then holds the saving loader.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }
        // A pending or running expansion is cancelled whatever the status.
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
                // The status is set before any check, so readers see LOADING even for a request
                // that is then rejected.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);

                // Without the extra the limit is one day: 1000*60*60*24 = 86,400,000 ms.
                // loadIntent passes 0 instead.
                final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE, 1000L * 60L * 60L * 24L);

                // A null or empty name gives ERROR_LOADING. When the name is null the error
                // broadcast carries no file name.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Any of the three cancel flags wins over the result, so even a playlist that
                // loaded is not stored in currentPlaylist, and CANCELLED_LOADING is reported.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The broadcast carries the status loadPlaylist left, such as NOT_FOUND, STALE or
                // ERROR_LOADING, so receivers can tell why nothing loaded.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(RESULT_PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(RESULT_PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so a concurrent setCurrentPlaylist cannot swap the source
                // midway. Its id tags every later error broadcast.
                final Playlist sourcePlaylist = currentPlaylist;
                String exceptPlaylistId = null;
                if (sourcePlaylist != null) {
                    exceptPlaylistId = sourcePlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Only an empty name drops the save flag. A null name with the flag set reaches
                // savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist;
                // A cancel received before this point skips the expansion and is reported here,
                // and the later check on cancelled sends nothing more.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                } else if (sourcePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander goes into the field before expand runs, so onStartCommand
                        // and onDestroy can cancel it midway.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            // A resource id of 0 means the extra was missing, and getStringArray
                            // throws Resources.NotFoundException for it, which is caught below
                            // and leaves playlist null.
                            try {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist takes these fields from the source
                                // playlist.
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.album = sourcePlaylist.album;

                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } catch (Resources.NotFoundException e) {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // A cancel during expand is checked before the null result, so it reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, exceptPlaylistId);
                    return;
                }

                if (cancelled) {
                    // already reported as CANCELLED_EXPANDING above
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, exceptPlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notifies AudioService with the expanded playlist before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(RESULT_PLAYLIST_EXPANDED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }


                    // Saving runs in the same worker call, after the EXPANDED broadcast, and moves
                    // the status to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFileName);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever currentPlaylist holds at this moment. If there is none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may still be busy, so
            // the cancel acts here instead of waiting in the queue. The intent is still passed to
            // super, and onHandleIntent later ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy above.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled and is fresh enough. Every
     * other outcome returns null with a status that says why, except cancellation, which leaves
     * LOADING for the caller to change.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before load, so time spent loading does not count toward the
            // file's age.
            final long nowMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled()) {
                return playlist;
            }
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            final long ageMillis = nowMillis - loader.timestamp;
            // A maxAge of 0 or less disables the check. Example: with maxAge 86,400,000 and a
            // timestamp 90,000,000 ms before now, ageMillis is 90,000,000, which is greater than
            // maxAge, so the result is STALE. A timestamp in the future gives a negative age and
            // is also STALE.
            if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here even if a cancel arrives later, because onHandleIntent
            // checks for cancellation only after this method returns.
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
     * Each path that does not end in a successful save falls through to ERROR_SAVING and an error
     * broadcast: a null playlist, a null or empty name, or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, and because the status is SAVING, onDestroy leaves
            // this loader's state alone.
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

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(RESULT_PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast carries the current status name, so callers set the failure status first. The
     * file-name and id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(RESULT_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREFS_STATUS, status);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is in place before
     * the next step or broadcast.
     */
    private void writeStatusPref(final String prefsKey, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Replaces the shared playlist that the next EXPAND or SAVE reads.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
