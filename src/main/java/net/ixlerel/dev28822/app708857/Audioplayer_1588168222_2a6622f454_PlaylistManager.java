/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Every status change goes through
 * setStatus, which keeps the status in a volatile field and also writes it to a private
 * SharedPreferences file, so the static helpers such as isLoading can read it from other
 * components. A successful load stores its playlist in the static currentPlaylist, and a later
 * expand reads that playlist, replaces it and can go on to save it. Cancel requests are acted on
 * in onStartCommand on the main thread, so they can flag a loader or expander while the worker is
 * still inside it.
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

public class Audioplayer_1588168222_2a6622f454_PlaylistManager
		extends IntentService
{
	/**
	 * Extra keys used both by request intents and by the broadcasts this service sends;
	 * EXTRA_STATUS carries the name of a PlaylistStatus constant.
	 */
	public static final String	EXTRA_FILENAME				= "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_FILES_RES_ID			= "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID			= "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID	= "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID	= "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING	= "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_PLAYLIST_ID			= "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_STATUS				= "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist. createLoadIntent sends 0,
	 * while a LOAD intent without this extra gets a default of one day (86400000 ms).
	 */
	public static final String	EXTRA_MAX_AGE_MILLISECS		= "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String	PACKAGE_NAME				= "net.ixlerel.dev28822.app708857.Audioplayer_1588168222_2a6622f454";
	private static final String	ACTION_PREFIX				= PACKAGE_NAME + ".PlaylistManager.";
	/**
	 * The action names are private, so among the shown methods only createLoadIntent builds a
	 * request from outside the class.
	 */
	private static final String	ACTION_LOAD					= ACTION_PREFIX + "action.LOAD";
	private static final String	ACTION_EXPAND				= ACTION_PREFIX + "action.EXPAND";
	private static final String	ACTION_CANCEL				= ACTION_PREFIX + "action.CANCEL";
	private static final String	ACTION_SAVE					= ACTION_PREFIX + "action.SAVE";

	/**
	 * These are sent through LocalBroadcastManager, so they stay inside the app's process;
	 * receivers can match them by the prefix returned from getActionPrefix.
	 */
	public static final String	ERROR_BROADCAST				= ACTION_PREFIX + "broadcast.ERROR";
	public static final String	PLAYLIST_LOADED				= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String	PLAYLIST_NOT_LOADED			= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String	PLAYLIST_EXPANDED			= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String	PLAYLIST_SAVED				= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String	PREFS_FILENAME				= PACKAGE_NAME + ".PlaylistManager";
	private static final String	PREF_STATUS					= "STATUS";

	/**
	 * Set by onStartCommand when a CANCEL intent arrives and never reset, so it stays true for the
	 * rest of this service instance's life.
	 */
	private volatile boolean						cancelled	= false;
	/**
	 * Volatile because onStartCommand and onDestroy read this on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus					status		= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander		expander;
	/**
	 * Static, so the playlist outlives a single service instance; it is shared by the LOAD, EXPAND
	 * and SAVE paths and by the static getter and setter.
	 */
	private static Playlist							currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1588168222_2a6622f454_PlaylistManager()
	{
		super("Audioplayer_1588168222_2a6622f454_PlaylistManager");
	}

	/**
	 * A max age of 0 means a stored playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588168222_2a6622f454_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * age check passed. In every other case it returns null, and status tells why. Example: with a
	 * max age of 86400000 and a playlist stamped two days ago, the age is 172800000, which exceeds
	 * the limit, so the status becomes STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		PlaylistStatus newStatus;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before the load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageOfPlaylist = now - loader.timestamp;
					// A negative age, meaning a timestamp in the future, is treated as STALE as
					// well.
					if (maxAgeMilliSecs > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told about the new playlist before the LOADED broadcast goes
					// out.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
				{
					// If the loader was cancelled but did not fail, no branch runs, so status
					// stays LOADING and null is returned.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				newStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading too, and isSaving also counts it, because an expansion can
		// end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is running, its loader is left alone, so the file write is not cut short.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				// mark the running load as cancelled
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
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

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation is checked after the load and wins over any result, even a
				// successful one.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so a receiver that calls
						// getCurrentPlaylist already sees the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// status still holds the reason set by loadPlaylist (STALE, NOT_FOUND or
					// ERROR_LOADING) when the load failed, or LOADING when the loader was
					// cancelled on its own.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion always starts from the playlist loaded earlier. Without one, the
				// request ends at once with ERROR_EXPANDING.
				Playlist currentPlaylist_ = getCurrentPlaylist();
				if (currentPlaylist_ == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist_.id;

				// A missing resource id defaults to 0. If any getStringArray lookup throws
				// NotFoundException, playlist stays null and the request ends with
				// ERROR_EXPANDING.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off the save. A null filename passes this check, but
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (!cancelled)
				{
					if (currentPlaylist_ != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander takes the id and title in its constructor; the rest of
							// the metadata is copied from the current playlist before expand is
							// called.
							expander = new Playlist.PlaylistExpander(currentPlaylist_.id, currentPlaylist_.title);
							if (expander != null)
							{
								try
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = currentPlaylist_.description;
									expander.author = currentPlaylist_.author;
									expander.imageUrl = currentPlaylist_.imageUrl;
									expander.album = currentPlaylist_.album;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								catch (Resources.NotFoundException ex)
								{
									playlist = null;
								}
							}
						}
					}
				}
				else
				{
					// The method goes on after this branch, but with cancelled set it skips the
					// ERROR_EXPANDING branch, so no second error broadcast is sent.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist_.id);
				}

				// An expander cancelled during expand has its result discarded, and the request is
				// reported as CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// This gets the expanded playlist; currentPlaylist is replaced with it only a
					// few lines further on.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding)
					{
						// The save uses the freshly expanded playlist, so status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else if (!cancelled)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// already handled within onStartCommand()
			}
		}
	}

	/**
	 * The status attached here is the one current at the time of the call, which is why each
	 * caller calls setStatus first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread while the worker may be busy, so it flags the live
				// loader and expander directly.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to super, so it is also queued and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The parameter hides the static field of the same name, so this method saves exactly the
	 * playlist it is given.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename)
	{
		if (currentPlaylist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// loader is replaced by a saving loader. With status at SAVING, onDestroy leaves it
		// untouched.
		loader = new Playlist.PlaylistLoader(currentPlaylist);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				e.printStackTrace();
			}
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field is updated first, then the status is persisted for the static readers.
	 */
	private void setStatus(PlaylistStatus aStatus)
	{
		status = aStatus;
		saveStatus(PREF_STATUS, aStatus);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
}
