/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist from a file, saves the
 * shared current playlist, or expands that playlist with track arrays from string-array resources,
 * and reports each outcome as a local broadcast. onHandleIntent takes queued intents one at a
 * time, while ACTION_CANCEL is caught first in onStartCommand on the main thread, so it can flag
 * and cancel the loader or expander that is running. Every step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, which the static readStatus and is* queries
 * read. The static currentPlaylist is replaced by a load or expansion and read by save and expand,
 * so one of those (or setCurrentPlaylist) must come first.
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

public class Audioplayer_1588189594_35d79b8d5d_PlaylistManager
		extends IntentService
{
	/**
	 * Base for the action names, the broadcast names and, without its trailing dot, the
	 * preferences file name.
	 */
	private static final String ACTION_PREFIX =
			"net.ixlerel.dev28822.app708857.Audioplayer_1588189594_35d79b8d5d.PlaylistManager.";
	/**
	 * Extra keys use a prefix without the class segment that the action names carry.
	 */
	private static final String EXTRA_PREFIX =
			"net.ixlerel.dev28822.app708857.PlaylistManager.extra.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX =
			ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * The resource-ID extras read below default to 0 when absent; getStringArray(0) throws
	 * Resources.NotFoundException, which the expander turns into a null playlist and
	 * ERROR_EXPANDING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * A value of 0 or less turns the age check in loadPlaylist off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Drops the final character, so "...PlaylistManager." becomes "...PlaylistManager".
	 */
	private static final String PM_PREFS_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PM_PREFS_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with the static getter and setter
	 * below.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true in this class, by ACTION_CANCEL.
	 */
	private volatile boolean cancelled;

	/**
	 * Passes a max age of 0, so a playlist loaded through this intent is never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1588189594_35d79b8d5d_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return result;
	}

	public Audioplayer_1588189594_35d79b8d5d_PlaylistManager()
	{
		super("Audioplayer_1588189594_35d79b8d5d_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, fileStore holds the saver, so it is left alone and the save can finish.
		if(status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending()))
		{
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs before the intent is queued, so a cancel takes effect at once. The intent is still
	 * passed to super and later reaches onHandleIntent, where it matches no branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (fileStore != null)
				{
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audioplayer_1588189594_35d79b8d5d_PlaylistManager.EXTRA_FILENAME);
				// Default when the extra is missing: 1000 * 60 * 60 * 24 = 86,400,000 ms, i.e. 24
				// hours.
				final long maxAgeMillisecs = intent.getLongExtra(Audioplayer_1588189594_35d79b8d5d_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after the load returns; a cancel from any of the three sources discards
				// even a successfully loaded playlist.
				if(cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result carries the status loadPlaylist left (STALE, NOT_FOUND or
				// ERROR_LOADING) in the NOT_LOADED broadcast.
				if (loadedPlaylist != null)
				{
					if (loadedPlaylist != null)
					{
						sendLoaded(loadedPlaylist, filename);
			        }
			    }
			    else
			    {
			    	sendNotLoaded(filename, true);
			    }
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a current playlist; without one the error broadcast carries
				// neither a filename nor an id.
				Playlist loadedPlaylist = currentPlaylist;

				String playlistId = null;

				if (loadedPlaylist != null)
				{
					playlistId = loadedPlaylist.id;
				}
				else
				{
					// Error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int tatResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes the empty check, so the flag decides; savePlaylist then
				// rejects the null name with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				final Playlist playlist;
				// An earlier cancel sends the error here but does not return. With playlist null
				// and cancelled true, the later branches send nothing more unless an old expander
				// also reports cancellation.
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					playlist = null;
				}
				else
				{
					playlist = loadPlaylist(loadedPlaylist, filesResId, titlesResId,
							descResId, tatResId);
				}

				// A cancel that arrives during expansion discards the result.
				if((expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null)
				{
					// Order: AudioService gets the expanded playlist before currentPlaylist is
					// replaced and the EXPANDED broadcast goes out.
					setStatus(PlaylistStatus.EXPANDED);

					// Passes the expanded playlist, the one that replaces currentPlaylist below.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
					{
						// Bundle intent extras
						final Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(playlistExpandedIntent);
					}

					// Moves status on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, fileName);
					}
				} else if (!cancelled)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
	}

    /**
     * Builds the expanded playlist from four parallel string arrays plus the source's id, title,
     * description, author, image URL and album. The expander is kept in a field so that cancel and
     * onDestroy can reach it. If any array resource is missing, it returns null.
     */
    private Playlist loadPlaylist(Playlist source, int filesResId, int titlesResId, int descResId,
			int trackTypesResId)
	{
		final Resources res = getResources();
		if (res == null)
		{
			return null;
		}

		expander = new Playlist.PlaylistExpander(source.id, source.title);

		if (expander == null)
		{
			return null;
		}

		try
		{
			final String[] files = res.getStringArray(filesResId);
			final String[] titles = res.getStringArray(titlesResId);
			final String[] descriptions = res.getStringArray(descResId);
			final String[] trackTypes = res.getStringArray(trackTypesResId);

			final Playlist.PlaylistExpander playlistExpander = expander;
		    playlistExpander.description = source.description;
		    playlistExpander.author = source.author;
		    playlistExpander.imageUrl = source.imageUrl;
		    playlistExpander.album = source.album;

			return playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		}
		catch (Resources.NotFoundException ex)
		{
			return null;
		}
	}

    /**
     * Reads the file through a PlaylistLoader kept in fileStore, so it can be cancelled, and sets
     * a status on every path. Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before
     * now, age exceeds maxAge, giving STALE and null. A timestamp in the future gives a negative
     * age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	Playlist loadedPlaylist = null;

	    fileStore = new Playlist.PlaylistLoader();
	    if (fileStore != null)
	    {
	    	try
	    	{
	    		// Taken before the load, so the time the load itself takes does not count toward
	    		// the age.
	    		final long now = System.currentTimeMillis();

	    		fileStore.load(this, filename);

	    		if(fileStore.isCancelled() || fileStore.hasFailed())
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			return null;
	    		}

	    		final long created = fileStore.timestamp;
	    		final long age = now - created;
	    		if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
	    		{
	    			setStatus(PlaylistStatus.STALE);
	    			return null;
	    		}

	    		loadedPlaylist = fileStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

		    	// AudioService is told before sendLoaded publishes the playlist as current.
		    	AudioService.onPlaylistLoaded(loadedPlaylist);
	    	}
	    	catch (FileNotFoundException e)
	    	{
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException e)
	    	{
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
	    }
	    return loadedPlaylist;
    }

    private void sendLoaded(Playlist playlist, String filename)
    {
    	if(playlist != null)
    	{
	    	// Bundle intent extras
			final Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before the broadcast, so receivers that call
			// getCurrentPlaylist see the new one.
			currentPlaylist = playlist;
	        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        // Broadcast load status
			broadcaster.sendBroadcast(playlistLoadedIntent);
    	}
    }

    private void sendNotLoaded(String filename, boolean addFilename)
    {
    	// Bundle intent extras
		final Intent playlistNotLoadedIntent = new Intent();
		playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        if(addFilename)
        {
        	playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		}
        // Broadcast load status
		broadcaster.sendBroadcast(playlistNotLoadedIntent);
    }

    /**
     * error starts true, and only a completed save clears it, so a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean error = true;
    	if(playlist != null && filename != null && !"".equals(filename))
		{
    		setStatus(PlaylistStatus.SAVING);

		    // Replacing fileStore with a saver is why onDestroy skips cancelling it while SAVING.
		    fileStore = new Playlist.PlaylistLoader(playlist);
		    if (fileStore == null)
		    {
		    	return;
		    }
		    try
		    {
		    	fileStore.save(this, filename);
			    error = false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

    	if(error)
    	{
	    	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    	else
    	{
	    	setStatus(PlaylistStatus.SAVED);
	    	broadcastPlaylistSaved(filename);
    	}
    }

    // Broadcast playlist error
	private void broadcastError(String filename, String playlistId)
    {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast playlist error
		broadcaster.sendBroadcast(errorIntent);
    }

	// Broadcast playlist saved status
	private void broadcastPlaylistSaved(String filename)
    {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast playlist saved status
		broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Keeps the field and the stored copy in step; the stored copy is what the static queries see.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
		saveStatus(PM_PREFS_STATUS, status);
    }

	/**
	 * Static, so components outside the service can query it; UNKNOWN when nothing is stored yet.
	 * valueOf throws IllegalArgumentException on a stored name that no constant matches.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PM_PREFS_FILE, Context.MODE_PRIVATE);
	    if(prefs != null)
	    {
	    	if(prefs.contains(PM_PREFS_STATUS))
	    	{
	    		result = PlaylistStatus.valueOf(prefs.getString(PM_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
	    return result;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * commit() writes synchronously, so a readStatus right after setStatus sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences transferPrefs = getSharedPreferences(PM_PREFS_FILE, Context.MODE_PRIVATE);
	    if(transferPrefs != null)
	    {
	        final SharedPreferences.Editor transferPrefsEditor = transferPrefs.edit();
	        if(transferPrefsEditor != null)
	        {
	            transferPrefsEditor.putString(key, status.name());
	            transferPrefsEditor.commit();
	        }
	    }
	}
}
