/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and picks the work by the intent action. A cancel request is handled at once in onStartCommand.
 * Each step records a PlaylistStatus in the volatile field and in SharedPreferences, so the static
 * isLoading, isExpanding and isSaving checks can read progress from any context. Results go out as
 * local broadcasts. A loaded or expanded playlist is passed to AudioService and stored as the
 * static current playlist, which the expand and save actions then use as their input.
 */
package net.ixlerel.dev28822.app708857;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

public class Audioplayer_1588165372_93f6d8cb75_PlaylistManager extends android.app.IntentService
{
	/**
	 * Shared start of the action names and the broadcast name; getIntentPrefix hands it out so
	 * other components can build matching action strings.
	 */
	final private static String sPrefix = "net.ixlerel.dev28822.app708857.Audioplayer_1588165372_93f6d8cb75.PlaylistManager.";
	final private static String sActionLoad = sPrefix + "action.LOAD";
	final private static String sActionCancel = sPrefix + "action.CANCEL";
	final private static String sBroadcast = sPrefix + "broadcast";
	final private static String sActionExpand = sPrefix + "action.EXPAND";
	final private static String sActionSave = sPrefix + "action.SAVE";
	/**
	 * Input for the EXPAND and SAVE actions, written by a successful load or expand and by
	 * setCurrentPlaylist; being static, it outlives any single service instance.
	 */
	private static Playlist sCurrentPlaylist = null;
	final private static String sExtraFilename = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
	final private static String sExtraMaxAge = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final private static String sExtraPlaylistId = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
	final private static String sExtraFilesResId = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
	final private static String sExtraTitlesResId = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
	final private static String sExtraDescriptionsResId = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final private static String sExtraTrackTypesResId = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final private static String sExtraSaveAfterExpanding = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final private static String sExtraStatus = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
	final private static String sPreferences = "net.ixlerel.dev28822.app708857.Audioplayer_1588165372_93f6d8cb75.PlaylistManager";
	final private static String sPrefsStatus = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
	 * loader or expander the worker thread stored here last.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1588165372_93f6d8cb75_PlaylistManager()
	{
		super("Audioplayer_1588165372_93f6d8cb75_PlaylistManager");
	}
	
