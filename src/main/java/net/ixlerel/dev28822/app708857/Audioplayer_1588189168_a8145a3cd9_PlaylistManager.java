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
 * Loads, expands and saves the current playlist in the background.
 * <p>
 * Clients can interrogate the playlist and its status through the static
 * functions getCurrentPlaylist and getStatus.
 * <p>
 * Results are reported through local broadcast Intents.
 *
 * Actions are prefixed with getActionPrefix() and Intent extras
 * are prefixed with "net.ixlerel.dev28822.app708857.PlaylistManager.".
 */
public class Audioplayer_1588189168_a8145a3cd9_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "net.ixlerel.dev28822.app708857.Audioplayer_1588189168_a8145a3cd9.PlaylistManager.";
	private static final String BROADCAST_PREFIX = "net.ixlerel.dev28822.app708857.Audioplayer_1588189168_a8145a3cd9.PlaylistManager.broadcast.";
	// SharedPreferences file and key holding the status
	private static final String PREFS_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588189168_a8145a3cd9.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	// public actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	// broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	// Extra names
	private static final String EXTRA_PREFIX =
			"net.ixlerel.dev28822.app708857.PlaylistManager.extra.";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// default maximum age of a persisted playlist: 24 hours
	// (i.e 86,400,000 milliseconds)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
    
    /** The current Playlist */
    private static Playlist currentPlaylist = null;
    /** Status of the loader/expander */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** The most recently created loader, used for loading and saving */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    /** The most recently created expander */
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /** Set to true when we receive a cancel Intent */
    private volatile boolean cancelled = false;
    /** Broadcast Intent manager */
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1588189168_a8145a3cd9_PlaylistManager() {
        super("Audioplayer_1588189168_a8145a3cd9_PlaylistManager");
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel is acted on here rather than queued, because a queued cancel would only run
            // after the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while onHandleIntent may be busy on the worker thread,
                // so this flag is how an in-progress load or expand learns it was cancelled.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also triggers onDestroy, which cancels any loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never cancelled here, so a partly written playlist file is not
        // left behind by a stop request.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isRunning() ||
                playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() ||
                playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * @return The current playlist, or null if there is none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Is the playlist currently expanding?
     * <p>
     * The status is backed by SharedPreferences, which only setStatus
     * writes to.
     * 
     * @param ctx
     * @return True if the playlist is currently expanding
     */
    static boolean isExpanding(ContextWrapper ctx) {
    	return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist currently loading?
     * <p>
     * The status is backed by SharedPreferences, which only setStatus
     * writes to.
     * 
     * @param ctx
     * @return True if the playlist is currently loading or expanding
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING ||
        		status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist currently saving?
     * <p>
     * The status is backed by SharedPreferences, which only setStatus
     * writes to.
     * 
     * @param ctx
     * @return True if the playlist is currently saving or expanding
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING ||
        		status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an Intent asking the PlaylistManager to load a playlist;
     * the result is reported with the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcasts.
     * 
     * @param ctx
     * @param filename The name of the file from which to load the playlist
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // The maximum age of 0 set below means a load started from this Intent never reports
        // STALE.
        Intent intent = new Intent(ctx, Audioplayer_1588189168_a8145a3cd9_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 means the persisted playlist never goes stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Save a Playlist
     * @param playlist to save
     * @param filename to save playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean broadcastError = false;
    	// A null playlist or a null or empty filename is reported as ERROR_SAVING without a SAVING
    	// status first.
    	if (playlist != null && filename != null &&
    			!"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader != null) {
    			try {
    				playlistLoader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(filename);
    			} catch (IOException e) {
    				e.printStackTrace();
    				broadcastError = true;
    			}
    		}
    	} else {
    		broadcastError = true;
    	}
    	if (broadcastError) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		// The filename is passed even when it is null; broadcastError leaves out null extras.
    		broadcastError(filename, null);
    	}
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs =
                		intent.getLongExtra(
                				EXTRA_MAX_AGE_MILLISECS,
                				DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
	                Playlist newPlaylist = loadPlaylist(
	                		filename, maxAgeMs);
	                // A cancel arriving during the load is checked only after loadPlaylist
	                // returns, so the result of a cancelled load is discarded rather than
	                // broadcast.
	                if (cancelled ||
	                		(playlistLoader != null &&
	                			playlistLoader.isCancelled()) ||
	                		(playlistExpander != null &&
	                			playlistExpander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                } else {
		            	if (newPlaylist != null) {
		            		// let clients know there is now a playlist to use
		            		broadcastPlaylistLoaded(newPlaylist, filename);
		            	} else {
		            		// The status passed here is the one loadPlaylist last set, such as
		            		// STALE or NOT_FOUND, so clients can tell why nothing was loaded.
		            		broadcastPlaylistNotLoaded(filename, status);
		            	}
	                }
            	} else {
            		// a null or empty filename cannot be loaded
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = getCurrentPlaylist();
            	if (playlist != null) {
	            	String playlistId = playlist.id;
	            	// A missing resource id defaults to 0, which getStringArray rejects with
	            	// Resources.NotFoundException, so all four ids must be supplied.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);	
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// An empty filename turns saving off, while a null one does not; savePlaylist
	            	// then rejects null itself and reports ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	Playlist expandedPlaylist = null;
	            	
	            	// cancelled is set by a cancel Intent in onStartCommand
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            	} else if (playlist != null) {
	            		Resources res = getResources();
	            		if (res != null) {
		            		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		            		if (playlistExpander != null) {
		            			try {
		            				String [] files = res.getStringArray(filesResId),
		            								titles = res.getStringArray(titlesResId),
		            								descriptions = res.getStringArray(descriptionsResId),
		            								trackTypes = res.getStringArray(trackTypesResId);
		            				playlistExpander.description = playlist.description;
		            				playlistExpander.author = playlist.author;
		            				playlistExpander.imageUrl = playlist.imageUrl;
		            				playlistExpander.album = playlist.album;
		            				expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		            			} catch (Resources.NotFoundException e) {
		            				expandedPlaylist = null;
		            			}
		            		}
	            		}
	            	}
	            	// Since cancel is called from another thread, tell a
	            	// cancelled expansion apart from a failed one
	            	if ((playlistExpander != null && playlistExpander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	} else if (expandedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService and clients receive the expanded playlist, which also
	            		// becomes the current playlist.
	            		AudioService.onPlaylistExpanded(expandedPlaylist);
            			broadcastPlaylistExpanded(expandedPlaylist);
            			if (saveAfterExpanding) {
            				savePlaylist(expandedPlaylist, filename);
            			}
	            	} else if (!cancelled) {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
                
            } else if (ACTION_SAVE.equals(action)) {
            	// The status is set to SAVING before the current playlist is read, so isSaving
            	// reports true even if savePlaylist then fails.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = getCurrentPlaylist();
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is read from SharedPreferences rather than the instance field, so it can be
        // queried without a running service and survives process restarts.
        SharedPreferences sp = ctx.getSharedPreferences(
        		PREFS_NAME,
        		Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
        	// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
        	// constant.
        	status = PlaylistStatus.valueOf(sp.getString(
							        			KEY_STATUS,
							        			PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus s) {
        this.status = s;
        saveStatus(KEY_STATUS, s);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
        				PREFS_NAME,
                                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so a client that reads the status right after a
                // broadcast sees the new value.
                ed.commit();
            }
        }
    }

    /**
     * Just load a Playlist from disk and convert it to a real playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        // Stored in the field rather than a local so a cancel from onStartCommand or onDestroy can
        // reach this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
	        try {
		        // The time is taken before loading, so the age is measured from when the load
		        // began, not from when it finished.
		        long now = System.currentTimeMillis();
		        playlistLoader.load(this, filename);
		        // A cancelled load returns null without changing the status, which is
		        // left as LOADING.
		        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
			        long age = now - playlistLoader.timestamp;
			        // age is negative if the clock has been changed
			        if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
			        	setStatus(PlaylistStatus.STALE);
			        } else {
			        	playlist = playlistLoader.getPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
			        	// Notify AudioService of the loaded playlist
			        	AudioService.onPlaylistLoaded(playlist);
			        }
		        } else if (!playlistLoader.isCancelled()) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
		        }
	        } catch (FileNotFoundException e) {
	        	// FileNotFoundException extends IOException, so this catch must stay ahead of the
	        	// general one to report NOT_FOUND separately.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is updated before the broadcast is sent, so receivers that call
        // getCurrentPlaylist see the new one.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries whatever setStatus stored last, so setStatus must be called
        // before this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }
}
