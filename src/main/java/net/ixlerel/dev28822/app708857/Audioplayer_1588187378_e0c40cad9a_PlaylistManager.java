/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a playlist file
 * and checks its age, EXPAND rebuilds the current playlist from string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus in a volatile field
 * and in private SharedPreferences, so the static is...Expanding helpers can query progress
 * without a service instance. Results go out as local broadcasts, and loaded or expanded playlists
 * also go to AudioService. The current playlist lives in a static field shared across service
 * instances, and CANCEL is acted on in onStartCommand rather than in the queue.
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

public class Audioplayer_1588187378_e0c40cad9a_PlaylistManager extends IntentService {

	// ---[ CLASS ]---

	private static final String ACTION_PREFIX = "net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a" + ".PlaylistManager.";
	/**
	 * Name of the preferences file that holds the persisted status under PREF_STATUS.
	 */
	private static final String PREFERENCES_NAME = "net.ixlerel.dev28822.app708857" + ".Audioplayer_1588187378_e0c40cad9a" + ".PlaylistManager";
	private static final String ARG_PREFIX = "net.ixlerel.dev28822.app708857" + ".PlaylistManager.extra.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ARG_FILENAME = ARG_PREFIX + "FILENAME";
	private static final String ARG_FILES_RES_ID = ARG_PREFIX + "FILES_RES_ID";
	private static final String ARG_TITLES_RES_ID = ARG_PREFIX + "TITLES_RES_ID";
	private static final String ARG_DESCRIPTIONS_RES_ID = ARG_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String ARG_TRACK_TYPES_RES_ID = ARG_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String ARG_PLAYLIST_ID = ARG_PREFIX + "PLAYLIST_ID";
	private static final String ARG_MAX_AGE_MILLISECS = ARG_PREFIX + "MAX_AGE_MILLISECS";
	private static final String ARG_SAVE_AFTER_EXPANDING = ARG_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String ARG_STATUS = ARG_PREFIX + "STATUS";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Process-wide playlist that EXPAND and SAVE read. It is set after a successful load or
	 * expansion, or through setCurrentPlaylist, so until then those actions end in an error
	 * status.
	 */
	private static Playlist currentPlaylist = null;
	
	// ---[ METHODS ]---
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns the last persisted status, or UNKNOWN when none has been stored yet. The stored
	 * string is turned back into the enum by name, so it relies on setStatus having written a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds a LOAD intent with a max age of 0. Because loadPlaylist applies the age limit only
	 * when it is above zero, a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {

		Intent serviceIntent = new Intent( ACTION_LOAD, null, context, Audioplayer_1588187378_e0c40cad9a_PlaylistManager.class );
		serviceIntent.putExtra( ARG_FILENAME, fileName );
		serviceIntent.putExtra( ARG_MAX_AGE_MILLISECS, 0L );

		return serviceIntent;
	} // createLoadIntent
	
	public Audioplayer_1588187378_e0c40cad9a_PlaylistManager() {
		super("Audioplayer_1588187378_e0c40cad9a_PlaylistManager");
	}	
	
