/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, with the intent action choosing the branch in onHandleIntent. Each step records progress
 * through setStatus, which updates the volatile field and commits it to a private
 * SharedPreferences file, so the static isLoading, isSaving and isExpanding checks can read it
 * from any context. Results go out as LocalBroadcastManager broadcasts and through the static
 * currentPlaylist, which a successful load or expand replaces and a save reads. A cancel intent is
 * handled in onStartCommand, before it is queued, to flag the running loader or expander and stop
 * the service.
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

public class Audioplayer_1588165131_1fe4547d5c_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "net.ixlerel.dev28822.app708857";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audioplayer_1588165131_1fe4547d5c.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String BROADCAST_ACTION_PREFIX = PACKAGE_NAME + ".Audioplayer_1588165131_1fe4547d5c.PlaylistManager.broadcast.";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	private static final String PREFS_FILE = PACKAGE_NAME + ".Audioplayer_1588165131_1fe4547d5c.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Last status set; setStatus mirrors it to preferences, so other components can read it
	 * through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent on the main thread and never reset, so once set it affects every
	 * later request this instance handles.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static and shared across instances: expand reads it as its source, save writes it out, and a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1588165131_1fe4547d5c_PlaylistManager() {
		super("Audioplayer_1588165131_1fe4547d5c_PlaylistManager");
	}

	/**
	 * Builds an explicit load request; a max age of 0 makes loadPlaylist accept the file whatever
	 * its timestamp, while an intent without the extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent request = new Intent(ACTION_LOAD, null, context, Audioplayer_1588165131_1fe4547d5c_PlaylistManager.class);
		request.putExtra(EXTRA_FILENAME, filename);
		request.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return request;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Loads through a fresh PlaylistLoader kept in the field so a cancel or onDestroy can reach
	 * it, and returns a playlist only when the load succeeded and the file is recent enough; every
	 * other outcome returns null with a status recorded, except a cancel, which leaves LOADING for
	 * the caller to resolve.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist pl = null;
		if (null != this.loader) {
			try {
				final long startTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// loading was interrupted, nothing to return
					if (!this.loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Age is measured from the start of the load, so a timestamp later than
					// startTime gives a negative age, which counts as stale when a limit applies;
					// for example, a limit of 86400000 and a file written 90000000 ms before start
					// gives STALE.
					final long fileAgeInMillis = startTime - this.loader.timestamp;
					if (maxAgeMillis <= 0L || (fileAgeInMillis >= 0L && fileAgeInMillis <= maxAgeMillis)) {
						pl = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent publishes it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_STATUS)) {
			s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(i);
	}

	/**
	 * The current status name is sent so receivers can tell which failure or cancel occurred;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, this.status.name());
		if (null != filename) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(i);
	}

	/**
	 * commit writes synchronously, so the status is stored before the next step runs and before
	 * another component polls it.
	 */
	private void saveStatus(final String prefName, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor e = prefs.edit();
			if (null != e) {
				e.putString(prefName, status.name());
				e.commit();
			}
		}
	}

	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it writes
	 * through a PlaylistLoader that wraps the playlist and reports SAVED or ERROR_SAVING with a
	 * matching broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (null != this.loader) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
	}

	/**
	 * EXPANDING counts as both loading and saving, so callers checking either one also back off
	 * during an expansion.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus s = readStatus(contextWrapper);
		return (PlaylistStatus.LOADING == s || PlaylistStatus.EXPANDING == s);
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus s = readStatus(contextWrapper);
		return (PlaylistStatus.SAVING == s || PlaylistStatus.EXPANDING == s);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load that is still pending or running is
		// marked cancelled.
		if (PlaylistStatus.SAVING != this.status) {
			if (null != this.loader) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (null != this.expander) {
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Handles one intent at a time on the worker thread; actions not matched below, including
		// a cancel that reaches the queue, have no effect here.
		if (intent == null) return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename is checked, so an isLoading check sees the
			// request straight away.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the file may be at most one day old: 1000 * 60 * 60 * 24 =
			// 86400000 ms.
			final long maxFileAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist pl = loadPlaylist(filename, maxFileAgeInMillis);
			// Cancellation takes priority over any result: even a playlist that loaded is dropped
			// and reported as CANCELLED_LOADING.
			if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (null != pl) {
				if (null != pl) {
					final Intent bi = new Intent();
					bi.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before the broadcast, so receivers calling getCurrentPlaylist see
					// the new playlist.
					Audioplayer_1588165131_1fe4547d5c_PlaylistManager.currentPlaylist = pl;
					bi.putExtra(EXTRA_FILENAME, filename);
					bi.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(bi);
				}
			} else {
				// Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra tells receivers
				// which.
				final Intent bi = new Intent();
				bi.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra(EXTRA_STATUS, status.name());
				bi.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bi);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expansion builds a new playlist from four string-array resources named by id extras,
			// copying id, title and descriptive fields from currentPlaylist.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist p = Audioplayer_1588165131_1fe4547d5c_PlaylistManager.currentPlaylist;
			Playlist playlist = null;
			if (null == p) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				final String pId = p.id;
				// A missing id defaults to 0, which getStringArray rejects with NotFoundException,
				// so the result ends as ERROR_EXPANDING.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfter = false;
				// Saving afterwards needs the extra set and a filename that is not empty; a null
				// filename still passes here and savePlaylist rejects it later.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					saveAfter = true;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
				} else if (null == p) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final Resources r = getResources();
					if (null != r) {
						this.expander = new Playlist.PlaylistExpander(p.id, p.title);
						if (null != this.expander) {
							try {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.description = p.description;
								expander.author = p.author;
								expander.imageUrl = p.imageUrl;
								expander.album = p.album;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} catch (final Resources.NotFoundException e) {
								playlist = null;
							}
						}
					}
				}
				// A cancel during expansion is reported with the source playlist id, even if a
				// playlist was built.
				if (null != this.expander && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pId);
				} else {
					if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded result is passed here before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (null != playlist) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1588165131_1fe4547d5c_PlaylistManager.currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						// The save runs on this same worker thread, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and both
						// broadcasts go out.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pId);
					}
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves the shared currentPlaylist; savePlaylist deals with a null playlist or
			// filename.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Audioplayer_1588165131_1fe4547d5c_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader or
		// expander while onHandleIntent is still busy; the cancel intent is still passed to super
		// and queued.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// stopSelf takes no start id, so the service is asked to stop whatever requests
				// are still queued; onDestroy then cancels a loader or expander that is still
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

}
