package net.ixlerel.dev28822.app708857;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.ixlerel.dev28822.app708857.Playlist.PlaylistExpander;
import net.ixlerel.dev28822.app708857.Playlist.PlaylistLoader;
import net.ixlerel.dev28822.app708857.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves one playlist per intent on its worker thread,
 * persisting each status step so other components can query it after the service is gone, and
 * reporting results by local broadcast.
 */
public class Audioplayer_1588157846_22e392ef6c_PlaylistManager extends IntentService {
	
	private static final String SHARED_PREF_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588157846_22e392ef6c.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile; it
	 * is never reset, so once set it stays set until the service instance is destroyed.
	 */
	private volatile boolean cancelled;
	// Which loader.
	private volatile PlaylistLoader loader;
	// Which expander.
	private volatile PlaylistExpander expander;
	// Current status in the loading process.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared across service instances and with callers through the static accessors; the expand
	 * and save actions work on whatever playlist is held here.
	 */
	private static Playlist cachedPlaylist;
	
	/**
	 * Intent actions and parameter keys.
	 */
	private static final String PACKAGE = "net.ixlerel.dev28822.app708857.Audioplayer_1588157846_22e392ef6c";
	private static final String APPLICATION_PACKAGE_NAME = "net.ixlerel.dev28822.app708857";
	public static String getActionPrefix() {
		return PACKAGE + ".PlaylistManager.";
	}
	public static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	public static final String ACTION_CANCEL_LOAD_PLAYLIST = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	public static final String PARAM_FILENAME_KEY = APPLICATION_PACKAGE_NAME + ".PlaylistManager" + ".extra.FILENAME";
	public static final String PARAM_MAX_AGE_IN_MILLISECS = APPLICATION_PACKAGE_NAME + ".PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	public static final String PARAM_FILES_RES_ID = APPLICATION_PACKAGE_NAME + ".PlaylistManager" + ".extra.FILES_RES_ID";
	public static final String PARAM_TITLES_RES_ID = APPLICATION_PACKAGE_NAME + ".PlaylistManager" + ".extra.TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RES_ID = APPLICATION_PACKAGE_NAME + ".PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	public static final String PARAM_TRACK_TYPES_RES_ID = APPLICATION_PACKAGE_NAME + ".PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	public static final String PARAM_SAVE_AFTER_EXPANDING = APPLICATION_PACKAGE_NAME + ".PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
	public static final String PARAM_STATUS = APPLICATION_PACKAGE_NAME + ".PlaylistManager" + ".extra.STATUS";
	public static final String PARAM_PLAYLIST_ID = APPLICATION_PACKAGE_NAME + ".PlaylistManager" + ".extra.PLAYLIST_ID";
	/**
	 * 86,400,000 ms, used only when a load intent carries no max age extra.
	 */
	private static final long PLAYLIST_MAX_AGE_MS = 1000*60*60*24; // 1 day
	
	/**
	 * Broadcast actions and parameter keys.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public Audioplayer_1588157846_22e392ef6c_PlaylistManager() {
		super("Audioplayer_1588157846_22e392ef6c_PlaylistManager");
	}
	
	/**
	 * Builds a load request with max age 0, which loadPlaylist treats as never stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1588157846_22e392ef6c_PlaylistManager.ACTION_LOAD_PLAYLIST,
				null, context, Audioplayer_1588157846_22e392ef6c_PlaylistManager.class);
		intent.putExtra(Audioplayer_1588157846_22e392ef6c_PlaylistManager.PARAM_FILENAME_KEY, filename);
		// 0 = vazi stalno
		intent.putExtra(Audioplayer_1588157846_22e392ef6c_PlaylistManager.PARAM_MAX_AGE_IN_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the given file, unless it is older than maxAge.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Returns null whenever nothing was loaded; the reason is then in status, except after a
		// cancel, which leaves status at LOADING.
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long before = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load falls through to return null without changing status; a failed
				// load sets ERROR_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Ok, loaded.
					long age = before - loader.timestamp;
					// Allow zero or negative max age to work.
					// Treated as special value: disable automatic refresh of the playlist.
					if ( maxAge > 0)
					{
						// A negative age means the stored timestamp is later than now, which is
						// also treated as stale; for example, with a max age of 86,400,000 ms, a
						// file stamped 90,000,000 ms ago is stale.
						if ((age < 0L) || (age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					// Status goes to FRESH and AudioService is told before any broadcast is sent.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * @return The playlist cached in memory.
	 */
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	
	static void setCachedPlaylist(Playlist pl) {
		cachedPlaylist = pl;
	}

