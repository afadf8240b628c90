/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every status change goes through
 * setStatus, which keeps the volatile field and a SharedPreferences entry in step, so the static
 * getStatus and is* queries can read progress from any component. A successful load or expand
 * stores its result in the static lastPlaylist, which EXPAND and SAVE then work on, so those
 * actions need a prior load or a setLastPlaylist call. CANCEL is acted on in onStartCommand on the
 * main thread, where it flags the running loader or expander that the worker later checks.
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

public class Audioplayer_1588172662_8b81c169b4_PlaylistManager extends IntentService {

    /**
     * Current job state, written only through setStatus; broadcastError and the NOT_LOADED
     * broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance within the process; it is replaced only
     * after a successful load or expand, so a failed load leaves the previous playlist in place
     * for a later EXPAND or SAVE.
     */
    private static Playlist lastPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark these as cancelled
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call; every result broadcast goes
     * through it and so stays within the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    public static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";    
    public static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";    
    public static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Receivers get the filename and playlist id with LOADED, only the id with EXPANDED, the
     * filename with SAVED, status and filename with NOT_LOADED, and status plus any known filename
     * or id with ERROR.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.broadcast.ERROR";
    
    public static final String ACTION_PREFIX = "net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager";
    
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    
    static final String STATUS_PREF_KEY = "STATUS";
    /**
     * The preferences file is named after the action prefix, and STATUS_PREF_KEY holds the
     * PlaylistStatus name that getStatus parses back with valueOf.
     */
    static final String PREF_NAME = ACTION_PREFIX;
    
    public Audioplayer_1588172662_8b81c169b4_PlaylistManager() {
        super("Audioplayer_1588172662_8b81c169b4_PlaylistManager");
    }

    /**
     * Adds the trailing dot, so the result is the common start of every ACTION_* string; for
     * example ACTION_LOAD is this plus "action.LOAD".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent built without
     * this extra gets the 86400000 ms (24 hour) default instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588172662_8b81c169b4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }    
    
    /**
     * Returns null when the load is cancelled, fails, is stale or the file is missing; status
     * tells these apart, except for a cancel, which leaves it at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();        
        if (this.loader == null) {
            return null;
        }
            
        Playlist playlist = null;        
        try {
            // The reference time is taken before the load, so the time spent reading the file is
            // not added to the age.
            long now = System.currentTimeMillis();                            
            this.loader.load(this, fileName);        
            // A cancel returns without setting a new status; onHandleIntent then sees
            // loader.isCancelled() and records CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: with maxAgeMillis 86400000 and a loader timestamp 90000000 ms before now,
            // elapsed is 90000000 and the result is STALE; a timestamp later than now gives a
            // negative elapsed, also STALE; with maxAgeMillis 0 neither test applies.
            long elapsed = now - this.loader.timestamp;
            if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist here, before onHandleIntent stores it as
            // lastPlaylist and broadcasts LOADED.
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
     * Reads the persisted value rather than the field, so it works from any context, even when no
     * service instance is running; an absent key yields UNKNOWN, and a stored string naming no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {        
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_PREF_KEY)) {
        	status = PlaylistStatus.valueOf(pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    private void broadcastSaved(String fileName) {
        final Intent broadcast = new Intent();                        
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);                    
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);                    
        broadcast.putExtra(EXTRA_FILENAME, fileName);              
        broadcaster.sendBroadcast(broadcast);                       
    }

    /**
     * The status extra is taken from the field, so callers set the error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {                
        final Intent broadcast = new Intent();                        
        broadcast.setAction(BROADCAST_ERROR);                    
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);                    
        broadcast.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
                                                                                         
        broadcaster.sendBroadcast(broadcast);                       
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right after
     * setStatus sees the new value; if the preferences or editor is null, only the field changes.
     */
    private void saveStatus(String key, PlaylistStatus status) {        
        final SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref == null) {
            return;
        }
        final SharedPreferences.Editor ed = pref.edit();
        if (ed == null) {
            return;
        }
        ed.putString(key, status.name());
        ed.commit();         
    }
    
    static void setLastPlaylist(Playlist playlist) {    
        lastPlaylist = playlist;        
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING with
     * an error broadcast; an IOException from save ends the same way, and only success returns
     * early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {        
        if (playlist != null && filename != null && !"".equals(filename)) {                        
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by one wrapping the playlist, so a CANCEL during the save
            // marks this loader, while onDestroy leaves it alone because the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);                            
                broadcastSaved(filename);                
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);            
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status; 
        saveStatus(STATUS_PREF_KEY, status); 
    }
    
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here, so callers waiting on a load also wait while a loaded
     * playlist is being expanded.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus stat = getStatus(ctx);
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus stat = getStatus(ctx);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {                
        super.onCreate();    
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);        
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish when the service is destroyed; a pending or running
        // load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;            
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
            
            // LOAD sets LOADING first, so getStatus reports it while the file is still being read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the playlist may be at most 86400000 ms (24 hours) old.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);                    
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);                
                    // Cancellation is checked before the result, so a playlist returned just as a
                    // CANCEL arrived is neither stored nor broadcast as loaded, and
                    // CANCELLED_LOADING is reported instead.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();                        
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);                    
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);                    
                            setLastPlaylist(playlist);                    
                            broadcast.putExtra(EXTRA_FILENAME, filename);              
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);                                                        
                            broadcaster.sendBroadcast(broadcast);                       
                        }
                    } else {
                        // NOT_LOADED carries the status that loadPlaylist left (STALE, NOT_FOUND
                        // or ERROR_LOADING), so receivers can tell why nothing was loaded.
                        final Intent broadcast = new Intent();                        
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);                    
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);                    
                        broadcast.putExtra(EXTRA_STATUS, status.name());                    
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);        
                    }                                                            
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a larger playlist from string-array resources named by the intent,
                // keeping the metadata of lastPlaylist; without a last playlist it fails at once.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist lastPlaylist = getLastPlaylist();
                if (lastPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playListId = lastPlaylist.id;
                // A missing resource id defaults to 0; getStringArray then throws
                // Resources.NotFoundException, which is caught and ends in ERROR_EXPANDING.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving; a null filename still allows it, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);                    
                    broadcastError(null, lastPlaylist.id);                
                } else if (lastPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {                
                        // The expander takes the id and title of the last playlist, and its
                        // description, author, image URL and album are copied below before expand
                        // runs.
                        this.expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);            
                        if (this.expander != null) {
                            try {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titleResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);                    
                                this.expander.description = lastPlaylist.description;
                                this.expander.author = lastPlaylist.author;
                                this.expander.imageUrl = lastPlaylist.imageUrl;
                                this.expander.album = lastPlaylist.album;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();                                
                            } catch (Resources.NotFoundException e) {
                                playlist = null;
                            }
                        }
                    }
                }
               
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playListId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);                    
                    // The service is notified with the expanded playlist before lastPlaylist
                    // is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();                        
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);                    
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);                    
                        // lastPlaylist now points at the expanded playlist, so a later SAVE or
                        // EXPAND works on it.
                        setLastPlaylist(playlist);                    
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);                                                        
                        broadcaster.sendBroadcast(broadcast);                                                       
                    }
                    // The save runs inside the same job, moving status from EXPANDED to SAVING and
                    // then to SAVED or ERROR_SAVING with its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);                    
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playListId);                
                }                                                            
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes lastPlaylist; with no playlist loaded or expanded yet, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLastPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }     
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread, so a
        // CANCEL takes effect here on the current job; the super call still queues the intent, and
        // onHandleIntent then does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;    
            }
            if (this.expander != null) {
                expander.cancel();
            }            
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);        
    }

}
