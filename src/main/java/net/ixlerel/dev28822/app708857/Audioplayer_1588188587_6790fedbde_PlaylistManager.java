/*
 * Loads, expands and saves playlists in the background, one queued intent at a time, and reports
 * each outcome through local broadcasts. It also writes a status name to shared preferences, so
 * other components can poll it with the static isLoading, isExpanding, isSaving and getStatus.
 * LOAD reads a file through PlaylistLoader, checks its timestamp against a maximum age and, on
 * success, stores the result in the static currentPlaylist. EXPAND builds a new playlist from
 * currentPlaylist plus four string-array resources, so it depends on an earlier successful load or
 * setCurrentPlaylist. onStartCommand catches CANCEL on the main thread and stops the active loader
 * or expander before the queued intent reaches the worker.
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

public class Audioplayer_1588188587_6790fedbde_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde.PlaylistManager.broadcast.ERROR";
	private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	private static final String SHARED_PREFS_BASENAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde.PlaylistManager";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Mirrors the persisted status and is read by broadcastError and onDestroy; volatile because
	 * the main thread reads it while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance, which IntentService stops once its queue is
	 * empty; it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds whichever loader ran last, for loading or for saving, so that onDestroy and
	 * onStartCommand can cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so every intent handled later by the same
	 * instance sees it as true.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1588188587_6790fedbde_PlaylistManager() {
		super("Audioplayer_1588188587_6790fedbde_PlaylistManager");
	}
	
	public static String getPrefix() {
		return SHARED_PREFS_BASENAME + ".";
	}
	
	/**
	 * EXPANDING also counts as loading, and below also as saving, because an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted value instead of the field, so callers get an answer even when no
	 * service instance exists; it returns UNKNOWN when nothing is stored, and a stored name
	 * matching no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_BASENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Creates an intent that makes this service perform action LOAD. If
	 * the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(context, Audioplayer_1588188587_6790fedbde_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME,  fileName);
		// max_age_millisecs == 0 means no max_age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist from a file into memory.
	 */
	private Playlist loadPlaylist(String plfile, long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is sampled before the load, so the time spent reading the file does not
				// add to the playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, plfile);
				if (loader.isCancelled() || loader.hasFailed()) {
					// loading was cancelled or failed
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age
					// exceeds maxAge, so the status becomes STALE and null is returned. A negative
					// age, meaning a timestamp later than now, is also treated as stale.
					long age = currentTime - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// AudioService is notified here, before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Playlist Loaded
						AudioService.onPlaylistLoaded(pl);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it;
				// this branch gives NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_BASENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Saves the playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String plfile) {
		// A null playlist or a null or empty file name skips the save and falls through to
		// ERROR_SAVING below.
		if (playlist != null && plfile != null && !"".equals(plfile)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this saving loader and, while status is
			// SAVING, leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, plfile);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(plfile);
				// Returning here skips the error path below, which is reached only on bad
				// arguments or an IOException.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(plfile, null);
	}
	
	
	private void broadcastSaved(String plfile) {
		Intent intent = new android.content.Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, plfile);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The broadcast carries the current status field, so callers set the status first.
	 */
	private void broadcastError(String plFileName, String playlistId) {
		Intent intent = new android.content.Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (plFileName != null) {
			intent.putExtra(EXTRA_FILENAME, plFileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancels an unfinished load but not a save in progress; the expander is cancelled in any
		// state it is in.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the service's worker thread, not on the main (UI) thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String plfile = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (24 × 3,600,000 = 86,400,000 ms) applies only when the extra
				// is absent; createLoadIntent always puts 0, which skips the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);
				if (plfile == null || "".equals(plfile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(plfile, null);
				}
				else {
					Playlist pl = loadPlaylist(plfile, maxAge);
					// A cancel may come from the flag or from a loader or expander that was
					// cancelled during this or an earlier intent; any of them makes the load count
					// as cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(plfile, null);
					}
					else if (pl != null) {
						if (pl != null) {
							Intent brdcst = new android.content.Intent();
							brdcst.setAction(ACTION_PLAYLIST_LOADED);
							brdcst.addCategory(CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist get the new one.
							currentPlaylist = pl;
							brdcst.putExtra(EXTRA_FILENAME, plfile);
							brdcst.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(brdcst);
						}
					}
					else {
						Intent brdcst = new android.content.Intent();
						brdcst.setAction(ACTION_PLAYLIST_NOT_LOADED);
						brdcst.addCategory(CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylist.
						brdcst.putExtra(EXTRA_STATUS, status.name());
						brdcst.putExtra(EXTRA_FILENAME, plfile);
						broadcastManager.sendBroadcast(brdcst);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist already in memory and never rereads the file.
				Playlist plIn = currentPlaylist, plOut = null;
				String plid = null;
				if (plIn != null) {
					plid = plIn.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A missing id defaults to 0, so getStringArray throws NotFoundException, plOut
				// stays null, and the intent ends as ERROR_EXPANDING.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String plfile = intent.getStringExtra(EXTRA_FILENAME);
				// Saves only when the flag is set and the file name is not empty; the file name is
				// checked again in savePlaylist.
				boolean save = !"".equals(plfile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					plOut = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plIn.id);
				}
				else if (plIn != null) {
					Resources res = getResources();
					if (res != null) {
						// A new expander is made for each intent from the input's id and title;
						// the other metadata is copied over before expand runs.
						expander = new Playlist.PlaylistExpander(plIn.id, plIn.title);
						if (expander != null) {
							try {
								String[] plFiles = res.getStringArray(filesResId);
								String[] plTitles = res.getStringArray(titlesResId);
								String[] plDescrs = res.getStringArray(descrResId);
								String[] plTypes = res.getStringArray(typesResId);
								expander.description = plIn.description;
								expander.author = plIn.author;
								expander.imageUrl = plIn.imageUrl;
								expander.album = plIn.album;
								plOut = expander.expand(plFiles, plTitles, plDescrs, plTypes).build();
							}
							catch (Resources.NotFoundException e) {
								plOut = null;
							}
						}
					}
				}
				
				// Checked after expansion because onStartCommand can cancel the expander from the
				// main thread while expand is running.
				if (expander != null && expander.isCancelled()) {
					// cancelled
					plOut = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plid);
					return;
				}
				else if (plOut != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Playlist Modified (expanded)
					AudioService.onPlaylistExpanded(plOut);
					
					if (plOut != null) {
						Intent brdcst = new android.content.Intent();
						brdcst.setAction(ACTION_PLAYLIST_EXPANDED);
						brdcst.addCategory(CATEGORY_DEFAULT);
						currentPlaylist = plOut;
						brdcst.putExtra(EXTRA_PLAYLIST_ID, plOut.id);
						broadcastManager.sendBroadcast(brdcst);
					}
				}
				else if (cancelled) {
					return; // already reported as CANCELLED_EXPANDING above
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plid);
					return;
				}
				// The save runs after the EXPANDED broadcast and sends its own SAVED or ERROR
				// broadcast.
				if (save) {
					savePlaylist(plOut, plfile);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again, and on a missing playlist or file name it
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so it cancels work already under
		// way; the CANCEL intent is still queued and does nothing in onHandleIntent.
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
