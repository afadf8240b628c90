/*
 * Loads, expands and saves a playlist on the IntentService worker thread, choosing the job by
 * intent action. Each step records a status in a volatile field and in a private SharedPreferences
 * file through setStatus, so the static getStatus and is* helpers can read it from other
 * components. Outcomes go out as local broadcasts whose actions start with ACTION_BASE. The loaded
 * or expanded playlist is kept in a static field that expand and save read, so a successful load
 * or a setCurrentPlaylist call must come first. Cancel requests arrive in onStartCommand on the
 * main thread and set flags that the worker checks after each step.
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

public class Audioplayer_1588157668_fc1388fc0d_PlaylistManager
	extends IntentService
{
	/**
	 * Shared prefix of every broadcast and intent action here, returned by getActionPrefix so
	 * receivers can match on it.
	 */
	private final static String ACTION_BASE = "net.ixlerel.dev28822.app708857.Audioplayer_1588157668_fc1388fc0d.PlaylistManager.";
	/**
	 * Status lives in its own prefs file so it outlives each service instance and can be read
	 * without a running service.
	 */
	private final static String STATUS_PREFS_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588157668_fc1388fc0d.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	// Intent Extras
	private final static String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
	private final static String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Default maximum age of a cached playlist file.
	private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours

	// Broadcast Actions
	private final static String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private final static String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";

	// Intent Actions
	private final static String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private final static String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private final static String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private final static String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

	/**
	 * Static so the playlist survives between service instances; it is set after a successful load
	 * or expansion.
	 */
	private static Playlist _currentPlaylist = null;

	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader _loader = null;
	private volatile Playlist.PlaylistExpander _expander = null;
	private volatile boolean _cancelled = false;
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager _broadcaster;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1588157668_fc1388fc0d_PlaylistManager() {
		super("Audioplayer_1588157668_fc1388fc0d_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while saving, so a save in progress is not cut off; an expander
		// is cancelled in every status.
		if (_status != PlaylistStatus.SAVING) {
			if (_loader != null) {
				if (_loader.isRunning() || _loader.isPending()) {
					_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (_expander != null) {
			if (_expander.isRunning() || _expander.isPending()) {
				_expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Max age 0 makes loadPlaylist accept any saved playlist as FRESH, whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588157668_fc1388fc0d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * Returns null for stale, missing, unreadable or cancelled files. Example: max age 86400000
	 * and a timestamp 25 hours old gives an age of 90000000, which is too large, so the status is
	 * STALE. A timestamp in the future gives a negative age, which is also STALE when the max age
	 * is positive. If the loader was cancelled without failing, no status is set here and the
	 * caller's cancel check takes over.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		_loader = new Playlist.PlaylistLoader();
		if (_loader != null) {
			PlaylistStatus s;
			try {
				// The time is taken before the load, so reading the file does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				// Try to find a saved playlist. This will throw FileNotFoundException if the file doesn't exist.
				_loader.load(this, filename);
				if (!_loader.isCancelled() && !_loader.hasFailed()) {
					// Check if cached playlist is no longer "fresh"
					final long age = now - _loader.timestamp;
					if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
						playlist = _loader.getPlaylist(this);
						s = PlaylistStatus.FRESH;
					} else {
						s = PlaylistStatus.STALE;
						setStatus(s);
						return null;
					}
					setStatus(s);
					AudioService.onPlaylistLoaded(playlist);
				} else if (_loader.hasFailed()) {
					s = PlaylistStatus.ERROR_LOADING;
					setStatus(s);
				}
			} catch (FileNotFoundException e) {
				s = PlaylistStatus.NOT_FOUND;
				setStatus(s);
			} catch (IOException e) {
				e.printStackTrace();
				s = PlaylistStatus.ERROR_LOADING;
				setStatus(s);
			}
		}
		return playlist;
	}
    
    /**
     * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
     * if the stored string is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if (null != prefs && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
   
    /**
     * The field feeds the EXTRA_STATUS of broadcasts, and the pref feeds the static queries, so
     * both must change together.
     */
    private void setStatus(PlaylistStatus status) {
		_status = status;
		saveStatusPref(STATUS_KEY, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		_broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * EXTRA_STATUS is read from _status, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Before sending out the broadcast, pass along the playlist ID if it exists.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
		if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		_broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * A null playlist, or a null or empty filename, skips saving and reports ERROR_SAVING.
	 * Replacing _loader makes onDestroy see the saving loader.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			_loader = new Playlist.PlaylistLoader(playlist);
			if (null == _loader) {
				return;
			}
			try {
				_loader.save(this, filename);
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

	/**
	 * commit writes synchronously, so a getStatus call that follows sees the new value.
	 */
	private void saveStatusPref(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		_currentPlaylist = playlist;
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Runs on the main thread, so a cancel takes effect while onHandleIntent is busy with an
     * earlier intent. The cancel intent still goes to super and later reaches onHandleIntent,
     * where nothing happens.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				_cancelled = true;
				if (_loader != null) {
					_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (_expander != null) {
					_expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}

		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default applies only when the extra is absent; createLoadIntent always
			// puts 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			if (null != filename && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any of the three cancel signals turns even a successful load into
				// CANCELLED_LOADING with an error broadcast.
				if (!_cancelled && (null == _loader || !_loader.isCancelled()) && (null == _expander || !_expander.isCancelled())) {
					if (null == playlist) {
						// The saved playlist is stale, missing or couldn't be read; signal this to the player.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// _status here is whatever loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						_broadcaster.sendBroadcast(broadcastIntent);
					} else if (null != playlist) {
						setCurrentPlaylist(playlist);

						// Let the player know that a new playlist has been set up so that it can be loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Before sending out the broadcast, pass along the playlist ID if it exists.
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						_broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				// A null or empty filename never reaches loadPlaylist.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist currentPlaylist = getCurrentPlaylist();
			String playlistId = currentPlaylist != null ? currentPlaylist.id : null;
			if (null == currentPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// A missing id stays 0, so getStringArray throws NotFoundException, expandedPlaylist
			// stays null, and the status becomes ERROR_EXPANDING.
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpand = (!"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist expandedPlaylist = null;
			if (_cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
			} else if (null != currentPlaylist) {
				Resources r = getResources();
				// _expander is assigned before the expansion starts, so a cancel in onStartCommand
				// or onDestroy can reach it.
				if (null != r && null != (_expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title))) {
					try {
						String[] files = r.getStringArray(filesId);
						String[] titles = r.getStringArray(titlesId);
						String[] descs = r.getStringArray(descsId);
						String[] tt = r.getStringArray(trackTypesId);
						Playlist.PlaylistExpander expander = _expander;
						expander.description = currentPlaylist.description;
						expander.author = currentPlaylist.author;
						expander.imageUrl = currentPlaylist.imageUrl;
						expander.album = currentPlaylist.album;
						expandedPlaylist = expander
								.expand(files, titles, descs, tt)
								.build();
					} catch (Resources.NotFoundException e) {
						expandedPlaylist = null;
					}
				}
			}

			// The expander may have been canceled, or there could have been an error.
			if (null != _expander && _expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (null != expandedPlaylist) {
				setStatus(PlaylistStatus.EXPANDED);
				// The expanded playlist is passed here; onPlaylistExpanded below makes it current.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				// Makes the expanded playlist current and broadcasts it, so a following
				// ACTION_SAVE saves the expanded version.
				onPlaylistExpanded(expandedPlaylist);
				if (saveAfterExpand) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (!_cancelled) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again or moves to ERROR_SAVING when the current playlist or
			// filename is missing.
			setStatus(PlaylistStatus.SAVING);

			Playlist currentPlaylist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	private void onPlaylistExpanded(final Playlist playlist) {
		if (null == playlist) {
			return;
		}

		// Let the player know that a new playlist has been set up so that it can be loaded.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before broadcasting, so receivers that call
		// getCurrentPlaylist get the expanded one.
		setCurrentPlaylist(playlist);
		// Before sending out the broadcast, pass along the playlist ID if it exists.
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		_broadcaster.sendBroadcast(broadcastIntent);
	}
}
