/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts whose actions share the PACKAGE_CLASS
 * prefix. Every status change goes through setStatus, which keeps it in a field and also commits
 * it to private shared preferences, so other components can check progress through the static
 * readStatus-based helpers without binding to the service. A loaded or expanded playlist is kept
 * in a static field, so an EXPAND or SAVE intent only has something to work on after a successful
 * LOAD or a setLoadedPlaylist call. Cancellation arrives through onStartCommand rather than the
 * queue: it sets a flag, marks the current loader and expander cancelled, and stops the service.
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

public class Audioplayer_1588172483_db58ac4b28_PlaylistManager extends IntentService {
	private static final String STATUS_KEY = "STATUS";
	private static final String PACKAGE = "net.ixlerel.dev28822.app708857";
	private static final String CLASS = "Audioplayer_1588172483_db58ac4b28.PlaylistManager";
	private static final String PACKAGE_CLASS = PACKAGE + "." + CLASS;
	/**
	 * The preferences file name is the same constant for readStatus and saveStatus, so both touch
	 * one store.
	 */
	private static final String PREFERENCES_KEY = PACKAGE_CLASS;

	private static final String ACTION_LOAD = PACKAGE_CLASS + ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_CLASS + ".action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_CLASS + ".action.SAVE";

	private static final String ACTION_CANCEL = PACKAGE_CLASS + ".action.CANCEL";

	protected static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_CLASS + ".broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_CLASS + ".broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_CLASS + ".broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_CLASS + ".broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = PACKAGE_CLASS + ".broadcast.ERROR";

	private static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError and the NOT_LOADED broadcast copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load or save, and read by onStartCommand and onDestroy on the main thread
	 * to cancel the running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so a playlist survives after this service instance stops when its queue empties, and
	 * a later EXPAND or SAVE in a new instance can still use it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so every intent still queued in this
	 * instance sees it.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1588172483_db58ac4b28_PlaylistManager() {
		super("Audioplayer_1588172483_db58ac4b28_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file is accepted
	 * whatever its timestamp; intents built without this extra get the 24 hour default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588172483_db58ac4b28_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return PACKAGE_CLASS + ".";
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and records which case in
	 * the status. For example, with maxAgeMillisecs 86,400,000 and a saved timestamp 90,000,000 ms
	 * before start, difference 90,000,000 exceeds the limit, so the status becomes STALE and null
	 * is returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Load playlist
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();

				loader.load(this, filename);

				// A loader that was cancelled without failing sets no status here, so the status
				// stays LOADING until onHandleIntent sees the cancellation and sets
				// CANCELLED_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long difference = start - loader.timestamp;

					// A negative difference means the saved timestamp lies after start, and it
					// also counts as stale.
					if (maxAgeMillisecs > 0 && (difference < 0 || difference > maxAgeMillisecs)) {
						// stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(STATUS_KEY)) {
			statusRead = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return statusRead;
	}

	private void broadcastSaved(String filename) {
		// Broadcast a message that the playlist is saved

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast a message that an error occurred

		Intent broadcastIntent = new Intent();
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
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast that carries only the filename; otherwise the playlist is wrapped in a loader to
	 * write it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the shared loader field, so onDestroy sees it and, because the status is
			// SAVING, leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);

				} catch (IOException saveError) {
					saveError.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus(STATUS_KEY, playlistStatus);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last setStatus call from any
	 * instance, including one that has already ended.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can finish; loads and expansions
		// are stopped.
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
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms applies only when the intent has no max age extra.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); // 24 hours default
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation wins over a returned playlist: that playlist is neither stored in
				// loadedPlaylist nor broadcast, although AudioService has already been told about
				// it.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

				} else {
					// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion always starts from the playlist held in the static field, not from
				// anything carried in the intent.
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand == null) {
					// Nothing has been loaded that could be expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				// Resource IDs default to 0, and getStringArray on an unknown ID throws
				// Resources.NotFoundException, which leaves expandedPlaylist null and ends in
				// ERROR_EXPANDING.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the flag is true and the filename is not empty; a null
				// filename passes this test and then fails inside savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					// Cancelled before even beginning the expansion
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);

				} else {
					final Resources resources = getResources();

					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

						if (expander != null) {
							try {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the info from playlistToExpand into expander
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.album = playlistToExpand.album;
								// Perform the expansion
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							} catch (Resources.NotFoundException ex) {
								expandedPlaylist = null;
							}
						}
					}
				}

				// A cancellation during expansion returns before EXPANDED is set, so
				// loadedPlaylist keeps the unexpanded playlist.
				if (expander != null && expander.isCancelled()) {
					// Cancelled while expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Order: status EXPANDED, then AudioService, then the broadcast and the stored
				// playlist, and last the optional save, which moves the status on to SAVING and
				// SAVED or ERROR_SAVING.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Called with the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						// Save expandedPlaylist
						savePlaylist(expandedPlaylist, filename);
					}

				} else if (!cancelled) {
					// An error occurred while expanding the playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Does nothing
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, while onHandleIntent waits in the
	 * queue behind the current job. That is why CANCEL must act here to stop work already running.
	 * The super call still queues the intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// ACTION_CANCEL is handled here rather than in onHandleIntent
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
