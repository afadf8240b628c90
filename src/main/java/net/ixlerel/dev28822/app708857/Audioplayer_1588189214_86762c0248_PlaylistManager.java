/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is kept both in mStatus and in shared preferences, so other
 * components can poll it through readStatus and the isLoading, isExpanding and isSavingOrExpanding
 * helpers. Results go out as local broadcasts, and a successful load or expand also replaces the
 * static current playlist that getLoadedPlaylist returns and that expand and save work from.
 * Cancel intents are caught in onStartCommand, on the main thread; it sets mCancelled and cancels
 * the active loader or expander, and the worker checks for that after its long call returns.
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

/**
 * An {@link IntentService} subclass for handling intents in a service on a
 * separate handler thread.
 */
public class Audioplayer_1588189214_86762c0248_PlaylistManager extends IntentService {
    /**
     * Action strings share this prefix, which getActionPrefix exposes; onHandleIntent compares
     * whole actions with equals, so an action with any other suffix does nothing.
     */
    private static final String ACTION_PREFIX = "net.ixlerel.dev28822.app708857." + "Audioplayer_1588189214_86762c0248" + ".PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Keys for incoming extras; EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID are also reused
     * as keys on the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Actions of the local broadcasts; every broadcast helper adds CATEGORY_DEFAULT, so receivers
     * can filter on it.
     */
    static final String BROADCAST_PREFIX = "net.ixlerel.dev28822.app708857." + "Audioplayer_1588189214_86762c0248" + ".PlaylistManager.broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager mBroadcastManager;

    // current playlist
    private static Playlist mLoadedPlaylist;
    /**
     * Static, so it is shared with the rest of the app and outlives a service instance; it stays
     * null until the first successful load or expand is broadcast.
     */
    static Playlist getLoadedPlaylist() {
        return mLoadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        mLoadedPlaylist = loadedPlaylist;
    }

