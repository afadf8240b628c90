/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Every step goes through setStatus. That method keeps the
 * current state in a volatile field and also writes it to private shared preferences, so other
 * components can poll it with readStatus, isLoading, isSaving and isExpanding. A successful load
 * or expansion is kept in a static field, and later expand and save requests read that field, so a
 * load (or setLoadedPlaylist) has to come first. Cancel requests skip the queue: onStartCommand
 * flags the running loader and expander right away and stops the service.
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
 * As an IntentService, onHandleIntent runs on a single worker thread while onStartCommand and
 * onDestroy run on the main thread, so the fields used from both sides are volatile.
 */
public class Audioplayer_1588189263_430a03274d_PlaylistManager
    extends IntentService {
	
	public static final String ACTION_LOAD = "net.ixlerel.dev28822.app708857.Audioplayer_1588189263_430a03274d.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "net.ixlerel.dev28822.app708857.Audioplayer_1588189263_430a03274d.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "net.ixlerel.dev28822.app708857.Audioplayer_1588189263_430a03274d.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "net.ixlerel.dev28822.app708857.Audioplayer_1588189263_430a03274d.PlaylistManager.action.CANCEL";
		
	public static final String BROADCAST_ERROR = "net.ixlerel.dev28822.app708857.Audioplayer_1588189263_430a03274d.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.ixlerel.dev28822.app708857.Audioplayer_1588189263_430a03274d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588189263_430a03274d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588189263_430a03274d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.ixlerel.dev28822.app708857.Audioplayer_1588189263_430a03274d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String SHARED_PREFERENCES_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588189263_430a03274d.PlaylistManager";

	/**
	 * There is one preferences key for the status, and every setStatus overwrites it, so only the
	 * latest status is kept.
	 */
	private static final String STATUS_KEY = "STATUS";

	public static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The field is static so the playlist outlives any one service instance. It is set after a
	 * successful load or expansion and read by ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * broadcastError and the not-loaded broadcast copy this value into their status extra, so it
	 * must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set by onStartCommand when an ACTION_CANCEL arrives; the load and expand branches of
	 * onHandleIntent check it.
	 */
	private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1588189263_430a03274d_PlaylistManager() {
		super("Audioplayer_1588189263_430a03274d_PlaylistManager");
	}

	/**
	 * The max age is set to 0, which loadPlaylist treats as no age limit, so intents built here
	 * never come back STALE.
	 */
	static Intent createLoadIntent(
			Context context,
			String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588189263_430a03274d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Returns SHARED_PREFERENCES_NAME plus a dot, which is the common start of every ACTION_ and
	 * BROADCAST_ name; the EXTRA_ keys use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return SHARED_PREFERENCES_NAME + ".";
	}
	
	/**
	 * Returns null whenever no playlist is read; the status left behind (STALE, NOT_FOUND,
	 * ERROR_LOADING, or LOADING on cancel) tells callers why.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAge) {

		PlaylistStatus finalStatus;
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			
			try {
				
				// The time is taken before reading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// A failed load sets ERROR_LOADING; a cancel returns without setting a status,
				// leaving LOADING for onHandleIntent to replace.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				// Example: with a limit of 86,400,000 ms (24 hours) and a file stamped 25 hours
				// earlier, the age is 90,000,000 ms, above the limit, so the result is STALE. A
				// stamp in the future gives a negative age, which is also STALE.
				long playlistAge = now - playlistLoader.timestamp;
				
				// a non-positive maxAge accepts a playlist of any age
				if (maxAge > 0L && (playlistAge < 0L || playlistAge > maxAge)) {
					finalStatus = PlaylistStatus.STALE;
					setStatus(finalStatus);
					return result;
				}
				
				result = playlistLoader.getPlaylist(this);
				finalStatus = PlaylistStatus.FRESH;
				
				setStatus(finalStatus);
				
				// The audio service hears of the playlist here, before onHandleIntent stores it
				// and sends BROADCAST_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);
				
			} catch (FileNotFoundException e) {
				
				// A missing file is kept apart from other I/O failures, so receivers can tell
				// NOT_FOUND from ERROR_LOADING through the status extra.
				finalStatus = PlaylistStatus.NOT_FOUND;
				setStatus(finalStatus);
				
			} catch (IOException e) {
				e.printStackTrace();
				finalStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(finalStatus);
			}
		}

		return result;
	}
	
	/**
	 * Reads the persisted status, so it works from any context without a reference to the running
	 * service, and gives UNKNOWN when nothing has been stored yet. The stored name is mapped back
	 * with Enum.valueOf, so it must match a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		
		if (preferences != null) {
			
			if (preferences.contains(STATUS_KEY)) {
				
				String status = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				result = Enum.valueOf(PlaylistStatus.class, status);
			}
		}
		
		return result;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1588189263_430a03274d_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
	 * an expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
		return result;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		boolean result = status == PlaylistStatus.EXPANDING;
		
		return result;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		
		if (preferences != null) {
			
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so a readStatus that follows
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so callers set the failure status first. The filename
	 * and playlist ID are added only when they are non-null.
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
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void savePlaylist(
			Playlist playlist, 
			String filename) {
		
		boolean saved = false;
		
		// A null playlist, a null filename or an empty filename skips the write and falls through
		// to ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces any loader left from an earlier load, so a later cancel or onDestroy
			// acts on this save loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
				
				try {
					
					playlistLoader.save(this, filename);
					saved = true;					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					
				} catch (IOException e) {
					// An I/O failure leaves saved false, so the check below reports ERROR_SAVING.
					e.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();

        // Every broadcast from the worker thread uses this manager, and onHandleIntent only runs
        // after onCreate has set it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		
		// While the status is SAVING the loader is not marked cancelled, so a save in progress can
		// finish. The expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			
			if (playlistLoader != null) {
				
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		if (playlistExpander != null) {
			
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(
			Intent intent) {

		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is even checked, so pollers see the
				// request as active from the start.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always supplies 0, so this default applies only to intents
				// built elsewhere.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, /* 24 hours */ 1000L * 60 * 60 * 24);
			
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAge);
				
				// A cancel makes loadPlaylist return null with LOADING still set. This check turns
				// that into CANCELLED_LOADING before any loaded or not-loaded broadcast, and it
				// also fires if the cancel flag was set after the load finished.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The playlist is stored before the broadcast goes out, so receivers that call
					// getLoadedPlaylist see the new one.
					setLoadedPlaylist(playlist);
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
					
				} else {
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra carries the reason loadPlaylist left, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
					
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				
				Playlist loadedPlaylist = Audioplayer_1588189263_430a03274d_PlaylistManager.getLoadedPlaylist();
				
				// Expansion works on the playlist loaded earlier, so without one it fails at once
				// with ERROR_EXPANDING.
				if (loadedPlaylist == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				
				final String loadedPlaylistId = loadedPlaylist.id;
				
				// A missing resource ID defaults to 0. getStringArray(0) throws
				// Resources.NotFoundException, which is caught below, leaving playlist null and
				// ending in ERROR_EXPANDING.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				int saveAfterExpanding = 0;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename turns saving off. A null filename still reads the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? 1 : 0;
				}
				
				if (!cancelled) {
					
					if (loadedPlaylist != null) {
						
						Resources resources = getResources();
						
						if (resources != null) {
							
					        // The new expander takes the loaded playlist's ID and title, and the
					        // metadata fields below are copied over so the expanded playlist keeps
					        // them.
					        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
					        
					        if (playlistExpander != null) {
						        try {
							        String [] files = resources.getStringArray(filesResId);
							        String [] titles = resources.getStringArray(titlesResId);
							        String [] descriptions = resources.getStringArray(descriptionsResId);
							        String [] trackTypes = resources.getStringArray(trackTypesResId);
						        
							        playlistExpander.description = loadedPlaylist.description;
							        playlistExpander.author = loadedPlaylist.author;
							        playlistExpander.imageUrl = loadedPlaylist.imageUrl;
							        playlistExpander.album = loadedPlaylist.album;
						        
							        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						        } catch (Resources.NotFoundException e) {
							        playlist = null;
						        }
					        }				        
						}
					}
				} else {
					// A cancel that came before expansion started is reported once, here. The
					// final else-if is then skipped because cancelled is true.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
				}
				
				// Cancellation during expand is checked before anything is published, so a
				// cancelled result never replaces the loaded playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}
				
				if (playlist != null) {
					
					// The order is status, then the audio service, then the stored playlist and
					// broadcast, then the optional save. The save moves the status on to SAVING
					// and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);					
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						setLoadedPlaylist(playlist);
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}	
					
					if (saveAfterExpanding == 1) {
						savePlaylist(playlist, filename);
					}
							
				} else if (!cancelled) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);					
					
				}
				
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// Saves whatever playlist is currently held; with none held, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
								
				savePlaylist(
						Audioplayer_1588189263_430a03274d_PlaylistManager.getLoadedPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
				
				
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
		
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// This runs on the main thread while onHandleIntent may still be busy, so it only
				// sets flags that the worker checks. stopSelf then stops the service, whose
				// onDestroy cancels the loader and expander again where needed.
				cancelled = true;
				
				if (playlistLoader != null) {
					
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
	
		return super.onStartCommand(intent, flags, startId);
	}
}
