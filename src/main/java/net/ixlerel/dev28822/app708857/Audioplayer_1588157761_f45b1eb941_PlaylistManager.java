/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome with a local broadcast. Each step records a PlaylistStatus in a field and
 * also in shared preferences, so the static isLoading-style helpers can read progress from any
 * component. A loaded or expanded playlist is kept in a static field shared with callers, and
 * later expand and save requests read it, so a successful load or a setCurrentPlaylist call has to
 * come first. Cancel requests are handled in onStartCommand on the main thread, before they are
 * queued, so they can flag a loader or expander that is already running.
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

public class Audioplayer_1588157761_f45b1eb941_PlaylistManager extends IntentService {
    public static final String ACTION_BASE = "net.ixlerel.dev28822.app708857.Audioplayer_1588157761_f45b1eb941.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    public static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";

    // Broadcast sent after a playlist is saved
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String PREFERENCES_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588157761_f45b1eb941.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance. A successful load sets it, a successful
     * expand replaces it, and expand and save requests read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because it is assigned on the worker thread in onHandleIntent and is cancelled from
     * the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    /**
     * Mirrors the persisted status. broadcastError reads this field, so setStatus has to run
     * before each error broadcast or the broadcast carries the previous status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only on the main thread by a cancel request and never cleared in this class, so once it
     * is set, every later load or expand in the same instance reports cancellation.
     */
    private volatile boolean cancelRequested;

    public Audioplayer_1588157761_f45b1eb941_PlaylistManager() {
        super("Audioplayer_1588157761_f45b1eb941_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a saved playlist of any age loads
     * as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588157761_f45b1eb941_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Returns a playlist only when loading succeeds and it is fresh enough. Otherwise it records
     * STALE, NOT_FOUND or ERROR_LOADING and returns null, leaving onHandleIntent to choose the
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;

            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request.
                long currentTimeMillis = System.currentTimeMillis();

                loader.load(Audioplayer_1588157761_f45b1eb941_PlaylistManager.this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long savedTimeMillis = loader.timestamp;
                    long ageMillis = currentTimeMillis - savedTimeMillis;

                    // A max age of 0 or less accepts any timestamp. For example, with a max of
                    // 86400000 a playlist saved 1000 ms ago is FRESH, one saved 90000000 ms ago is
                    // STALE, and one whose timestamp lies in the future gives a negative age and
                    // is also STALE.
                    if (maxAgeMillisec <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillisec)) {
                        playlist = loader.getPlaylist(Audioplayer_1588157761_f45b1eb941_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation and stores the playlist as current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(newStatus);
                }

                // On a cancelled or failed loader this returns null with the status set to
                // ERROR_LOADING.
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first. It maps a missing file to NOT_FOUND, while any other IOException keeps
                // ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // Reached only after one of the exceptions above, because the try block returns on its
            // own.
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant. Mode 0 is
     * Context.MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);

        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String status = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and the playlist id are added only when they are non-null. Receivers always get
     * the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a static status helper called right afterwards in another
     * component reads the new value.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1588157761_f45b1eb941_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING plus an error
     * broadcast. The loader field is replaced by a saving loader, and onDestroy leaves it running
     * while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastPlaylistSaved(filename);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the preferences stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well, so callers waiting for a load also wait during an
     * expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so it must be created before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so a save
        // is not cut off when the service stops.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @param intent the Intent argument can be null
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time in arrival order. A
        // null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default of 86400000 ms, one day, applies.
                // createLoadIntent always passes 0 instead.
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

                    // Cancellation can come from the flag, the loader or the expander. For a
                    // cancelled loader, loadPlaylist has already recorded ERROR_LOADING, and the
                    // else branch overwrites it with CANCELLED_LOADING.
                    if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            String playlistId = null;

                            if (playlist != null) {
                                Intent intentResult = new Intent();
                                intentResult.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                intentResult.putExtra(EXTRA_FILENAME, filename);
                                playlistId = playlist.id;
                                intentResult.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                                broadcastManager.sendBroadcast(intentResult);
                            }
                        } else {
                            // The status sent here is whichever one loadPlaylist left: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent intentResult = new Intent();
                            intentResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            intentResult.putExtra(EXTRA_STATUS, status.name());
                            intentResult.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentResult);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String currentPlaylistId;

                // The static field is copied into a local, so the expansion works on one playlist
                // even if setCurrentPlaylist runs meanwhile.
                final Playlist currentPlaylist = Audioplayer_1588157761_f45b1eb941_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;

                    // The resource ids default to 0. getStringArray throws
                    // Resources.NotFoundException for an id that does not resolve, which the catch
                    // below turns into a null result and, without cancellation, ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // The empty check runs on the raw extra. A null filename with the flag set
                    // gives save true, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the next lines copy its other metadata, so the expanded playlist
                            // keeps them.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (expander != null) {
                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.description = currentPlaylist.description;
                                    expander.author = currentPlaylist.author;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    expander.album = currentPlaylist.album;

                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException ex) {
                                    newPlaylist = null;
                                }
                            }
                        }
                    }

                    // A cancelled expander takes priority over any playlist it may have produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the expanded playlist; currentPlaylist is
                        // replaced by the new one just below.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent intentResult = new Intent();
                            intentResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is replaced before the broadcast, so receivers see the
                            // expanded one.
                            Audioplayer_1588157761_f45b1eb941_PlaylistManager.currentPlaylist = newPlaylist;
                            intentResult.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(intentResult);
                        }

                        // The save runs after the expand broadcast and moves the status on through
                        // SAVING to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelRequested) {
                        // When cancelRequested is set but the expander was not cancelled and
                        // nothing was produced, this branch is skipped and EXPANDING stays
                        // recorded with no broadcast.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // Reached when no current playlist exists.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses the static current playlist, so with none set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                final Playlist playlist = Audioplayer_1588157761_f45b1eb941_PlaylistManager.currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread before the intent reaches the worker queue, so it takes
            // effect while a request is running. The intent is still queued afterwards, and
            // onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy, which checks the loader and the
                // expander again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


}
