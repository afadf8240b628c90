/*
 * Runs playlist jobs on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a playlist from string-array resources, SAVE writes the current
 * playlist, and outcomes go out as local broadcasts. Each status change passes through setStatus,
 * which keeps a volatile copy and commits it to private shared preferences, so the static status
 * checks work from any context. LOAD and EXPAND replace a static current playlist that EXPAND and
 * SAVE read, so one of them or setCurrentPlaylist must run first. CANCEL is caught in
 * onStartCommand, so it can stop a job already running.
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

public class Audioplayer_1588189303_b5714fa9c7_PlaylistManager
        extends IntentService
{
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; a save also replaces it with a loader wrapping the playlist being written.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent, whose path also calls stopSelf; nothing in this class clears it.
	 */
	private volatile boolean cancelled;

	/**
	 * Last status given to setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	// current playlist
	private static Playlist currentPlaylist;

	public Audioplayer_1588189303_b5714fa9c7_PlaylistManager ()
	{
		super ("Audioplayer_1588189303_b5714fa9c7_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service; a max age of 0 switches off the freshness
	 * test, because loadPlaylist applies it only when the limit is above zero.
	 */
	static Intent createLoadIntent (Context context, String fileName)
	{
		Intent intent = new Intent("net.ixlerel.dev28822.app708857" +
			".Audioplayer_1588189303_b5714fa9c7.PlaylistManager.action.LOAD", null, context,
			Audioplayer_1588189303_b5714fa9c7_PlaylistManager.class);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L); // reload regardless of its age
		return intent;
	}

	/**
	 * Shared start of every action and broadcast action string used in this class.
	 */
	public static String getActionPrefix ()
	{
		return "net.ixlerel.dev28822.app708857" +
			".Audioplayer_1588189303_b5714fa9c7.PlaylistManager.";
	}

	/**
	 * Returns the playlist, or null when loading was cancelled, failed, hit a missing file or
	 * found the file too old; each of these except cancellation sets its own status. A fresh
	 * result also goes to AudioService.onPlaylistLoaded before onHandleIntent broadcasts it.
	 */
	private Playlist loadPlaylist (String fileName, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try
			{
				// Taken before the load, so the age is measured from the start of the request
				// rather than after the file read.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				long age = now - loader.timestamp;
				// With the one-day default of 86,400,000 ms, a timestamp two days old gives an age
				// of 172,800,000 and is STALE; a timestamp later than now gives a negative age and
				// is STALE too.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so its handler has to come
				// first to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return result;
	}

	/**
	 * Reads the persisted status, so it reflects the latest setStatus call even from another
	 * component; an absent key gives UNKNOWN. Values are written only as enum names, which lets
	 * valueOf map them back.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String sharedPrefsName = "net.ixlerel.dev28822.app708857" +
			".Audioplayer_1588189303_b5714fa9c7.PlaylistManager";
		SharedPreferences prefs = context.getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
		if (prefs != null)
		{
			final String statusKey = "STATUS";
			if (prefs.contains(statusKey))
				result = PlaylistStatus.valueOf(prefs.getString(statusKey,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Tells local receivers that fileName was written; called only after loader.save returned
	 * without an exception.
	 */
	private void broadcastSaved (String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("net.ixlerel.dev28822.app708857" +
			".Audioplayer_1588189303_b5714fa9c7.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reports a failure with the current status name so receivers can tell the cause; FILENAME and
	 * PLAYLIST_ID are left out when null.
	 */
	private void broadcastError (String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("net.ixlerel.dev28822.app708857" +
			".Audioplayer_1588189303_b5714fa9c7.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses commit, which writes before returning, so the status is stored before the caller sends
	 * its broadcast and a receiver calling getStatus sees the new value.
	 */
	private void saveStatus (String sharedPrefsKey, PlaylistStatus status)
	{
		String sharedPrefsName = "net.ixlerel.dev28822.app708857" +
			".Audioplayer_1588189303_b5714fa9c7.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(sharedPrefsKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Lets other code set the playlist that EXPAND and SAVE work on without loading a file.
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty file name with ERROR_SAVING. Otherwise SAVING is
	 * set before writing, which makes onDestroy leave the new loader alone, and the job ends as
	 * SAVED or ERROR_SAVING with a matching broadcast.
	 */
	private void savePlaylist (Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try
		{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Keeps the field and the shared preference in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	static boolean isExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading, as well as LOADING.
	 */
	static boolean isLoading (ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as saving, as well as SAVING.
	 */
	static boolean isSaving (ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
		// Every broadcast helper depends on this manager, and IntentService calls onCreate before
		// any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Sets the loader state to CANCELLED only when no save is under way, but cancels a pending or
	 * running expander in every case.
	 */
	@Override
	public void onDestroy ()
	{
		// saving playlist cannot be interrupted
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null) return;
		final String action = intent.getAction();
		if (("net.ixlerel.dev28822.app708857" +
			".Audioplayer_1588189303_b5714fa9c7.PlaylistManager.action.LOAD").equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
			// Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
			// createLoadIntent sends 0 instead.
			final long maxAgeMillisecs = intent.getLongExtra(
				"net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
			Playlist result = null;
			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else
			{
				result = loadPlaylist (fileName, maxAgeMillisecs);
				// Cancellation is checked before the result, so a playlist loaded just before a
				// CANCEL is dropped and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if (result != null)
				{
					if (result != null)
					{
						Intent intent3 = new Intent();
						intent3.setAction("net.ixlerel.dev28822.app708857" +
							".Audioplayer_1588189303_b5714fa9c7.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent3.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so a receiver calling getCurrentPlaylist
						// gets this playlist.
						currentPlaylist = result;
						intent3.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", fileName);
						intent3.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", result.id);
						broadcastManager.sendBroadcast(intent3);
					}
				}
				else
				{
					Intent intent2 = new Intent();
					intent2.setAction("net.ixlerel.dev28822.app708857" +
						".Audioplayer_1588189303_b5714fa9c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS carries what loadPlaylist set, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					intent2.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS", status.name());
					intent2.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(intent2);
				}
			}
		}
		else if (("net.ixlerel.dev28822.app708857" +
			".Audioplayer_1588189303_b5714fa9c7.PlaylistManager.action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			Playlist expandedPlaylist = null;
			if (playlist != null)
			{
				playlistId = playlist.id;
				// Missing resource ids default to 0; getStringArray(0) throws
				// Resources.NotFoundException, caught below, which ends as ERROR_EXPANDING unless
				// the run was cancelled.
				final int filesArrayResID = intent.getIntExtra(
					"net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesArrayResID = intent.getIntExtra(
					"net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsArrayResID = intent.getIntExtra(
					"net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesArrayResID = intent.getIntExtra(
					"net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String savePlaylistFileName =
					intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
				// A null file name passes the empty-string test, so with the flag set savePlaylist
				// then reports ERROR_SAVING.
				boolean savePlaylistAfterExpanding = !"".equals(savePlaylistFileName)
					&& intent.getBooleanExtra(
					"net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (playlist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// The expander starts from the current playlist's id and title and copies
						// its other metadata before expanding.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							try
							{
								String[] filesArray = res.getStringArray(filesArrayResID);
								String[] titlesArray = res.getStringArray(titlesArrayResID);
								String[] descriptionsArray = res.getStringArray(
									descriptionsArrayResID);
								String[] trackTypesArray = res.getStringArray(trackTypesArrayResID);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.album = playlist.album;
								expandedPlaylist = expander.expand(filesArray, titlesArray,
									descriptionsArray, trackTypesArray).build();
							}
							catch (Resources.NotFoundException e)
							{
								expandedPlaylist = null;
							}
						}
					}
				}
				// An expander cancelled by CANCEL or onDestroy takes precedence over any result it
				// produced.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						Intent intent4 = new Intent();
						intent4.setAction("net.ixlerel.dev28822.app708857" +
							".Audioplayer_1588189303_b5714fa9c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent4.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before receivers hear of
						// it, so a later SAVE writes the expanded version.
						currentPlaylist = expandedPlaylist;
						intent4.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
						broadcastManager.sendBroadcast(intent4);
					}
					// The save runs after the EXPANDED broadcast, so the stored status ends as
					// SAVED or ERROR_SAVING.
					if (savePlaylistAfterExpanding)
						savePlaylist (expandedPlaylist, savePlaylistFileName);
				}
				else if (!cancelled)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				// With no current playlist there is nothing to expand; the error goes out with
				// neither a file name nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (("net.ixlerel.dev28822.app708857" +
			".Audioplayer_1588189303_b5714fa9c7.PlaylistManager.action.SAVE").equals(action))
		{
			// Writes whatever playlist is current; savePlaylist sets SAVING again and handles a
			// null playlist or file name.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			final String savePlaylistFileName =
				intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
			savePlaylist (playlist, savePlaylistFileName);
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can stop a
	 * job running on the worker thread; the CANCEL intent still reaches the queue, where
	 * onHandleIntent matches no action for it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null &&
			("net.ixlerel.dev28822.app708857" +
			".Audioplayer_1588189303_b5714fa9c7.PlaylistManager.action.CANCEL")
			.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