	/**
	 * Saves the playlist to the given file and reports the result.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty name skips the save and is reported as ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached both for invalid input and when save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reports that no playlist could be loaded from the given file.
	 */
	private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_STATUS, status.name());
		intent.putExtra(PARAM_FILENAME_KEY, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Result from loading a playlist.
	 * @param filename Playlist file name.
	 * @param playlist Loaded playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		// A null playlist sends nothing; a loaded playlist also replaces the cached one.
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audioplayer_1588157846_22e392ef6c_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			cachedPlaylist = playlist;
			intent.putExtra(Audioplayer_1588157846_22e392ef6c_PlaylistManager.PARAM_FILENAME_KEY, filename);
			intent.putExtra(Audioplayer_1588157846_22e392ef6c_PlaylistManager.PARAM_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Caches the expanded playlist and lets the UI know its id.
	 * @param playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audioplayer_1588157846_22e392ef6c_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			cachedPlaylist = playlist;
			intent.putExtra(Audioplayer_1588157846_22e392ef6c_PlaylistManager.PARAM_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FILENAME_KEY, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must set the status before broadcasting an error.
		intent.putExtra(PARAM_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audioplayer_1588157846_22e392ef6c_PlaylistManager.PARAM_FILENAME_KEY, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audioplayer_1588157846_22e392ef6c_PlaylistManager.PARAM_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Sets the status and makes it persistent.
	 * @param s
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		// Each change is written synchronously with commit, so a status read right after this call
		// sees it.
		saveStatus(KEY_STATUS, s);
	}
	/**
	 * Stores the status in the shared preferences.
	 * @param key
	 * @param s
	 */
	private void saveStatus(final String key, final PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, s.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * @return The persisted status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			// Throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * @return Whether the persisted status says a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return (ps == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return Whether the persisted status says a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
	}

	/**
	 * @return Whether the persisted status says a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, so the file write is left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (Audioplayer_1588157846_22e392ef6c_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audioplayer_1588157846_22e392ef6c_PlaylistManager.PARAM_FILENAME_KEY);
				// Without the extra the default is one day, unlike createLoadIntent, which sends
				// 0.
				long maxAgeInMillisecs = intent.getLongExtra(Audioplayer_1588157846_22e392ef6c_PlaylistManager.PARAM_MAX_AGE_IN_MILLISECS, Audioplayer_1588157846_22e392ef6c_PlaylistManager.PLAYLIST_MAX_AGE_MS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAgeInMillisecs);
					// A cancel from onStartCommand can arrive while loadPlaylist runs; any cancel
					// signal sends CANCELLED_LOADING instead of a result.
					if (! cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (result != null) {
							broadcastPlaylistLoaded(filename, result);
						} else {
							// Nothing.
							broadcastPlaylistNotLoaded(filename, status);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audioplayer_1588157846_22e392ef6c_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Expansion needs a playlist cached by an earlier load or by setCachedPlaylist;
				// without one it reports ERROR_EXPANDING.
				Playlist original = Audioplayer_1588157846_22e392ef6c_PlaylistManager.cachedPlaylist;
				// Get reference to loaded or last deserialized playlist.
				if (original != null) {
					String id = original.id;
					// Resource ids of the string arrays to expand.
					int filesResId = intent.getIntExtra(Audioplayer_1588157846_22e392ef6c_PlaylistManager.PARAM_FILES_RES_ID, 0);
					// The title of the audio stream.
					int titlesResId = intent.getIntExtra(Audioplayer_1588157846_22e392ef6c_PlaylistManager.PARAM_TITLES_RES_ID, 0);
					// What else to display as a description of this track.
					int descrResId = intent.getIntExtra(Audioplayer_1588157846_22e392ef6c_PlaylistManager.PARAM_DESCRIPTIONS_RES_ID, 0);
					// The type of each track.
					int trackTypesResId = intent.getIntExtra(Audioplayer_1588157846_22e392ef6c_PlaylistManager.PARAM_TRACK_TYPES_RES_ID, 0);
					// Whether to save the playlist after expanding.
					String filename = intent.getStringExtra(Audioplayer_1588157846_22e392ef6c_PlaylistManager.PARAM_FILENAME_KEY);
					// A null filename still gives true here when the save flag is set;
					// savePlaylist then rejects it as ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(Audioplayer_1588157846_22e392ef6c_PlaylistManager.PARAM_SAVE_AFTER_EXPANDING, false));
					// Expanding was cancelled before it started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,original.id);
					}
					else if (original != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new PlaylistExpander(original.id, original.title);
							if (expander != null) {
								// A missing extra defaults to 0, which is not a valid resource id,
								// so getStringArray throws Resources.NotFoundException, caught below.
								try {
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descrResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);
									// Carry over the rest from the original playlist object.
									expander.description = original.description;
									expander.author = original.author;
									expander.imageUrl = original.imageUrl;
									expander.album = original.album;
									result = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
								} catch (Resources.NotFoundException e) {
									result = null;
								}
							}
						}
					}
					// abort?
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,id);
						return;
					}
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and the cache all get the expanded playlist.
						AudioService.onPlaylistExpanded(result);
						broadcastPlaylistExpanded(result);
						if (save) {
							savePlaylist(result, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audioplayer_1588157846_22e392ef6c_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again, so this first write is redundant but harmless.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audioplayer_1588157846_22e392ef6c_PlaylistManager.cachedPlaylist,
						intent.getStringExtra(Audioplayer_1588157846_22e392ef6c_PlaylistManager.PARAM_FILENAME_KEY));
			}
			else if (Audioplayer_1588157846_22e392ef6c_PlaylistManager.ACTION_CANCEL_LOAD_PLAYLIST.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent requests run one at a
		// time, so a queued cancel would only be seen after the running job ends.
		if ((intent != null) && Audioplayer_1588157846_22e392ef6c_PlaylistManager.ACTION_CANCEL_LOAD_PLAYLIST.equals(intent.getAction())) {
			// Set the flag checked after the current step.
			cancelled = true;
			// Stop the running loader and expander.
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf ends the service, and onDestroy then cancels the loader and expander again.
			stopSelf();
		}
	    return super.onStartCommand(intent,flags,startId);
	}
	
}
