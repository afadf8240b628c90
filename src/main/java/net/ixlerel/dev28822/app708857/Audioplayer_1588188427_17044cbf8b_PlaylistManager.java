/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a local broadcast. A load reads a file through a loader, rejects it when older than a
 * maximum age and keeps it in a static current playlist. An expand builds a new playlist from four
 * string-array resources on top of that current playlist, and may then save it. A save writes the
 * current playlist to a file. Each step records a status both in a field and in shared
 * preferences, where the static queries read it. A cancel request is handled in onStartCommand on
 * the main thread, so it can flag a loader or expander while the worker thread is still running
 * it.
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

public class Audioplayer_1588188427_17044cbf8b_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives one service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist. It is replaced after a successful load or expand, an expand uses it as
     * its base, and a save writes it.
     */
    private static Playlist currentPlaylist;

    /**
     * Preferences file that holds the last status under STATUS_KEY, written by saveStatusPref and
     * read by readStatus.
     */
    private static final String PLAYLISTS_PREFS_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588188427_17044cbf8b.PlaylistManager";

    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix also exposes.
     */
    static final String ACTION_PREFIX = "net.ixlerel.dev28822.app708857.Audioplayer_1588188427_17044cbf8b.PlaylistManager.";

    private static final String EXTRA_PREFIX = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Preferences key whose value is a PlaylistStatus name.
     */
    private static final String STATUS_KEY = "STATUS";
    
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * A value of 0 or less turns the staleness check in loadPlaylist off. A request without this
     * extra gets one day (86400000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * This is honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * These four fields are written on the worker thread but read from onStartCommand and
     * onDestroy on the main thread, so they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader = null;
    
    private volatile Playlist.PlaylistExpander expander = null;
    
    /**
     * It is set only by a cancel request and never cleared, so every later load or expand handled
     * by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    public Audioplayer_1588188427_17044cbf8b_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audioplayer_1588188427_17044cbf8b_PlaylistManager");
    }
    
    /**
     * A max age of 0 disables the staleness check, so a load built here accepts a file of any age.
     * An empty filename is not rejected here; onHandleIntent rejects it.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588188427_17044cbf8b_PlaylistManager.class);       
        intent.putExtra(EXTRA_FILENAME, filename);
        
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the saver created by savePlaylist, so it is left alone while
        // the status is SAVING, letting a save run to completion.
        if (status != PlaylistStatus.SAVING && loader != null) {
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
        // IntentService can pass null when the service is restarted after its process has gone
        // away.
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is set first so isLoadingOrExpanding reports it while the file is read.
            updateStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
            // broadcastError omits a null filename, so the ERROR_LOADING broadcast may carry no
            // file.
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            Playlist p = loadPlaylist(filename, maxAge);
            
            // Success needs a playlist and no cancellation from any source; onStartCommand can
            // cancel the loader while loadPlaylist is still running.
            if (p != null && cancelled == false
                    && (loader == null || !loader.isCancelled())
                    && (expander == null || !expander.isCancelled())) {
                // Broadcast that the playlist has been loaded.
                if (p != null)  {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // It is set before the broadcast so a receiver calling getCurrentPlaylist
                    // already sees the new playlist.
                    currentPlaylist = p;
                    
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (cancelled == true
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // A cancelled loadPlaylist returns null without setting a status; the status is
                // set here instead.
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {                
                // Failure without cancellation carries the status loadPlaylist set. For example,
                // with the default max age of 86400000 ms and a file saved two days ago, the
                // status is STALE and this broadcast carries "STALE".
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            // The static is copied to a local once, so a concurrent setCurrentPlaylist cannot
            // change the base partway through.
            final Playlist p = currentPlaylist;

            if (p != null) {
                Playlist result = null;
                
                // A missing id defaults to 0, which is not a valid resource id, so getStringArray
                // throws; that is caught below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // A null filename passes this test, and savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // The arrays are not read, and result stays null, so none of the later branches
                // fire.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                } else {
                    if (p != null) {
                        final Resources res = getResources();
                        
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);

                            if (expander != null) {
                                try {
                                    // A missing array aborts the whole expand with result null,
                                    // which ends in ERROR_EXPANDING.
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The expander is built from the id and title only, so the
                                    // other metadata is copied from the base playlist.
                                    expander.description = p.description;
                                    expander.author = p.author;
                                    expander.imageUrl = p.imageUrl;
                                    expander.album = p.album;

                                    result = expander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    result = null;
                                }
                            }
                        }
                    }
                }
                
                // Cancellation is checked before the result, so a cancelled expander reports
                // CANCELLED_EXPANDING even if result is set.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                } else if (result != null)  {
                    // The order is EXPANDED status, then the AudioService notice, then the
                    // broadcast.
                    updateStatus(PlaylistStatus.EXPANDED);

                    // Notified with the expanded playlist.
                    AudioService.onPlaylistExpanded(result);

                    if (result != null)  {
                        // Broadcast that the playlist has been expanded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        currentPlaylist = result;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(result, filename);
                    }
                } else if (!cancelled) {
                    // Reached when a resource was missing or expanding gave no result without a
                    // cancel.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, p.id);
                }
            } else {
                // No current playlist exists, so a load or setCurrentPlaylist must come before an
                // expand.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);

            // A null current playlist or an empty or null filename ends in ERROR_SAVING inside
            // savePlaylist.
            final Playlist p = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(p, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();

        // This runs on the main thread as soon as the request arrives, rather than after earlier
        // requests on the worker queue.
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            
            // stopSelf() without a start id asks to stop the service regardless of other pending
            // start requests.
            stopSelf();
        }

        // Passing every intent on queues it for onHandleIntent, cancel included, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancellation, abort, staleness or I/O failure; each case except cancellation
     * records a status first.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        
        // Stored in the field so a cancel can reach it during load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The age is now minus the loader's timestamp. For example, a timestamp 90000000
                // ms old with maxAge 86400000 gives STALE. A timestamp in the future gives a
                // negative age, which is also STALE.
                final long timestamp = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load returns null without setting a status, which lets
                // onHandleIntent recognise cancellation.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                final long ageInMilliSecs = timestamp - loader.timestamp;

                if (maxAge > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAge)) {
                    updateStatus(PlaylistStatus.STALE);
                    return result;
                }

                result = loader.getPlaylist(this);
                // FRESH is recorded before AudioService is told about the loaded playlist.
                updateStatus(PlaylistStatus.FRESH);
                
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass of it.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Shared by ACTION_SAVE and save-after-expand.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        updateStatus(PlaylistStatus.SAVING);

        // The loader field now holds the saver; onDestroy skips cancelling it while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);

            // Broadcast that the playlist has been saved
            final Intent broadcastIntent = new Intent();
            
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is taken from the field, so each caller calls updateStatus before this method.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an error together with the current status
        final Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(BROADCAST_ERROR);            
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * The status is stored both in memory and in preferences, so the static queries work without a
     * reference to the service.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_KEY, status);
    }
    
    private void saveStatusPref(String key, PlaylistStatus status) {
        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences sp = getSharedPreferences(PLAYLISTS_PREFS_NAME, 0);
        final SharedPreferences.Editor ed = sp != null ? sp.edit() : null;
        
        if (ed != null) {
            ed.putString(key, status.name());
            // commit() writes synchronously on the worker thread, so readStatus sees the value
            // once this returns.
            ed.commit();
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588188427_17044cbf8b_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN when no status is stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences sp = cw.getSharedPreferences(PLAYLISTS_PREFS_NAME, 0);

        if (sp != null && sp.contains(STATUS_KEY)) {
            final String statusName = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }
    
    /**
     * Reads the persisted status, not the field, so it works when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus stat = readStatus(cw);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus stat = readStatus(cw);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