	/**
	 * Creates an {@link Intent} to start the load action of the <tt>this</tt> service with
	 * the specified parameters.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent ret = new Intent(sActionLoad, null, context, Audioplayer_1588165372_93f6d8cb75_PlaylistManager.class);
		
		ret.putExtra(sExtraFilename, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a playlist loaded
		// through this intent is accepted however old it is.
		ret.putExtra(sExtraMaxAge, (long)0);
		return ret;
	}
	
	public static String getIntentPrefix()
	{
		return sPrefix;
	}
	
	/**
	 * Loads the playlist with the specified filename.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist ret = null;
		
		// Stored in the field before loading starts, so a cancel arriving meanwhile can mark this
		// loader cancelled.
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				final long currentTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				if((!loader.isCancelled()) && (!loader.hasFailed()))
				{
					// do a freshness check for the loaded playlist
					final long age = currentTime - loader.timestamp;
					
					// Example: maxAge 86,400,000 and a playlist timestamped two hours before
					// currentTime gives age 7,200,000, which passes; a timestamp later than
					// currentTime makes age negative and counts as STALE.
					if((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						// not too old (or no max age check)
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent stores
						// it as current and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(ret);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(java.io.FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(java.io.IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}
	
	/**
	 * Read and return the recently saved status for the playlist.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		final android.content.SharedPreferences preferences = contextWrapper.getSharedPreferences(sPreferences, 0);
		if(preferences != null)
		{
			if(preferences.contains(sPrefsStatus))
			{
				// Without the key the result stays UNKNOWN; Enum.valueOf throws
				// IllegalArgumentException if the stored string is not a PlaylistStatus name.
				ret = PlaylistStatus.valueOf(preferences.getString(sPrefsStatus, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		
		intent.setAction(sBroadcast + ".PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(sExtraFilename, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		
		intent.setAction(sBroadcast + ".ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is now, so callers set the failure status before calling
		// this.
		intent.putExtra(sExtraStatus, status.name());
		if(filename != null) intent.putExtra(sExtraFilename, filename);
		if(playlistId != null) intent.putExtra(sExtraPlaylistId, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		android.content.SharedPreferences preferences = null;
		
		preferences = getSharedPreferences(sPreferences, 0);
		if(preferences != null)
		{
			android.content.SharedPreferences.Editor editor = null;
			
			editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the calling thread, here the worker thread.
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist value)
	{
		sCurrentPlaylist = value;
	}
	
	private void savePlaylist(Playlist source, String filename)
	{
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast, without creating a loader.
		if((source == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means cancel and onDestroy now see this saving loader;
			// onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(source);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch(java.io.IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Every status change goes to the field, which the broadcasts read, and to preferences, which
	 * the static checks read.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		// write to preferences
		saveStatus(sPrefsStatus, value);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return sCurrentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Skipped while status is SAVING, so the loader used for writing is not marked cancelled.
		if(status != PlaylistStatus.SAVING)
		{
			if((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				// cancel the loading process
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			// cancel the expanding process
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			// Requests are handled in arrival order on the worker thread; CANCEL does not wait its
			// turn because onStartCommand acts on it first.
			if(sActionLoad.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(sExtraFilename);
				// Without the extra, the max age defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms;
				// createLoadIntent always sets 0 instead.
				final long maxAge = intent.getLongExtra(sExtraMaxAge, 24 * 60 * 60 * 1000);
				if((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist aPlaylist = loadPlaylist(filename, maxAge);
					
					// A cancel flag set on the service, loader or expander turns the outcome into
					// CANCELLED_LOADING, even if a playlist was loaded.
					if((!cancelled) && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
					{
						if(aPlaylist != null)
						{
							final Playlist playlist = aPlaylist;
							
							if(playlist != null)
							{
								final Intent i = new Intent();
								
								i.setAction(sBroadcast + ".PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored as current before the broadcast goes out, so a receiver
								// that calls getCurrentPlaylist gets this playlist.
								sCurrentPlaylist = playlist;
								i.putExtra(sExtraFilename, filename);
								i.putExtra(sExtraPlaylistId, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						}
						else
						{
							final Intent i = new Intent();
							
							i.setAction(sBroadcast + ".PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra says why no playlist came back, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							i.putExtra(sExtraStatus, status.name());
							i.putExtra(sExtraFilename, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if(sActionExpand.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = sCurrentPlaylist;
				
				if(currentPlaylist != null)
				{
					final String playlistId = currentPlaylist.id;
					Playlist newPlaylist = null;
					// Each resource id defaults to 0; getStringArray then throws
					// Resources.NotFoundException, which leads to ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(sExtraFilesResId, 0);
					final int titlesResId = intent.getIntExtra(sExtraTitlesResId, 0);
					final int descriptionsResId = intent.getIntExtra(sExtraDescriptionsResId, 0);
					final int trackTypesResId = intent.getIntExtra(sExtraTrackTypesResId, 0);
					final String filename = intent.getStringExtra(sExtraFilename);
					// Only an empty filename is excluded here; a null filename passes, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(sExtraSaveAfterExpanding, false);
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if(currentPlaylist != null)
					{
						final Resources resources = getResources();
						
						if(resources != null)
						{
							// The expander starts from the current playlist's id and title, and
							// copies its description, author, image URL and album before
							// expanding.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if(expander != null)
							{
								try
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									expander.description = currentPlaylist.description;
									expander.author = currentPlaylist.author;
									expander.imageUrl = currentPlaylist.imageUrl;
									expander.album = currentPlaylist.album;
									// The four arrays go to expand in the order files, titles,
									// descriptions, track types.
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								catch(Resources.NotFoundException e)
								{
									newPlaylist = null;
								}
							}
						}
					}
					if((expander != null) && expander.isCancelled())
					{	// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if(newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							if(newPlaylist != null)
							{
								final Intent i = new Intent();
								
								i.setAction(sBroadcast + ".PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist becomes current only after AudioService
								// has been told about it.
								sCurrentPlaylist = newPlaylist;
								i.putExtra(sExtraPlaylistId, newPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
							// Runs after the expanded playlist is already current and broadcast,
							// and sends its own PLAYLIST_SAVED or error broadcast.
							if(saveAfterExpanding)
							{
								savePlaylist(newPlaylist, filename);
							}
						}
						else if(!cancelled)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(sActionSave.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(sExtraFilename);
				savePlaylist(sCurrentPlaylist, filename);
			}
			else if(sActionCancel.equals(action))
			{
				// cancellation is in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(sActionCancel.equals(action))
			{
				// Runs on the main thread, so it takes effect while onHandleIntent may still be
				// busy with an earlier request.
				cancelled = true;
				
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
