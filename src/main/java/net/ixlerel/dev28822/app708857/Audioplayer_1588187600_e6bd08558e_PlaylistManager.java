/*
 * Runs playlist jobs in the background, one queued intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader. An expand rebuilds the static current playlist from string-array
 * resources through Playlist.PlaylistExpander. A save writes the current playlist to a file. Load
 * and expand replace the current playlist when they succeed. Each status is kept in a field and
 * also written to private SharedPreferences, which the static queries read. CANCEL is acted on in
 * onStartCommand, so it can reach a job that is already running.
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

public class Audioplayer_1588187600_e6bd08558e_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors; a successful load or expand replaces
	 * it, and expand and save read it as their source.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Last status set; volatile because onDestroy reads it on the main thread while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile so that a CANCEL handled on the main thread in onStartCommand reaches the loader or
	 * expander the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and checked between the steps of load and expand; once true it stays
	 * true for the life of this instance.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1588187600_e6bd08558e_PlaylistManager() {
		super("Audioplayer_1588187600_e6bd08558e_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service with a maximum age of 0, which loadPlaylist
	 * treats as no age limit, so the file loads however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent sIntent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588187600_e6bd08558e.PlaylistManager.action.LOAD", null, context,
				Audioplayer_1588187600_e6bd08558e_PlaylistManager.class);
		sIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
		sIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return sIntent;
	}

	/**
	 * The action and broadcast strings of this service start with this prefix; the extra keys use
	 * a different one.
	 */
	public static String getActionPrefix() {
		return "net.ixlerel.dev28822.app708857.Audioplayer_1588187600_e6bd08558e.PlaylistManager.";
	}

	/**
	 * Returns a playlist only when the file loaded and passed the age check, and leaves the reason
	 * in status on the other paths. A cancelled loader leaves status unchanged, and onHandleIntent
	 * reports the cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maximumAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured against the moment loading began.
				final long nowMillis = System.currentTimeMillis();
				// open the playlist file
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long timeDiff = nowMillis - loader.timestamp;
					// Checked only when maximumAgeMillis is positive. With a limit of 86400000 and
					// a timestamp 90000000 ms before now, timeDiff exceeds the limit, so the
					// status is STALE and no playlist is returned. A timestamp in the future
					// (negative timeDiff) is also STALE.
					if (maximumAgeMillis > 0 && (timeDiff < 0 || timeDiff > maximumAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// read and build playlist
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so callers outside the service can query it, and an absent key
	 * gives UNKNOWN; the stored string is always an enum name because setStatus writes
	 * newStatus.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper
				.getSharedPreferences(
						"net.ixlerel.dev28822.app708857.Audioplayer_1588187600_e6bd08558e.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * LocalBroadcastManager delivers this only to receivers registered within the same app
	 * process.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187600_e6bd08558e.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The STATUS extra is the current status field, so callers set the failing status before
	 * calling this; filename and playlistId are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187600_e6bd08558e.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the new value is stored before the worker moves on and
	 * getStatus elsewhere can see it.
	 */
	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		SharedPreferences sp = getSharedPreferences(
				"net.ixlerel.dev28822.app708857.Audioplayer_1588187600_e6bd08558e.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Installs the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips writing and ends as ERROR_SAVING, with an
	 * ERROR broadcast carrying any filename. On success the status goes SAVING, then SAVED, and a
	 * PLAYLIST_SAVED broadcast follows.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) { 
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, so a CANCEL can reach it; onDestroy leaves it running
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// write and save playlist
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// we wrote new playlist file
				// broadcast a message as to other entities we can load a playlist
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each status change goes through here, so the field and the persisted copy stay equal.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	/**
	 * These queries read the persisted status, not the field, so they need only a ContextWrapper
	 * and no service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		if (PlaylistStatus.EXPANDING == getStatus(contextWrapper)) {
			expanding = true;
		}
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		PlaylistStatus ps = getStatus(contextWrapper);
		if (PlaylistStatus.LOADING == ps || PlaylistStatus.EXPANDING == ps ) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		PlaylistStatus ps = getStatus(contextWrapper);
		if (PlaylistStatus.SAVING == ps || PlaylistStatus.EXPANDING == ps ) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; each broadcast method depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a write in progress finishes; a
		// pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent playlistIntent) {
		// Runs on the worker thread, handling queued intents one at a time in arrival order.
		if (playlistIntent != null) {
			final String action = playlistIntent.getAction();
			if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187600_e6bd08558e.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String filename = playlistIntent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to 86400000 ms (24 hours); createLoadIntent sends 0,
				// meaning no age limit.
				final long maximumAgeMillis = playlistIntent.getLongExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					// playlist filename was not specified.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maximumAgeMillis);

				// A CANCEL can arrive from the main thread during loading, and it overrides the
				// load result, so a playlist that loaded just before the cancel is dropped.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
					// we got a cancel request either while loading or expanding
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The NOT_LOADED broadcast carries the status loadPlaylist left, such as
				// NOT_FOUND, STALE or ERROR_LOADING.
				if (playlist == null) {
					// notify not loaded
					Intent intent = new Intent();
					intent.setAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187600_e6bd08558e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS", status.name());
					intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
					return;
				} 

				if (playlist != null) {
					// notify loaded
					Intent intent = new Intent();
					intent.setAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187600_e6bd08558e.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// also keep it as the current playlist
					Audioplayer_1588187600_e6bd08558e_PlaylistManager.currentPlaylist = playlist;
					intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
					String playlistId = playlist.id;
					intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", playlistId);
					broadcaster.sendBroadcast(intent);
				}
				return;

			} else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187600_e6bd08558e.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// have a playlist to work on?
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				String filename = null;
				boolean userSave = false;
				// Expanding needs a current playlist from an earlier load, an earlier expand or
				// setCurrentPlaylist; without one the status becomes ERROR_EXPANDING and the
				// broadcast carries neither a filename nor an id.
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;

					// A resource id missing from the intent defaults to 0. getStringArray(0) then
					// throws Resources.NotFoundException, which is caught below and ends as
					// ERROR_EXPANDING.
					final int filesRedId = playlistIntent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesRedId = playlistIntent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsRedId = playlistIntent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesRedId = playlistIntent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = playlistIntent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test, so userSave can be true without a
					// name; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						userSave = playlistIntent.getBooleanExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A cancel that came before expansion is reported here and skips the expander,
					// but control still falls through to the checks below.
					if (cancelled) {
						// we got a cancel request
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						// expand the playlist
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								try {
									String[] files =  resources.getStringArray(filesRedId);
									String[] titles =  resources.getStringArray(titlesRedId);
									String[] descriptions =  resources.getStringArray(descriptionsRedId);
									String[] trackTypes =  resources.getStringArray(trackTypesRedId);			
									// Description, author, image URL and album are copied from the
									// source playlist; the tracks come from the four resource
									// arrays.
									expander.description = sourcePlaylist.description;
									expander.author = sourcePlaylist.author;
									expander.imageUrl = sourcePlaylist.imageUrl;
									expander.album = sourcePlaylist.album;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException ex) {
									playlist = null;
								}
							}
						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// An expander cancelled during expand() is reported as cancelled even if it
				// returned a playlist.
				if ((expander != null && expander.isCancelled())) {
					// we got a cancel request
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (cancelled) {
					// already reported as CANCELLED_EXPANDING above
				} else {
					if (playlist != null) {
						// AudioService is notified and the status is set before PLAYLIST_EXPANDED
						// goes out.
						setStatus(PlaylistStatus.EXPANDED);
						// make sure audio service is aware of the playlist
						AudioService.onPlaylistExpanded(playlist);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						// notify expanded
						Intent intent = new Intent();
						intent.setAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187600_e6bd08558e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// also keep it as the current playlist
						Audioplayer_1588187600_e6bd08558e_PlaylistManager.currentPlaylist = playlist;
						intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(intent);
					}
					// The save runs after the broadcast and moves status from EXPANDED to SAVED or
					// ERROR_SAVING.
					if (userSave) {
						// save expanded playlist if told to do so
						savePlaylist(playlist, filename);
					}
				}
				return; 

			} else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187600_e6bd08558e.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whichever playlist is current, whether loaded, expanded or set from
				// outside; a null one ends as ERROR_SAVING.
				Playlist playlist = Audioplayer_1588187600_e6bd08558e_PlaylistManager.currentPlaylist;
				String filename = playlistIntent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);

			} else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187600_e6bd08558e.PlaylistManager.action.CANCEL".equals(action)) {
			} 
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while the worker is still busy. The intent is still passed to super and later
		// reaches the empty CANCEL branch of onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187600_e6bd08558e.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels a loader or expander
				// that is still pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
