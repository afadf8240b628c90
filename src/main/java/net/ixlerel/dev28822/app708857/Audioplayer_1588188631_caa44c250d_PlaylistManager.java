/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. setStatus records every step as a PlaylistStatus,
 * both in a volatile field and in SharedPreferences, so other components can poll progress through
 * readStatus and the isExpanding-style helpers. A successful load or expand stores its playlist in
 * the static currentPlaylist. EXPAND and SAVE both work on whatever that holds, so they need a
 * prior load or setCurrentPlaylist call. Cancel requests are handled in onStartCommand rather than
 * on the worker queue, so they reach work that is already running.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1588188631_caa44c250d_PlaylistManager extends IntentService {
    // Actions the IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_LOAD = "net.ixlerel.dev28822.app708857.Audioplayer_1588188631_caa44c250d.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.ixlerel.dev28822.app708857.Audioplayer_1588188631_caa44c250d.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.ixlerel.dev28822.app708857.Audioplayer_1588188631_caa44c250d.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand on the main thread; onHandleIntent only returns for it.
     */
    private static final String ACTION_CANCEL = "net.ixlerel.dev28822.app708857.Audioplayer_1588188631_caa44c250d.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PREFIX = "net.ixlerel.dev28822.app708857.Audioplayer_1588188631_caa44c250d.PlaylistManager.broadcast.";
    /**
     * Public so receivers can register for these actions with LocalBroadcastManager; every
     * broadcast also carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Parameters
    private static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long: an intent without it gets the one-day default, and a value of 0 turns the
     * staleness check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared preferences for storing current status info
    private static final String PREF_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588188631_caa44c250d.PlaylistManager";
    /**
     * The only key written under PREF_NAME; it holds a PlaylistStatus.name() string.
     */
    private static final String KEY_STATUS = "STATUS";

    // Currently loaded playlist
    private static Playlist currentPlaylist = null;
    // The Loader instance used by the IntentService.
    // This is kept as class member variable so that it can be cancelled.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created by EXPAND on the worker thread and cancelled from onStartCommand or onDestroy on the
     * main thread, hence volatile like loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy; the persisted copy is what the static
     * helpers see.
     */
    private volatile  PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and checked by LOAD and EXPAND on the worker; nothing
     * here resets it to false.
     */
    private volatile boolean cancelled;

    /**
     * Convenience method to create an intent for a LOAD operation.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588188631_caa44c250d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero skips the age check, so a stored playlist of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        // Strips the trailing "action.LOAD" (11 characters), leaving the namespace ending in
        // "PlaylistManager." that every ACTION_ string shares.
        return ACTION_LOAD.substring(0, ACTION_LOAD.length() - "action.LOAD".length());
    }

    public Audioplayer_1588188631_caa44c250d_PlaylistManager() {
        super("Audioplayer_1588188631_caa44c250d_PlaylistManager");
    }

    /**
     * Returns the loaded playlist or null, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING along
     * the way; on success it also passes the playlist to AudioService.onPlaylistLoaded. The loader
     * goes into the field first so a CANCEL arriving mid-load can mark it cancelled.
     */
    private Playlist loadPlaylist(String filenameOrId, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before load runs, so the time the load takes does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filenameOrId);
                // A result is built only when the loader was neither cancelled nor failed; a
                // failed load sets ERROR_LOADING, a cancelled one leaves the status as set.
                if (loader.isCancelled() == false && loader.hasFailed() == false) {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a loader timestamp 90000000 ms
                    // before now, age is 90000000, which is too old, so the result is STALE. A
                    // timestamp later than now gives a negative age and is also STALE.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                else if (loader.isCancelled() == false)
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }
        // Also reached after a cancelled load, where the status is left as LOADING for the caller
        // to replace.
        return null;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before sending, so a receiver calling getCurrentPlaylist already sees the new
        // playlist.
        currentPlaylist = playlist;
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(msgIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is STALE, NOT_FOUND or ERROR_LOADING, telling receivers why no playlist
        // came back.
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msgIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msgIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with a load, the static playlist is replaced before receivers are told.
        currentPlaylist = playlist;
        msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(msgIntent);
    }

    private void broadcastError(String filename, String id) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus first; filename and id are added
        // only when non-null.
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            msgIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(msgIntent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field serves this instance; the preference copy is what readStatus returns to code
        // outside the service.
        writeStatus(KEY_STATUS, status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            String s = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is visible
                // to readStatus as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Static, so it is shared across service instances and callers; it is null until a load, an
     * expand or setCurrentPlaylist stores one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename. Anything else, or an IOException from
     * the save, ends in ERROR_SAVING and an error broadcast carrying the filename. Success sets
     * SAVED and broadcasts it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && "".equals(filename) == false) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one built around this playlist; while the status is
            // SAVING, onDestroy leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) { e.printStackTrace(); }
            }

        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * All three helpers read the persisted status, so they reflect the last setStatus and keep
     * returning it after the service stops, until something writes again.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any broadcast; onHandleIntent runs only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any active loader tasks, but only if the playlist is not being saved.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Cancels by writing the loader's state field directly, and only when the loader has
            // not already finished.
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources res = null;

        if (intent != null) {
            final String action = intent.getAction();
            // Load Playlist
            if (ACTION_LOAD.equals(action)) {
                // Set before validation, so isLoadingOrExpanding is true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING; the error
                // broadcast carries the filename only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation takes precedence: even a fully loaded playlist is then reported as
                // CANCELLED_LOADING and is not stored in currentPlaylist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                    broadcastPlaylistLoaded(filename, playlist);
                else
                    broadcastPlaylistNotLoaded(filename);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static reference once, so the rest of the request uses one playlist
                // even if setCurrentPlaylist runs meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expanded = null;

                // A missing resource id defaults to 0. getStringArray throws
                // Resources.NotFoundException for it, and the request ends in ERROR_EXPANDING.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving, whatever the flag says. A null filename
                // passes this check, so a save is still attempted and ends in ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // After this branch expanded stays null, and the !cancelled test below then skips
                // the ERROR_EXPANDING report.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                else {
                    res = getResources();
                    if (res != null) {
                        // The PlaylistExpander instance used by the IntentService.
                        // This is kept as class member variable so that it can be cancelled.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            try {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] desc = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                // Metadata that the resource arrays do not carry is copied from
                                // the current playlist, so the expanded playlist keeps it.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.album = playlist.album;
                                expanded = expander.expand(files, titles, desc, types).build();
                            }
                            catch (Resources.NotFoundException e) { expanded = null; }
                        }
                    }
                }

                // Checked before the result, so a cancel during expand wins even if build produced
                // a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service, listeners and the static current playlist get the expanded one.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    // The save runs after the expanded broadcast, so receivers hear EXPANDED
                    // before SAVED or a save error.
                    if (saveAfterExpanding)
                        savePlaylist(expanded, filename);
                }
                else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and does its own validation; it saves whatever
                // currentPlaylist holds when this request runs.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, because onStartCommand already acted on the cancel when the
                // intent arrived.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request, before super queues the intent for
        // onHandleIntent. That is why cancellation is handled here, while earlier work may still
        // be running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
