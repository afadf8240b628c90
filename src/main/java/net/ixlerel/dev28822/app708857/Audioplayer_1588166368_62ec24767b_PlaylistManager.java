/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: it loads a cached
 * playlist file with an age check, expands the shared playlist with track data from string-array
 * resources, and saves a playlist to a file. Each step records its PlaylistStatus in a volatile
 * field and, through setStatus, under the key "STATUS" in a private SharedPreferences file. The
 * static isLoading, isSaving and isExpanding helpers read that file from other components. A
 * loaded or expanded playlist is published through the static sharedPlaylist, which EXPAND and
 * SAVE work on, so a LOAD or a call to setSharedPlaylist must come first. Outcomes go out as local
 * broadcasts, and a CANCEL intent is acted on in onStartCommand by setting flags that the worker
 * checks after loading or expanding.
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

import static net.ixlerel.dev28822.app708857.PlaylistStatus.*;

public class Audioplayer_1588166368_62ec24767b_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "net.ixlerel.dev28822.app708857.Audioplayer_1588166368_62ec24767b.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.ixlerel.dev28822.app708857.PlaylistManager.";
    private static final String STATUS_FILENAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588166368_62ec24767b.PlaylistManager";
    /**
     * Static, so it outlives a single service instance; successful LOAD and EXPAND and
     * setSharedPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * The loader, expander, status and cancelled fields are volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent reads and writes them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile boolean cancelled;

    public Audioplayer_1588166368_62ec24767b_PlaylistManager() {
        super("Audioplayer_1588166368_62ec24767b_PlaylistManager");
    }



    static Intent buildLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1588166368_62ec24767b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so the cached file is used
        // however old it is; without this extra, onHandleIntent would apply its default limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads a cached playlist file, unless it is older than the given maximum age.
     * @param filename cache filename
     * @param maxAge maximum age of the cached file in milliseconds, or 0 for no limit
     * @return loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in a field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled while load() runs.
        loader = new Playlist.PlaylistLoader();

        try {
            if (loader != null) {
                // Taken before load() so the age is measured from the moment loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // if cancelled or failed, return
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(ERROR_LOADING);
                    }
                    return null;
                }
                // Example: now = 10000 and timestamp = 4000 give an age of 6000. With maxAge 5000
                // the file is STALE and null is returned, while maxAge 0 or 7000 loads it as
                // FRESH. When maxAge is set, a timestamp later than now gives a negative age,
                // which also counts as stale.
                long fileAge = now - loader.timestamp;

                // the cached file is outdated
                if (maxAge > 0 && ((fileAge < 0) || (fileAge > maxAge))) {
                    setStatus(STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(FRESH);
                    // AudioService is told only on the FRESH path; stale, missing and failed files
                    // return null.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status so other components can query it without binding to the service;
     * a missing key or missing preferences give UNKNOWN. The stored text is the name() written by
     * saveStatus, which valueOf turns back into the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper w) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = w.getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
            }
        }
        return status;
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status field so receivers can tell which failure or cancellation
     * happened; the filename and playlist id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String prefKey, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, value.name());
                // commit() writes synchronously, so the new status is on disk before the caller
                // goes on to broadcast, and a later getStatus call sees it.
                editor.commit();
            }
        }
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException from save() all fall
        // through to ERROR_SAVING and an error broadcast; only a successful save returns early,
        // after SAVED and its broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The status field is written only here, so the value used in broadcasts and the value
     * getStatus reads stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper w) {
        return getStatus(w) == EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
     * save when EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper w) {
        PlaylistStatus status = getStatus(w);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper w) {
        PlaylistStatus status = getStatus(w);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is flagged cancelled unless a save is in progress; a pending
        // or running expander is cancelled in either case.
        if (status != SAVING) {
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
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading reports true for the whole load.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default limit of 86400000 ms applies; buildLoadIntent
                // passes 0 to turn the check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                final Playlist playlist;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals, even after a playlist was loaded, ends in
                    // CANCELLED_LOADING and an error broadcast instead of a loaded or not-loaded
                    // one.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                } else {
                    playlist = null;
                    setStatus(ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, so a receiver that calls
                        // getSharedPlaylist gets this playlist.
                        sharedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancellation; EXTRA_STATUS
                    // holds the reason it recorded, such as STALE or NOT_FOUND.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // The shared playlist is read once; if none has been published, the result is
                // ERROR_EXPANDING with neither a filename nor an id.
                final Playlist playlist = sharedPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String id = playlist.id;
                    // A missing resource id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, which is caught below and leaves
                    // expandedPlaylist null.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // When a cancel arrives before expansion starts, the resource reads are
                    // skipped, and the !cancelled check below keeps the ERROR_EXPANDING branch
                    // from running as well.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    } else {
                        final Resources res = getResources();
                        if (playlist != null && res != null) {
                            // Stored in the field so onStartCommand can cancel it during
                            // expansion; the source playlist's metadata is copied onto it before
                            // expand().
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
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException ex) {
                                    expandedPlaylist = null;
                                }
                            }
                        }
                    }

                    // A cancel during expand() overrides any result: the expanded playlist is
                    // neither published nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // EXPANDED is recorded first; a requested save below then moves the status
                        // on to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(EXPANDED);
                        // AudioService, the broadcast and sharedPlaylist all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE
                            // writes the expanded version.
                            sharedPlaylist = expandedPlaylist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }

                        // save the expanded playlist if requested
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // Without a cancellation, a null result, for example from a missing
                        // resource array, is reported with the playlist id.
                        setStatus(ERROR_EXPANDING);
                        sendErrorBroadcast(null, id);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever sharedPlaylist holds; if nothing has been loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing, cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent takes intents one at a time, so a queued CANCEL would run only after the
        // load or expand it is meant to stop; here it takes effect at once on the main thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag stays set for the rest of this instance's life, so any later LOAD or EXPAND
            // that this instance handles reports a cancellation.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
