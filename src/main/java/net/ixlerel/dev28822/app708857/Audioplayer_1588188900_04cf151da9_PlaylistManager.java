/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome through local broadcasts. Each
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, so the
 * static readStatus, isLoading, isExpanding and isSaving helpers can check progress from any
 * ContextWrapper. The last loaded or expanded playlist is kept in a static field that the expand
 * and save actions read, so they need an earlier load or setLoadedPlaylist call in the same
 * process. Cancel intents are handled in onStartCommand on the main thread, which sets flags that
 * the worker checks after each long step.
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

public class Audioplayer_1588188900_04cf151da9_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate; every broadcast this class sends goes through this app-local manager.
	 */
	private LocalBroadcastManager
			  broadcastManager;
	@SuppressWarnings("FieldCanBeLocal")
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Static, so the playlist stays available to later intents and to other classes after this
	 * service instance is destroyed.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Mirrors the value last written to preferences; error and not-loaded broadcasts send its name
	 * in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel intent, and nothing here clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * onHandleIntent and onStartCommand dispatch on these; each starts with the string returned by
	 * getActionPrefix.
	 */
	private static final String
			  ACTION_LOAD_ = "net.ixlerel.dev28822.app708857.Audioplayer_1588188900_04cf151da9.PlaylistManager.action.LOAD",
			  ACTION_SAVE = "net.ixlerel.dev28822.app708857.Audioplayer_1588188900_04cf151da9.PlaylistManager.action.SAVE",
			  ACTION_EXPAND = "net.ixlerel.dev28822.app708857.Audioplayer_1588188900_04cf151da9.PlaylistManager.action.EXPAND",
			  ACTION_CANCEL = "net.ixlerel.dev28822.app708857.Audioplayer_1588188900_04cf151da9.PlaylistManager.action.CANCEL";
	/**
	 * Each broadcast is sent with CATEGORY_DEFAULT, so receivers' filters must accept that
	 * category.
	 */
	private static final String
			  BROADCAST_PLAYLIST_LOADED_ = "net.ixlerel.dev28822.app708857.Audioplayer_1588188900_04cf151da9.PlaylistManager.broadcast.PLAYLIST_LOADED",
			  BROADCAST_PLAYLIST_NOT_LOADED_ = "net.ixlerel.dev28822.app708857.Audioplayer_1588188900_04cf151da9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			  BROADCAST_PLAYLIST_EXPANDED = "net.ixlerel.dev28822.app708857.Audioplayer_1588188900_04cf151da9.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			  BROADCAST_PLAYLIST_SAVED = "net.ixlerel.dev28822.app708857.Audioplayer_1588188900_04cf151da9.PlaylistManager.broadcast.PLAYLIST_SAVED",
			  BROADCAST_ERROR_ = "net.ixlerel.dev28822.app708857.Audioplayer_1588188900_04cf151da9.PlaylistManager.broadcast.ERROR";
	private static final String
			  EXTRA_FILENAME_ = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
			  EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS",
			  EXTRA_FILES_RES_ID_ = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID",
			  EXTRA_TITLES_RES_ID_ = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID",
			  EXTRA_DESCRIPTIONS_RES_ID_ = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			  EXTRA_TRACK_TYPES_RES_ID_ = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			  EXTRA_PLAYLIST_ID_ = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID",
			  EXTRA_SAVE_AFTER_EXPANDING_ = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			  EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file name, and the key under which the status is stored as its enum name.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME =
			  "net.ixlerel.dev28822.app708857.Audioplayer_1588188900_04cf151da9.PlaylistManager",
			  STATUS = "STATUS";

	public Audioplayer_1588188900_04cf151da9_PlaylistManager() {
		super("Audioplayer_1588188900_04cf151da9_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any file that loads is
	 * accepted. Load intents without this extra get the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD_, null, context, Audioplayer_1588188900_04cf151da9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME_, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string above, but not the EXTRA_ keys,
	 * which use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "net.ixlerel.dev28822.app708857.Audioplayer_1588188900_04cf151da9.PlaylistManager.";
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME_, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status name, which tells receivers which stage failed. Filename and id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR_);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME_, filename);
		if (null != id)
			intent.putExtra(EXTRA_PLAYLIST_ID_, id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null on staleness, load failure, cancellation or a missing file, and status records
	 * which case happened. Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
	 * objectAge exceeds maxAge, so the result is STALE and null. A timestamp later than now gives
	 * a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (null != loadTask) {
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// age.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					long objectAge = now - loadTask.timestamp;
					if (maxAgeMillisecs > 0) {
						if ((objectAge < 0) || (objectAge > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loadTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it and
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loadTask.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader stored in loadTask. While status is SAVING, onDestroy
	 * does not cancel it. A null playlist or a null or empty filename gives ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((null == playlist) || (null == filename) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (null == loadTask)
			return;
		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		final SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sp) {
			final SharedPreferences.Editor spe = sp.edit();
			if (null != spe) {
				spe.putString(key, playlistStatus.name());
				// commit writes synchronously, so the new status is persisted by the time
				// setStatus returns.
				spe.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key was never written. Stored values come from name(), so valueOf
	 * maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusRet = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sp) {
			if (sp.contains(STATUS)) {
				String status = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				statusRet = PlaylistStatus.valueOf(status);
			}
		}
		return statusRet;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1588188900_04cf151da9_PlaylistManager.loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any onHandleIntent call, so the manager is ready for every branch that
		// broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel background tasks when the service is destroyed, but always allow SAVING to complete
		if ((status != PlaylistStatus.SAVING) && (null != loadTask) && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Expansion is cancelled whatever the status, unlike the loader above.
		if (null != expandTask) {
			if (expandTask.isPending() || expandTask.isRunning())
				expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread for one queued intent at a time; a null intent does nothing.
		if (intent != null) {
			String playlistFilename, destFilename;
			Playlist
					  playlist = null;
			final String action = intent.getAction();
			if (ACTION_LOAD_.equals(action)) {
				// LOADING is stored before the filename is validated, so isLoading reports true as
				// soon as work starts.
				setStatus(PlaylistStatus.LOADING);
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME_);
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; createLoadIntent overrides it with
				// 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((null == playlistFilename) || ("".equals(playlistFilename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				playlist = loadPlaylist(playlistFilename, maxAge);
				// if service was cancelled while waiting for the load, bail out
				if (cancelled || ((null != loadTask) && (loadTask.isCancelled())) || ((null != expandTask) && (expandTask.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				final Intent INFOintent = new Intent();
				if (null != playlist) {
					// The playlist is stored statically before the broadcast, so a receiver
					// calling getLoadedPlaylist gets this playlist.
					setLoadedPlaylist(playlist);
					INFOintent.setAction(BROADCAST_PLAYLIST_LOADED_);
					INFOintent.addCategory(Intent.CATEGORY_DEFAULT);
					INFOintent.putExtra(EXTRA_FILENAME_, playlistFilename);
					INFOintent.putExtra(EXTRA_PLAYLIST_ID_, playlist.id);
					broadcastManager.sendBroadcast(INFOintent);
				} else {
					INFOintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_);
					INFOintent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is STALE, NOT_FOUND or ERROR_LOADING, as set in loadPlaylist.
					INFOintent.putExtra(EXTRA_STATUS, status.name());
					INFOintent.putExtra(EXTRA_FILENAME_, playlistFilename);
					broadcastManager.sendBroadcast(INFOintent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on a playlist that was already loaded or set.
				playlist = getLoadedPlaylist();
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = playlist.id;
				// Missing extras default to resource id 0. getStringArray then throws
				// Resources.NotFoundException, which is caught below and leads to ERROR_EXPANDING.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID_, 0),
						  titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID_, 0),
						  descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_, 0),
						  trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_, 0);
				destFilename = intent.getStringExtra(EXTRA_FILENAME_);
				// Needs the flag to be true and a filename that is not empty. A null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ((!"".equals(destFilename))
						  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_, false));
				Playlist expandedPlaylist = null;
				// When already cancelled, the resource work is skipped. The final else-if checks
				// !cancelled, so ERROR_EXPANDING does not follow.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else {
					Resources res = getResources();
					if (null != res) {
						// The expander starts from the loaded playlist's id and title;
						// description, author, image URL and album are copied onto it before
						// expand.
						expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (null != expandTask) {
							try {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								expandTask.description = playlist.description;
								expandTask.author = playlist.author;
								expandTask.imageUrl = playlist.imageUrl;
								expandTask.album = playlist.album;
								expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
							} catch (Resources.NotFoundException ne) {
								expandedPlaylist = null;
							}
						}
					}
				}
				// if service was cancelled while waiting for expansion, bail out
				if ((null != expandTask) && (expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the expanded playlist, which also becomes the
					// stored playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					final Intent INFOintent = new Intent();
					INFOintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					INFOintent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the stored one before the broadcast, the same
					// order as in the load branch.
					setLoadedPlaylist(expandedPlaylist);
					INFOintent.putExtra(EXTRA_PLAYLIST_ID_, expandedPlaylist.id);
					broadcastManager.sendBroadcast(INFOintent);
					// The save runs in this same worker call, so status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, destFilename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the playlist is read so that onDestroy leaves loadTask
				// alone; savePlaylist sets it again.
				setStatus(PlaylistStatus.SAVING);
				playlist = getLoadedPlaylist();
				destFilename = intent.getStringExtra(EXTRA_FILENAME_);
				savePlaylist(playlist, destFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, so a cancel can interrupt the intent
		// the worker is handling now. The cancel intent is still passed to super, which queues it,
		// and it reaches onHandleIntent, where it does nothing.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// cancel any running load or expansion and stop the service
			cancelled = true;
			if (null != loadTask) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expandTask) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