	// ---[ OBJECTS/FIELDS ]---
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * The fields below are volatile because onStartCommand and onDestroy touch them on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the latest load or save, kept in a field so that cancel and onDestroy can mark it
	 * CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set by a CANCEL intent; checked after loading and before and after expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Turns the load into a status: CANCELLED_LOADING or ERROR_LOADING when the loader reports so,
	 * STALE when the file is too old, FRESH otherwise, and NOT_FOUND or ERROR_LOADING on
	 * exceptions. A playlist is returned only for FRESH, after it has been passed to AudioService.
	 * Every other outcome returns null, which onHandleIntent turns into a NOT_LOADED broadcast
	 * carrying the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) {
			
			try {
				
				// Read before loading, so the time spent reading the file does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
	
				if (loader.isCancelled() || loader.hasFailed())
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING); // cancelled or error
				else {
					
					long lastModified = loader.timestamp;
					long age = now - lastModified;				
					
					// Example: with maxAgeMillis 86400000 and an age of 90000000 the result is
					// STALE. A negative age, from a timestamp later than now, is STALE too. A
					// limit of 0 rejects nothing.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}				
				}			
				
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	} // loadPlaylist
	
	/**
	 * Carries the current status name, so receivers tell cancellation from failure by the status.
	 * The file name and the playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra(ARG_STATUS, status.name());
		
		if (fileName != null)
			intent.putExtra(ARG_FILENAME, fileName);
		
		if (playlistId != null)
			intent.putExtra(ARG_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	} // broadcastError
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name is rejected with ERROR_SAVING before anything
	 * is written. Otherwise the playlist is wrapped in a loader and saved, ending either in SAVED
	 * with a saved broadcast or in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);		
		} else {

			// Set here as well as in the SAVE branch because EXPAND also calls this method. While
			// SAVING holds, onDestroy leaves the loader alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);			
			if (loader == null) return;

			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();					
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	} // savePlaylist

	private void broadcastPlaylistSaved(String fileName) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ARG_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	} // saveStatus
	
	/**
	 * Every status change goes through here, keeping the field used in broadcasts and the
	 * preference read by the static helpers in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	// ---[ IMPLEMENTATION: IntentService ]---
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, so they reach only receivers registered in this
		// app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Marks an unfinished loader CANCELLED when the service is torn down, except during
		// SAVING, so a write in progress is not abandoned.
		if
			(
				status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning())
			)
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		
		super.onDestroy();
	} // onDestroy

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;

		final String action = intent.getAction();			
			
		if (ACTION_LOAD.equals(action)) {		
		
			// LOADING is stored before the extras are checked, so isLoadingOrExpanding reports
			// true as soon as the job starts.
			setStatus(PlaylistStatus.LOADING);
			
			final String fileName = intent.getStringExtra(ARG_FILENAME);
			// A missing extra means a one-day limit; createLoadIntent always supplies 0 instead.
			final long maxAgeMillisecs = intent.getLongExtra(ARG_MAX_AGE_MILLISECS, 86400000L);

			if (fileName == null || "".equals(fileName)) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError(fileName, null);
				return;
			}
			
			Playlist playlist = this.loadPlaylist(fileName, maxAgeMillisecs);
			
			// Rechecked after the blocking load, since a CANCEL may have arrived on the main
			// thread in the meantime; it overrides whatever status the load produced.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null &&  builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			if (playlist != null) {

				if (playlist == null) return;

				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist becomes current before the broadcast, so receivers that call
				// getCurrentPlaylist see it.
				setCurrentPlaylist(playlist);
				localIntent.putExtra(ARG_FILENAME, fileName);
				localIntent.putExtra(ARG_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(localIntent);

			} else {

				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Holds the status loadPlaylist set, such as STALE or NOT_FOUND.
				localIntent.putExtra(ARG_STATUS, status.name());
				localIntent.putExtra(ARG_FILENAME, fileName);
				
				broadcastManager.sendBroadcast(localIntent);
			}
		
		} else if (ACTION_EXPAND.equals(action)) {			
			
			setStatus(PlaylistStatus.EXPANDING);			
			Playlist playlist = getCurrentPlaylist();

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = playlist.id;
			
			// Ids default to 0. getStringArray(0) throws Resources.NotFoundException, which is
			// caught below and ends in ERROR_EXPANDING unless the job was cancelled.
			final int fileNamesResId = intent.getIntExtra(ARG_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(ARG_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(ARG_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(ARG_TRACK_TYPES_RES_ID, 0);
			final String saveToFileName = intent.getStringExtra(ARG_FILENAME);
			// A null file name passes the empty-string test, so with the flag set savePlaylist is
			// still called and reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(saveToFileName) && intent.getBooleanExtra(ARG_SAVE_AFTER_EXPANDING, false);
			
			Playlist newPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {

				Resources resources = getResources();

				if (resources != null) {

					builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);

					if (builder != null) {

						try {
							String[] fileNames = resources.getStringArray(fileNamesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Metadata that the resource arrays do not supply is copied from the
							// source playlist.
							builder.description = playlist.description;
							builder.author = playlist.author;
							builder.imageUrl = playlist.imageUrl;
							builder.album = playlist.album;
							
							newPlaylist = builder.expand(fileNames, titles, descriptions, trackTypes).build();
						} catch (Resources.NotFoundException e) {
							newPlaylist = null;
						}
					}
				}
			}
					
			// A cancelled builder wins over a built playlist.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (newPlaylist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(newPlaylist);

				if (newPlaylist == null) return;

				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);				
				setCurrentPlaylist(newPlaylist);
				localIntent.putExtra(ARG_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(localIntent);
				
				// The save runs only after the EXPANDED broadcast, so receivers see that first and
				// then SAVED or an error.
				if (saveAfterExpanding)
					savePlaylist(newPlaylist, saveToFileName);
				
			} else if (!cancelled) {
				// Not reached when cancelled, because the cancelled branch above has already
				// broadcast an error.
				setStatus(PlaylistStatus.ERROR_EXPANDING);				
				broadcastError(null, playlistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(ARG_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {} // handled in onStartCommand
		
	} // onHandleIntent
	
	// ---[ OVERRIDES: Service ]---
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread when the intent arrives, before it is queued, so CANCEL can
		// stop the job onHandleIntent is running. The intent is still passed on, and
		// onHandleIntent ignores it later.
		if 	(
				intent != null &&
				ACTION_CANCEL.equals(intent.getAction())
			) {
			cancelled = true;
			
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (builder != null) builder.cancel();	
			stopSelf(); // destroy
		}

		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand
	
} // Audioplayer_1588187378_e0c40cad9a_PlaylistManager