    // status
    private static final String PREFS_NAME = "net.ixlerel.dev28822.app708857." + "Audioplayer_1588189214_86762c0248" + ".PlaylistManager";
    /**
     * Key under which setStatus stores the status enum's name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and replace these fields.
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoader;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;
    /**
     * Only ever set to true, by a cancel intent, and it then stays set for the rest of this
     * service instance.
     */
    private volatile boolean mCancelled;
    /**
     * In-memory copy of the status; broadcastError and broadcastPlaylistNotLoaded send its name in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    
    /**
     * Returns UNKNOWN when the preferences are missing or hold no status key; otherwise it parses
     * the stored enum name with valueOf. Mode 0 is MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusText = PlaylistStatus.UNKNOWN;
        SharedPreferences page = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (page != null && page.contains(PREF_STATUS)) {
            statusText = PlaylistStatus.valueOf(page.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return statusText;
    }
    
    /**
     * Writes both copies so that mStatus and what readStatus returns to other components stay in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        saveStatus(PREF_STATUS, status);
    }
    
    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so the new status is stored before the handler
                // moves to its next step.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusText = readStatus(contextWrapper);
        return statusText == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus statusText = readStatus(contextWrapper);
        // An expand also counts as loading here, so callers treat EXPANDING as busy too.
        return statusText == PlaylistStatus.LOADING || statusText == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusText = readStatus(contextWrapper);
        return statusText == PlaylistStatus.SAVING || statusText == PlaylistStatus.EXPANDING;
    }
    
    public Audioplayer_1588189214_86762c0248_PlaylistManager() {
        // The name passed to super is used for the worker thread.
        super(Audioplayer_1588189214_86762c0248_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running load is marked
        // CANCELLED. A running expand is cancelled whatever the status.
        if (mStatus != PlaylistStatus.SAVING) {
            if (mPlaylistLoader != null) {
                // cancel playlist loading
                if (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning()) {
                    mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading
                }
            }
        }
        if (mPlaylistExpander != null) {
            // cancel playlist expanding
            if (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning()) {
                mPlaylistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads without
     * error is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588189214_86762c0248_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // try to load playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 hours (86,400,000 ms); createLoadIntent always
                // sets it to 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);

                // A missing or empty filename ends the request with ERROR_LOADING and an error
                // broadcast, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // Checked after loadPlaylist returns, so a cancel that arrived during the load
                // wins even if a playlist was built; that playlist is then neither broadcast nor
                // stored as mLoadedPlaylist.
                if (mCancelled || (mPlaylistLoader != null && mPlaylistLoader.isCancelled()) || (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // broadcast result of loading
                    broadcastPlaylistLoaded(playlist, filename);
                }
                else {
                    // loading failed
                    if (mStatus == PlaylistStatus.LOADING) {
                        // loadPlaylist may already have set a more specific status such as STALE,
                        // NOT_FOUND or ERROR_LOADING, which the not-loaded broadcast then carries;
                        // only a load that failed without an exception still reads LOADING and is
                        // turned into ERROR_LOADING here.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // broadcast result of loading
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // try to expand currently loaded playlist
                final Playlist currentPlaylist = mLoadedPlaylist;
                Resources res;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                
                // Expanding works on the current playlist, so without one the request ends with
                // ERROR_EXPANDING.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                final String playlistId = currentPlaylist.id;
                // Each array id defaults to 0 when absent; getStringArray then throws
                // NotFoundException, which is caught below and leaves playlist null, giving
                // ERROR_EXPANDING.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean _saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Saving happens only when requested and the filename is not empty; a null
                // filename still passes here, but savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = _saveAfterExpanding && !"".equals(filename);
                Playlist playlist = null;

                // A cancel received before this point skips the expand entirely and reports
                // CANCELLED_EXPANDING with the playlist id.
                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                }
                else if (currentPlaylist != null && (res = getResources()) != null) {
                    // The expander is seeded with the current id and title, and the other metadata
                    // is copied across before expand, so the built playlist keeps them.
                    mPlaylistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (mPlaylistExpander != null) {
                        try {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);

                            mPlaylistExpander.description = currentPlaylist.description;
                            mPlaylistExpander.author = currentPlaylist.author;
                            mPlaylistExpander.imageUrl = currentPlaylist.imageUrl;
                            mPlaylistExpander.album = currentPlaylist.album;

                            // The four arrays are passed in together to expand, and build produces
                            // the new playlist.
                            playlist = mPlaylistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        catch (Resources.NotFoundException e) {
                            playlist = null;
                        }
                    }
                }

                // A cancel during expand overrides any playlist that was built, so nothing is
                // stored, broadcast or saved.
                if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                    // expanding cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }
                
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told about the expanded playlist; it is stored as the current
                    // one through the broadcast that follows.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    // broadcast result of expanding
                    broadcastPlaylistExpanded(playlist);
                    
                    // The save runs only after the expanded playlist has become current through
                    // the broadcast, on the same worker thread.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else if (!mCancelled) {
                    // When mCancelled was set before expanding, the error was already broadcast by
                    // the earlier branch, so this branch does not send a second one.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // expanding failed
                    // broadcast result of expanding
                    broadcastError((String) null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // With no loaded playlist or no filename, savePlaylist replaces this SAVING status
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // save current playlist
                savePlaylist(mLoadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handling cancel here, before super queues the intent, lets it reach the running job
            // at once instead of waiting behind it; the intent is still queued and later reaches
            // the empty CANCEL branch.
            if (ACTION_CANCEL.equals(action)) {
                // cancel running tasks
                mCancelled = true;
                if (mPlaylistLoader != null) {
                    mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the file through a fresh loader kept in mPlaylistLoader, so a cancel can reach it,
     * then accepts or rejects the data by age. It returns null after a cancel, a failure, a stale
     * file or an exception, leaving the matching status set.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        mPlaylistLoader = new Playlist.PlaylistLoader();
        if (mPlaylistLoader != null) {
            try {
                long t0 = System.currentTimeMillis();

                mPlaylistLoader.load(this, filename);

                if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.hasFailed()) { // loading not cancelled
                    // Example: t0 = 10,000,000 and timestamp = 9,000,000 gives an age of 1,000,000
                    // ms, which passes with the 24-hour limit but is stale with a 500,000 ms
                    // limit; a negative age, where the timestamp is later than t0, is also stale.
                    long fileAge = t0 - mPlaylistLoader.timestamp;
                    // with a positive max age, a file older than it (or dated in the future) is stale
                    boolean doLoadPlaylist = maxAgeMillisecs > 0 ? !(fileAge < 0 || fileAge > maxAgeMillisecs) : true;
                    
                    if (!doLoadPlaylist) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    
                    // build playlist from the loaded data
                    Playlist playlist = mPlaylistLoader.getPlaylist(this);
                    
                    // The status becomes FRESH and AudioService is told before returning; storing
                    // the playlist as current happens later, in broadcastPlaylistLoaded.
                    setStatus(PlaylistStatus.FRESH);
                    
                    AudioService.onPlaylistLoaded(playlist);
                    
                    return playlist;
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Wraps the playlist in a loader that writes it to the file; it replaces mPlaylistLoader, so a
     * cancel intent reaches it, while onDestroy leaves it alone because the status is SAVING.
     */
    private void savePlaylist(Playlist currentPlaylist, final String filename) {
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);

        mPlaylistLoader = new Playlist.PlaylistLoader(currentPlaylist);
        if (mPlaylistLoader == null) {
            return;
        }

        try {
            mPlaylistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            // broadcast success
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The playlist is stored as current before sending, so receivers that call getLoadedPlaylist
     * get the new one.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            mLoadedPlaylist = playlist;
            
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            
            // send the broadcast
            mBroadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, mStatus.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        
        // send the broadcast
        mBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // As with loading, the expanded playlist becomes current before receivers are told.
            mLoadedPlaylist = playlist;

            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            // send the broadcast
            mBroadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        // send the broadcast
        mBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The status comes from mStatus, so callers set it first; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        // send the broadcast
        mBroadcastManager.sendBroadcast(localIntent);
    }

}
