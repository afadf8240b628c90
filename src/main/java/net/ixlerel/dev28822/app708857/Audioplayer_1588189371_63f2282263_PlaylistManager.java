/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts and a recorded status. onHandleIntent dispatches
 * on the intent action. Loading goes through loadPlaylist; expanding builds a new playlist from
 * four string-array resources plus the static current playlist; saving goes through savePlaylist,
 * which expanding may also call. Every status change passes through setStatus, which also writes
 * it to shared preferences so the static isLoading, isExpanding and isSaving helpers can read it
 * from any context. A cancel is acted on in onStartCommand, which flags the running loader and
 * expander directly.
 */
package net.ixlerel.dev28822.app708857;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588189371_63f2282263_PlaylistManager extends IntentService {
	
	/**
	 * Name of the private preferences file that holds the status under the key "STATUS";
	 * readStatus and saveStatus must open the same file.
	 */
	public static final String PREFS_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588189371_63f2282263.PlaylistManager";
	
	private static final String ACTION_BASE            = 
		"net.ixlerel.dev28822.app708857.Audioplayer_1588189371_63f2282263.PlaylistManager.action.";
	/**
	 * onHandleIntent handles these actions, except ACTION_CANCEL, which takes effect in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD             = ACTION_BASE + "LOAD";
	public static final String ACTION_SAVE             = ACTION_BASE + "SAVE";
	public static final String ACTION_EXPAND           = ACTION_BASE + "EXPAND";
	public static final String ACTION_CANCEL           = ACTION_BASE + "CANCEL";
	
	/**
	 * Extra keys use a shorter prefix than actions and broadcasts, so they do not begin with
	 * INTENT_ACTION_PREFIX.
	 */
	private static final String EXTRA_BASE             = 
		"net.ixlerel.dev28822.app708857.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME          = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_FILES_RES_ID      = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID     = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less accepts a cached playlist of any age; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	/**
	 * Read only when EXTRA_FILENAME is not the empty string; a missing filename still reaches
	 * savePlaylist, which rejects it with ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING 
		= EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID       = EXTRA_BASE + "PLAYLIST_ID";
	/**
	 * Holds a PlaylistStatus constant name, which receivers can turn back into the enum with
	 * PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS            = EXTRA_BASE + "STATUS";
	
	private static final String BROADCAST_BASE         = 
		"net.ixlerel.dev28822.app708857.Audioplayer_1588189371_63f2282263.PlaylistManager.broadcast.";
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED    = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR         = BROADCAST_BASE + "ERROR";
	
	/**
	 * ACTION_BASE and BROADCAST_BASE both begin with this string, so a receiver can match either
	 * kind by prefix.
	 */
	public static final String INTENT_ACTION_PREFIX    = 
		"net.ixlerel.dev28822.app708857.Audioplayer_1588189371_63f2282263.PlaylistManager.";
	
	/**
	 * Static, so it outlives a service instance that stops once its queue is empty; a successful
	 * load or expand sets it, as does setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread but flagged from onStartCommand and onDestroy on the main
	 * thread, hence volatile; it holds whichever loader ran last, for loading or for saving.
	 */
	private volatile Playlist.PlaylistLoader playlistTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel and never reset in this instance, so every later load or expand handled
	 * by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

    private LocalBroadcastManager mBroadcastManager;
	
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audioplayer_1588189371_63f2282263_PlaylistManager() {
		super("Audioplayer_1588189371_63f2282263_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Obtained once here; every method that broadcasts depends on it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending loader is flagged cancelled unless the recorded status is SAVING,
		// so the loader used for a save is left unflagged.
		if (status != PlaylistStatus.SAVING 
				&& playlistTask != null 
				&& (playlistTask.isRunning() || playlistTask.isPending())) {
			playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null 
				&& (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Build intent for loading a playlist. The cached playlist is accepted regardless of its age.
	 * @param context Context
	 * @param filename Filename of the playlist to load.
	 * @return Configured intent for playlist loading
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// Passing 0 as the maximum age makes loadPlaylist accept the cached file whatever its
		// timestamp; leaving the extra out would apply the one-day default instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1588189371_63f2282263_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns the prefix shared by this service's action and broadcast names.
	 * @return The prefix
	 */
	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}

	/**
	 * Uses a fresh loader kept in playlistTask so a cancel can reach it. Returns null on cancel,
	 * failure, stale data, a missing file or an I/O error. Status is set in each of these cases
	 * except a plain cancel, which onHandleIntent records afterwards.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		this.playlistTask = new Playlist.PlaylistLoader();
		if (this.playlistTask == null) {
			return playlist;
		}
		
		try {
			// The time is taken before loading, so the time spent loading does not count toward
			// the age.
			long currentTimeMillis = System.currentTimeMillis();
			this.playlistTask.load(this, filename);
			if (this.playlistTask.isCancelled() 
					|| this.playlistTask.hasFailed()) {
				if (this.playlistTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long ageMillis = currentTimeMillis - this.playlistTask.timestamp;
			// Example: with a maximum of one day (86,400,000 ms), a timestamp 90,000,000 ms old is
			// STALE. A timestamp in the future gives a negative age, which is also STALE unless
			// the maximum is zero or less.
			if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
				playlist = this.playlistTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent sends the LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				// cached playlist is older than allowed
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void sendSavedBroadcast(String outfile) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, outfile); 
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the current status so receivers can tell which step failed; filename and playlist id
	 * are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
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
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the calling thread, and its result is ignored.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				ed.commit();
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					// no file name given
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked after loading and before any result broadcast; a
					// cancelled expander left from an earlier request in this instance also
					// counts.
					if (cancelled
							|| (playlistTask != null && playlistTask.isCancelled()) 
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
					
					// Stale, missing or failed loads share this broadcast; EXTRA_STATUS (STALE,
					// NOT_FOUND, ERROR_LOADING) tells which.
					if (playlist == null) {
						// broadcast that playlist was not loaded
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
				    	i.putExtra(EXTRA_STATUS, status.name());
				    	i.putExtra(EXTRA_FILENAME, filename);
						mBroadcastManager.sendBroadcast(i);
					} 						
					else if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist changes only on success, so a failed load leaves
						// earlier EXPAND and SAVE input in place.
						currentPlaylist = playlist;
				    	i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						mBroadcastManager.sendBroadcast(i);
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The static field is read once so the whole expansion works from the same
				// playlist, even if setCurrentPlaylist replaces it meanwhile.
				final Playlist original = currentPlaylist;
				if (original == null) {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				final String originalPlaylistId = (original != null ? original.id : null);
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean isFileNameGiven = !"".equals(filename);
				final boolean saveAfterExpanding = (isFileNameGiven 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					// check if request to cancel was sent
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, (original != null ? original.id : null));
				}
				else if (original != null) {
					final Resources res = getResources();
					if (res != null) {
						// The expander gets the original id and title; the description, author,
						// image URL and album are copied only after all four arrays are read.
						this.expandTask = new Playlist.PlaylistExpander(original.id, original.title);
						if (this.expandTask != null) {
							// Resource ID 0 from a missing extra makes getStringArray throw
							// Resources.NotFoundException, caught below as ERROR_EXPANDING.
							try {
								final String[] filesContent = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expandTask.description = original.description;
								this.expandTask.author = original.author;
								this.expandTask.imageUrl = original.imageUrl;
								this.expandTask.album = original.album;
								playlist = this.expandTask.expand(filesContent, titles, descriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								playlist = null;
							}
						}
					}
				}
				
				// A cancel during expansion wins over a built playlist: nothing is reported as
				// expanded.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, originalPlaylistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// inform service of added playlist
					AudioService.onPlaylistExpanded(playlist);
					// broadcast that playlist has been expanded
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later SAVE writes
						// the expanded version.
						currentPlaylist = playlist;
				    	i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						mBroadcastManager.sendBroadcast(i);
					} 
					if (saveAfterExpanding) {
						// Saving runs on the same worker thread before the next queued intent, and
						// overwrites the EXPANDED status with SAVING and then SAVED or
						// ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else if (!cancelled) {
					// expanding produced no playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, originalPlaylistId);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String outfile = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist holds, possibly one loaded by an earlier
				// instance; null ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, outfile);
			} 
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before creating any
	 * loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null 
				|| filename == null 
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The save loader replaces playlistTask, so a cancel flags this loader; onDestroy skips it
		// while the status is SAVING.
		this.playlistTask = new Playlist.PlaylistLoader(playlist);
		if (this.playlistTask == null) {
			return;
		}
		try {
			this.playlistTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// broadcast that playlist has been saved
			sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the preference in step: the field feeds broadcasts from this instance,
	 * and the preference feeds the static queries.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus("STATUS", this.status);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistTask != null) {
					this.playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expandTask != null) {
					this.expandTask.cancel();
				}
				// onDestroy repeats the cancellation for any task still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they need no service reference and still report
	 * the last status written if the service has gone.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here, so this is true for both LOADING and EXPANDING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
