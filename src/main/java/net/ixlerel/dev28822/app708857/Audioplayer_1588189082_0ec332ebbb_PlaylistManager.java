/*
 * Runs playlist jobs one at a time on a background worker. LOAD reads a playlist file and checks
 * its age. EXPAND builds a fuller playlist from the current one plus four string-array resources.
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, so other components can poll it through the static isLoading,
 * isSaving and isExpanding helpers. Results go out as local broadcasts. The static current
 * playlist carries a loaded or expanded playlist into later EXPAND and SAVE jobs.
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

public class Audioplayer_1588189082_0ec332ebbb_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "net.ixlerel.dev28822.app708857.Audioplayer_1588189082_0ec332ebbb.PlaylistManager.";
    /**
     * Name of the preferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String PREFS_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588189082_0ec332ebbb.PlaylistManager";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers inside this app process see them.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Long extra; zero or less accepts a playlist of any age, and a LOAD without this extra uses
     * one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; savePlaylist separately rejects a
     * null name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() of the status at the moment the broadcast is built.
     */
    public static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives a service instance: set after a successful load or expansion and read
     * by later EXPAND and SAVE jobs.
     */
    private static Playlist currentPlaylist = null;

    /**
     * This flag and the volatile fields below are written on the main thread by onStartCommand and
     * onDestroy, and read by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the latest status; setStatus also persists it, and the error and
     * not-loaded broadcasts report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1588189082_0ec332ebbb_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1588189082_0ec332ebbb_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1588189082_0ec332ebbb_PlaylistManager.ACTION_LOAD, null,
                context, Audioplayer_1588189082_0ec332ebbb_PlaylistManager.class);

        intent.putExtra(Audioplayer_1588189082_0ec332ebbb_PlaylistManager.EXTRA_FILENAME, filename);
    long maxAge = 0;
        intent.putExtra(Audioplayer_1588189082_0ec332ebbb_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);

        return intent;
    }

    /**
     * Loads through a new PlaylistLoader and returns the playlist only if the load finished and is
     * fresh enough. Otherwise it returns null and leaves the reason in status as ERROR_LOADING,
     * STALE or NOT_FOUND. The loader field is replaced first, so a CANCEL arriving during the load
     * reaches this loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load began.
                long now = System.currentTimeMillis();

    loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // loading did not complete, nothing to return; a cancel replaces this status
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: a timestamp three hours old gives an age of 10800000, within a
                    // one-day limit of 86400000, so the result is FRESH. A timestamp later than
                    // now gives a negative age, which is STALE unless there is no limit.
                    long age = now - loader.timestamp;

                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about fresh playlists; stale ones are never returned.
                AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
     * Reads the persisted status, giving UNKNOWN when nothing has been stored yet. A stored name
     * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException, which is
     * not caught here.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        SharedPreferences preferences;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        preferences = contextWrapper.getSharedPreferences(Audioplayer_1588189082_0ec332ebbb_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                String savedStatus = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(savedStatus);
            }
        }

        return status;
    }

    /**
     * Reports the status field, so callers must set the status before calling; filename and
     * playlist id are added only when not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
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

        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the static status checks see the new value as soon as
     * setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes through a loader wrapping the playlist while the status is SAVING, which keeps
     * onDestroy from cancelling it. A null playlist, a null or empty filename, or an IOException
     * each end in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try {
        loader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        }

        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void sendSavedBroadcast(String filename) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);

    broadcaster.sendBroadcast(intent);
    }

    /**
     * Status changes go through here so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status rather than a field, so callers need no service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding;

        PlaylistStatus status = loadStatus(contextWrapper);

        expanding = status == PlaylistStatus.EXPANDING;

        return expanding;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean loading;

        PlaylistStatus status = loadStatus(contextWrapper);

        loading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

        return loading;
    }

    /**
     * EXPANDING also counts as saving, since an expansion can end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean saving;

        PlaylistStatus status = loadStatus(contextWrapper);

        saving = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, since every result path sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running load is cancelled by setting its state directly, and a pending or
     * running expansion through cancel.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null) {
            // a loader that is saving a playlist is left to finish

            if (loader.isPending() || loader.isRunning()) {
    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // createLoadIntent always sends 0 here, so loads started through it have no age limit.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                  86400000L);

                if (filename != null && !"".equals(filename)) {
        Playlist playlist = loadPlaylist(filename, maxAge);

                    // A cancel outranks any result, so even a returned playlist ends as
                    // CANCELLED_LOADING. Nothing in this class clears cancelled, so later loads on
                    // the same instance also end here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
        }
                    else if (playlist != null) {
                        if (playlist != null) {
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast goes out, so a receiver that starts an EXPAND or
                // SAVE finds this playlist.
                setCurrentPlaylist(playlist);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(broadcastIntent);
        }
                    }
                    else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
                        // receivers which one.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // The filename extra was null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
    }
    else if (ACTION_EXPAND.equals(action)) {
                // Works on the static current playlist; with none, the job ends as ERROR_EXPANDING
                // with no ids in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    Playlist expandedPlaylist = null;
        String playlistId = playlist.id;
                    // A missing resource id stays 0, and getStringArray with 0 throws
                    // Resources.NotFoundException, which is caught below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = (! "".equals(filename) &&
                                                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
        }
                    else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its description, author, image URL and album. It then expands
                            // with the four resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                try {
                                    String iconFilenames[] = resources.getStringArray(filesResId);
                String titles[] = resources.getStringArray(titlesResId);
                String descriptions[] = resources.getStringArray(descriptionsResId);
                String trackTypes[] = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.album = playlist.album;

                    expandedPlaylist = expander.expand(iconFilenames,
                                                        titles,
                                                        descriptions,
                                                        trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    expandedPlaylist = null;
                                }
                            }
            else {
                                expandedPlaylist = null;
            }
        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        // expanding was cancelled while in progress

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else
    if (expandedPlaylist != null) {
        // Order on success: status, AudioService, current playlist and broadcast, then the
        // optional save.
        setStatus(PlaylistStatus.EXPANDED);
    AudioService.onPlaylistExpanded(expandedPlaylist);

        if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                setCurrentPlaylist(expandedPlaylist);

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcaster.sendBroadcast(broadcastIntent);
        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and treats a null current playlist as a save
                // error.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // no op
            }
        }
    }

    /**
     * CANCEL is handled here on the main thread because the worker handles intents one at a time
     * and would reach it only after the running job. The flags reach that job at once. The intent
     * still goes to super and ends as a no-op in onHandleIntent.
     */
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

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
