/*
 * Runs playlist loading, expansion and saving as queued jobs driven by intents, handled one at a
 * time on the IntentService worker thread. Each job records its progress as a PlaylistStatus, both
 * in a field and in private SharedPreferences, so other components can poll it through the static
 * isLoading, isExpanding and isBusy checks. Outcomes go out as in-process local broadcasts. The
 * last loaded or expanded playlist sits in a static field shared with callers, and EXPAND and SAVE
 * work on it, so a load normally comes before them. A cancel intent takes effect on arrival on the
 * main thread by flagging the running loader or expander.
 */
package net.ixlerel.dev28822.app708857;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Audioplayer_1588187244_fa2dd0e7e8_PlaylistManager extends IntentService {

    /**
     * Common prefix of the action and broadcast names; getActionPrefix returns exactly this
     * string.
     */
    private static final String ActionPrefix =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588187244_fa2dd0e7e8.PlaylistManager.";
    private static final String ExtraPrefix =
            "net.ixlerel.dev28822.app708857.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file that holds the persisted status under
     * StatusPrefsKey.
     */
    private static final String PlaylistStatusPrefsName =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588187244_fa2dd0e7e8.PlaylistManager";
    private static final String StatusPrefsKey = "STATUS";

    private static final String ACTION_LOAD = ActionPrefix +
            "action.LOAD";
    private static final String ACTION_EXPAND = ActionPrefix +
            "action.EXPAND";
    private static final String ACTION_SAVE = ActionPrefix +
            "action.SAVE";
    private static final String ACTION_CANCEL = ActionPrefix +
            "action.CANCEL";

    private static final String EXTRA_FILENAME = ExtraPrefix + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = ExtraPrefix +
            "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = ExtraPrefix +
            "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = ExtraPrefix +
            "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = ExtraPrefix +
            "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = ExtraPrefix +
            "extra.SAVE_AFTER_EXPANDING";

    /**
     * Staleness limit for loads: onHandleIntent defaults it to one day, and zero or a negative
     * value turns the check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = ExtraPrefix +
            "extra.MAX_AGE_MILLISECS";


    /**
     * Outcome broadcasts go only through LocalBroadcastManager, so receivers must be registered
     * with it in this process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ActionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ActionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ActionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ActionPrefix + "broadcast.ERROR";

    private static final String EXTRA_STATUS = ExtraPrefix + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = ExtraPrefix + "extra.PLAYLIST_ID";

    /**
     * Shared by service instances and callers: set by a successful load, replaced by a successful
     * expansion, and read by EXPAND and SAVE. It stays null until one of these or
     * setCurrentPlaylist assigns it.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audioplayer_1588187244_fa2dd0e7e8_PlaylistManager() {
        super("Audioplayer_1588187244_fa2dd0e7e8_PlaylistManager");
    }

    public static String getActionPrefix() {
        // Cuts the action suffix off ACTION_LOAD. The prefix does not itself contain
        // "action.LOAD", so the first match sits right after it and the result equals
        // ActionPrefix, trailing dot included.
        return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("action.LOAD"));
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588187244_fa2dd0e7e8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
        // is accepted however old its saved timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the failure reason from this status name, which every caller sets with
        // setStatus just before calling.
        localIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread to
     * cancel work in flight.
     */
    private volatile Playlist.PlaylistExpander mExpandTask;
    private volatile Playlist.PlaylistLoader mLoadTask;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set by a cancel intent in onStartCommand and checked by the LOAD and EXPAND branches.
     * Nothing in this class clears it, so it stays set for the life of this instance.
     */
    private volatile boolean cancelled;

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences stateRef = getSharedPreferences(PlaylistStatusPrefsName, MODE_PRIVATE);
        if (stateRef == null)
            return;
        SharedPreferences.Editor editor = stateRef.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the status is persisted before the broadcast that
            // follows, and a receiver calling loadStatus sees it.
            editor.commit();
        }
    }

    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        saveStatus(StatusPrefsKey, status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored. The stored value is an enum name written by
     * saveStatus, which is the form valueOf needs.
     */
    static PlaylistStatus loadStatus(ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences savedStatus = activity.getSharedPreferences(PlaylistStatusPrefsName,
                MODE_PRIVATE);
        if (savedStatus == null || !savedStatus.contains(StatusPrefsKey))
            return status;
        return PlaylistStatus.valueOf(savedStatus.getString(StatusPrefsKey, status.name()));
    }

    static boolean isLoading(android.content.ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(android.content.ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        // Unlike isLoading, LOADING on its own does not count as busy.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a handle to the broadcast manager
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and its saved
     * timestamp passes the age check. Otherwise it returns null with mStatus giving the reason
     * (STALE, NOT_FOUND or ERROR_LOADING); after a cancel it leaves the caller's LOADING status in
     * place.
     */
    private Playlist loadPlaylist(String filename, long maxAgePlaylistMillisecs) {
        Playlist playlist = null;

        mLoadTask = new Playlist.PlaylistLoader();
        if (mLoadTask != null) {
            try {
                // The clock is read before loading, so age is measured from the moment this load
                // began.
                long now = System.currentTimeMillis();
                mLoadTask.load(this, filename);
                if (!(mLoadTask.isCancelled() || mLoadTask.hasFailed())) {
                    long ageMillisecs = now - mLoadTask.timestamp;
                    // Example: with maxAge 86400000, a timestamp 90000000 ms before now gives
                    // STALE. A timestamp later than now gives a negative age and is also STALE. A
                    // maxAge of 0 skips the check.
                    if (maxAgePlaylistMillisecs > 0 && (ageMillisecs < 0 ||
                            ageMillisecs > maxAgePlaylistMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = mLoadTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (mLoadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (java.io.FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing or empty filename, or no playlist, fails at once with ERROR_SAVING and an
        // error broadcast carrying the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in mLoadTask so onDestroy can see it; onDestroy skips cancelling it while the
            // status is SAVING.
            mLoadTask = new Playlist.PlaylistLoader(playlist);
            if (mLoadTask != null) {
                try {
                    mLoadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only after save throws an IOException, since success returns early.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so pollers see the job even
                // if it fails straight away.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns, so a cancel that arrives during loading wins
                    // over a successful result. The status becomes CANCELLED_LOADING and no
                    // PLAYLIST_LOADED broadcast is sent, though loadPlaylist may already have set
                    // FRESH and notified AudioService.
                    if (cancelled || (mLoadTask != null && mLoadTask.isCancelled()) ||
                            (mExpandTask != null && mExpandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcasts the PLAYLIST_LOADED message to notify the listener
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // can fetch it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        // Puts the status into the Intent
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // mStatus here is the reason loadPlaylist set, such as STALE or NOT_FOUND.
                        localIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding;

                // Expansion works on the shared playlist from an earlier load; without one the job
                // ends with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                // The ids default to 0. getStringArray(0) throws Resources.NotFoundException,
                // which is caught below and ends in ERROR_EXPANDING.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename turns saving off. A null filename with the save flag set
                // reaches savePlaylist and fails there with ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                boolean ok = true;
                // A pending cancel stops expansion before it starts, because resources stays null.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    ok = false;
                }

                Resources resources = ok && playlist != null? getResources() : null;

                Playlist expandedPlaylist = null;

                if (resources != null) {
                    mExpandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                    if (mExpandTask != null) {
                        try {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackFlags = resources.getStringArray(trackTypesResId);
                            // The expander is built from id and title only, so the other metadata
                            // is copied onto it before expand.
                            mExpandTask.description = playlist.description;
                            mExpandTask.author = playlist.author;
                            mExpandTask.imageUrl = playlist.imageUrl;
                            mExpandTask.album = playlist.album;
                            expandedPlaylist = mExpandTask.expand(files, titles, descriptions, trackFlags).build();
                        } catch (Resources.NotFoundException ex) {
                            expandedPlaylist = null;
                        }
                    }
                }

                if (mExpandTask != null && mExpandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, as do listeners and
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcasts the PLAYLIST_EXPANDED message to notify the listener
                    if (expandedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced after AudioService is notified and before
                        // listeners hear of it.
                        currentPlaylist = expandedPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }

                    // Saving runs after the EXPANDED broadcast, so listeners get PLAYLIST_EXPANDED
                    // before PLAYLIST_SAVED or the save error.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and saves whatever currentPlaylist holds, failing
                // with ERROR_SAVING when it is null.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else
            if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, while
        // onHandleIntent takes intents one by one on the worker. Cancel must therefore act here to
        // reach a job that is already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (mLoadTask != null) {
                // The loader is cancelled by setting its state directly, the expander through
                // cancel().
                mLoadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (mExpandTask != null) {
                mExpandTask.cancel();
            }
            stopSelf();
        }
        // super still queues the cancel intent, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone while the status is SAVING, so shutting down does
        // not cancel a save in progress.
        if (mStatus != PlaylistStatus.SAVING &&
                mLoadTask != null && (mLoadTask.isRunning() || mLoadTask.isPending())) {
            mLoadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (mExpandTask != null && (mExpandTask.isRunning() || mExpandTask.isPending())) {
            mExpandTask.cancel();
        }
        super.onDestroy();
    }

}
