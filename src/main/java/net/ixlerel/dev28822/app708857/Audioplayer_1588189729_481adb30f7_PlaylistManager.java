/*
 * Runs playlist loading, expanding and saving as queued jobs on the IntentService worker thread,
 * driven by action intents, and reports each outcome as a local broadcast. Each job moves a
 * PlaylistStatus through states such as LOADING and then FRESH, STALE or an error. setStatus keeps
 * the status in a field and also commits it to private shared preferences, so static helpers can
 * query it from other components. A loaded or expanded playlist is kept in a static field that
 * later EXPAND and SAVE jobs read, so those jobs depend on an earlier successful LOAD or a call to
 * setCurrentPlaylist. CANCEL intents are acted on in onStartCommand, on the main thread, where
 * they mark the loader and expander cancelled.
 */
package net.ixlerel.dev28822.app708857;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588189729_481adb30f7_PlaylistManager extends IntentService {
    /**
     * Action strings are ACTION_PREFIX plus "action.<NAME>", and the broadcast actions below are
     * ACTION_PREFIX plus "broadcast.<NAME>"; extras use the separate EXTRA_PREFIX.
     */
    static final String ACTION_PREFIX = "net.ixlerel.dev28822.app708857.Audioplayer_1588189729_481adb30f7" + ".PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_PREFIX = "net.ixlerel.dev28822.app708857.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of the four string arrays that EXPAND hands to the expander;
     * SAVE_AFTER_EXPANDING asks EXPAND to write the result to EXTRA_FILENAME afterwards.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Carries the status name on error and not-loaded broadcasts, so receivers can tell NOT_FOUND,
     * STALE, the cancellations and the other failures apart.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Written on the worker thread and read from main-thread callbacks such as onDestroy, hence
     * volatile; every change goes through setStatus, so the persisted copy matches this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The expander and loader of the latest job are kept so that onStartCommand and onDestroy can
     * cancel them from the main thread; they stay set after their job ends.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and never cleared in this class, so it affects the current job and
     * any later LOAD or EXPAND handled by the same service instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Static, so other components share it through getCurrentPlaylist and setCurrentPlaylist and
     * it outlives any one service instance; EXPAND and SAVE read it, while LOAD and EXPAND replace
     * it.
     */
    private static Playlist currentPlaylist;

    @SuppressWarnings("WeakerAccess")
    public Audioplayer_1588189729_481adb30f7_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1588189729_481adb30f7_PlaylistManager");
    }

    @SuppressWarnings("WeakerAccess")
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588189729_481adb30f7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String SHARED_PREFERENCES_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588189729_481adb30f7" + ".PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    @SuppressWarnings("WeakerAccess")
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the loader finished without cancellation or failure and its
     * timestamp passes the age check. Otherwise it returns null and leaves the reason in status
     * (STALE, ERROR_LOADING or NOT_FOUND), except on cancellation, where status stays LOADING for
     * onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
        Playlist playlist = null;
        PlaylistStatus newStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when loading began, not from when it ended.
                long loadingStartTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                boolean isLoaderCancelled = loader.isCancelled();
                boolean isLoaderException = loader.hasFailed();
                if (!isLoaderCancelled && !isLoaderException) {
                    long age = loadingStartTimeMillis - loader.timestamp;
                    // Example: with maxAgeMillisec 86,400,000 (one day) and a timestamp two hours
                    // before the start, age is 7,200,000 and passes; a timestamp later than the
                    // start gives a negative age, so the file counts as STALE.
                    if (maxAgeMillisec <= 0 || (age >= 0 && age <= maxAgeMillisec)) {
                        // file is not too old, use it
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the fresh playlist here, before
                        // onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!isLoaderCancelled) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    @SuppressWarnings("WeakerAccess")
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // valueOf needs an exact constant name, which saveStatus provides by storing name().
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intentLocal = new Intent();
        intentLocal.setAction(BROADCAST_PLAYLIST_SAVED);
        intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
        intentLocal.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intentLocal);
    }

    /**
     * Sends the current status name, so callers set the failure status before calling this;
     * filename and playlistId are added only when they are non-null.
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

    private void saveStatus(String key, PlaylistStatus _status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, _status.name());
                // commit writes synchronously, so the status is stored before the job continues
                // and a readStatus call from another component sees it.
                editor.commit();
            }
        }
    }


    @SuppressWarnings("WeakerAccess")
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588189729_481adb30f7_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus
     * an error broadcast; only a successful write sends BROADCAST_PLAYLIST_SAVED, through the
     * early return.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here means onDestroy sees this save loader, and onDestroy leaves it
            // running while status is SAVING.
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
     * Keeps the in-memory and persisted status in step; every status change in this class passes
     * through here.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        saveStatus(PREF_STATUS, status);
    }

    @SuppressWarnings("WeakerAccess")
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @SuppressWarnings("WeakerAccess")
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("WeakerAccess")
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus _status = readStatus(contextWrapper);
        return _status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus _status = readStatus(contextWrapper);
        return _status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        // Every job broadcasts through this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not cancelled, so the file write can finish;
        // otherwise a pending or running loader is marked cancelled. A pending or running expander
        // is always cancelled.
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
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils
                    .DAY_IN_MILLIS);
            // A missing or empty filename fails before any loader is created.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist that finished loading
                // just as CANCEL arrived is discarded and reported as CANCELLED_LOADING.
                if (cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intentLocal = new Intent();
                        intentLocal.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        intentLocal.putExtra(EXTRA_FILENAME, fileName);
                        intentLocal.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentLocal);
                    }
                } else {
                    // status here is the one loadPlaylist left, so receivers learn whether the
                    // file was stale, missing or failed to load.
                    Intent intentLocal = new Intent();
                    intentLocal.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
                    intentLocal.putExtra(EXTRA_STATUS, status.name());
                    intentLocal.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intentLocal);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId = null;
            // A local copy, so a setCurrentPlaylist call during expansion changes neither the
            // playlist being expanded nor the id that is reported.
            final Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                playlistId = playlistToExpand.id;
                // Resource ids default to 0; getStringArray with id 0 throws
                // Resources.NotFoundException, which is caught below as ERROR_EXPANDING.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING; an empty one turns saving off.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A CANCEL received before this job started stops it here with
                // CANCELLED_EXPANDING.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else {
                    Resources resources = null;
                    if (playlistToExpand != null) {
                        resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                try {
                                    String[] filesArr = resources.getStringArray(filesResId);
                                    String[] titlesArr = resources.getStringArray(titlesResId);
                                    String[] descrArr = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArr = resources.getStringArray(trackTypesResId);
                                    // The expander gets the id and title through its constructor
                                    // and the other metadata by assignment, so the expanded
                                    // playlist keeps the source's description, author, image and
                                    // album.
                                    expander.description = playlistToExpand.description;
                                    expander.author = playlistToExpand.author;
                                    expander.imageUrl = playlistToExpand.imageUrl;
                                    expander.album = playlistToExpand.album;
                                    playlist = expander.expand(filesArr, titlesArr, descrArr, trackTypesArr).build();
                                } catch (Resources.NotFoundException e) {
                                    playlist = null;
                                }
                            }
                        }
                    }
                }
                // Cancellation during expand takes precedence over any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives the expanded playlist, which currentPlaylist
                    // below also becomes.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent intentLocal = new Intent();
                        intentLocal.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentLocal.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentLocal);
                    }
                    // Saving runs in the same job, moving status from EXPANDED through SAVING to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else if (!cancelRequested) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // savePlaylist reports ERROR_SAVING when no playlist has yet been loaded, expanded or
            // set.
            savePlaylist(currentPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread when an intent arrives, before the intent joins the worker queue, so
     * a CANCEL can interrupt the job in progress instead of waiting behind it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop; the CANCEL intent is still handed to super
                // below, and onHandleIntent does nothing for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
