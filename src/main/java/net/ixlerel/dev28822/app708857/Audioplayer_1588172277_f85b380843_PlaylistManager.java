/*
 * Runs playlist loading, saving and expanding as background work in an intent service. Each step's
 * status is written to shared preferences, so any component can query it through the static
 * readers without binding to the service. onHandleIntent takes load, save and expand intents one
 * at a time: it calls loadPlaylist or savePlaylist, or builds a larger list with a
 * PlaylistExpander, and reports the outcome by local broadcast. A loaded or expanded playlist is
 * kept in a static field that the save and expand steps read. A cancel intent is acted on in
 * onStartCommand, before the intent is queued, so it can reach work already in progress.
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

public class Audioplayer_1588172277_f85b380843_PlaylistManager extends IntentService {

    static final String ACTION_LOAD = "net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.action.LOAD";

    /**
     * Private preferences file that holds the status under KEY_STATUS. setStatus writes it and
     * readStatus reads it, so the status outlives the service instance.
     */
    static final String PREFERENCES = "net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager";
    static final String KEY_STATUS = "STATUS";

    static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RESID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RESID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RESID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RESID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";

    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Static, so it outlives each service instance. Only a successful load or expand, or
     * setCurrentPlaylist, replaces it.
     */
    private static Playlist sCurrentPlaylist;
    static final String MESSAGE_PLAYLIST_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String MESSAGE_PLAYLIST_NOT_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String MESSAGE_SAVED = "net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String MESSAGE_ERROR = "net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.broadcast.ERROR";
    static final String MESSAGE_PLAYLIST_EXPANDED = "net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String ACTION_SAVE = "net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.action.EXPAND";

    /**
     * The action of an intent using which to cancel expanding or saving of a playlist.
     */
    static final String ACTION_CANCEL = "net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.action.CANCEL";

    /**
     * These fields are volatile because onStartCommand and onDestroy change them on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader mLoader;

    private volatile Playlist.PlaylistExpander mExpander;

    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Nothing in this class clears this flag. After a cancel, any later load or expand handled by
     * this instance is reported as cancelled.
     */
    private volatile boolean mCancelled;

    public Audioplayer_1588172277_f85b380843_PlaylistManager() {
        super("Audioplayer_1588172277_f85b380843_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check in loadPlaylist off, so a file loaded through this intent
     * is accepted however old it is.
     */
    static Intent loadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588172277_f85b380843_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Matches the start of the action and broadcast names above, though not the extra names or the
     * preferences name.
     */
    public static String getPrefix() {
        return "net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.";
    }

    /**
     * Returns null when the file is missing, unreadable, stale or the loader ends cancelled or
     * failed; the status is set in every case except the cancelled one, where it stays
     * LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // A new loader is made for each call and stored in the field, so onStartCommand and
        // onDestroy can mark the one in use as cancelled.
        mLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (mLoader != null) {
            PlaylistStatus status;
            try {
                long startTime = System.currentTimeMillis();
                mLoader.load(this, fileName);
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    // Age is measured from just before the load began. For example, with maxAge
                    // 86400000 and a file stamped 90000000 ms before that, age is 90000000, which
                    // exceeds maxAge, so the result is STALE and null is returned.
                    long age = startTime - mLoader.timestamp;
                    // A positive maxAge rejects playlists that are older than it or dated in the future.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = mLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service hears of the playlist here, before onHandleIntent checks
                    // for cancellation and before sCurrentPlaylist is set.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (mLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MESSAGE_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status sent is the one setStatus last stored, so each caller sets the status before
     * calling this. The file name and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MESSAGE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the stored status is in place before the caller goes on to
     * broadcast.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588172277_f85b380843_PlaylistManager.sCurrentPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING with an error broadcast when the playlist is null or the name is null
     * or empty. Otherwise it saves through a loader that wraps the playlist and broadcasts either
     * MESSAGE_SAVED or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Stored in mLoader like a load. onDestroy leaves it alone while the status is SAVING,
            // but a cancel intent in onStartCommand still marks it cancelled.
            mLoader = new Playlist.PlaylistLoader(playlist);
            if (mLoader == null) {
                return;
            }

            try {
                mLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the in-memory copy, used in broadcasts, and the stored copy, read by the static
     * checks, the same.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        saveStatus(KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * These checks read the stored status rather than mStatus, so they work from any context
     * without a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through the app-local manager, so only receivers registered with it in
        // this process get them.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled unless the status is SAVING. A pending or
        // running expander is always cancelled.
        if (mStatus != PlaylistStatus.SAVING && mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
            mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. Each action first sets a starting status,
     * then does its work and reports by local broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the max age is 86400000 ms, one day. loadIntent passes 0 instead,
                // which turns the check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAge);
                // A cancel can arrive on the main thread while loading runs, so it is checked
                // here. A cancelled loader makes loadPlaylist return null with the status still
                // LOADING, and this branch replaces that status with CANCELLED_LOADING.
                if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(MESSAGE_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on a successful load that was not
                        // cancelled.
                        sCurrentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(MESSAGE_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason loadPlaylist stored, such as NOT_FOUND or STALE.
                    broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    mLocalBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever sCurrentPlaylist holds at this moment. If nothing has set it,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(sCurrentPlaylist, fileName);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so the same playlist is used throughout, even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist currentPlaylist = sCurrentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // Resource ids default to 0. getStringArray then throws
                // Resources.NotFoundException, which is caught below and treated as a failed
                // expansion.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs the flag and a name that is not the empty string. A
                // null name still passes here and is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                playlist = null;
                // If a cancel was already received, no expander is built and the result stays
                // null, so the !mCancelled test below skips the ERROR_EXPANDING report.
                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before the arrays are read, so a
                        // cancel that arrives during the build can reach it.
                        mExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (mExpander != null) {
                            try {
                                final String[] newFiles = resources.getStringArray(filesResId);
                                final String[] newTitles = resources.getStringArray(titlesResId);
                                final String[] newDescriptions = resources.getStringArray(descrsResId);
                                final String[] newTrackTypes = resources.getStringArray(typesResId);
                                final Playlist.PlaylistExpander expander = mExpander;
                                // The current list's details carry over; expand adds the new arrays.
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.album = currentPlaylist.album;
                                playlist = expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                            } catch (Resources.NotFoundException e) {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                }

                // A cancel that reached the expander during the build takes priority over any
                // playlist it returned.
                if (mExpander != null && mExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told with the expanded playlist object, before
                    // sCurrentPlaylist is replaced by it.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(MESSAGE_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sCurrentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the expanded broadcast and on the same thread, so
                    // MESSAGE_SAVED or an error follows MESSAGE_PLAYLIST_EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else if (!mCancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set on the main thread while the worker may be mid-task, so the worker's checks
                // after loading or expanding can see it.
                mCancelled = true;
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on here and queued, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
