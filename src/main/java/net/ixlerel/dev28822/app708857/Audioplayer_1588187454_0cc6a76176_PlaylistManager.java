/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step is recorded with
 * setStatus, which keeps the status in memory and also commits it to SharedPreferences, so the
 * static isLoadingOrExpanding, isExpanding and isSavingOrExpanding checks can read it from other
 * components. LOAD fills the static loadedPlaylist, EXPAND replaces it with a playlist built from
 * string-array resources, and SAVE writes it to a file. CANCEL is caught in onStartCommand on the
 * main thread while the worker may be busy, which is why the flag, loader and expander fields are
 * volatile.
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

/**
 * An {@link IntentService} subclass for handling asynchronous tasks in a
 * service on a separate handler thread.
 */
public class Audioplayer_1588187454_0cc6a76176_PlaylistManager extends IntentService {
	
	/**
	 * Action names such as action.LOAD and broadcast names such as broadcast.ERROR are built by
	 * appending a suffix to this prefix, so senders and receivers must use the same suffix
	 * strings.
	 */
	public static String getActionPrefix()
	{
		return "net.ixlerel.dev28822.app708857.Audioplayer_1588187454_0cc6a76176.PlaylistManager.";
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, which only applies when
	 * expiryDate > 0, so intents from here never get the one-day default that onHandleIntent uses
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audioplayer_1588187454_0cc6a76176_PlaylistManager.class);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
		long expiryMillis = 0; // no expiry date. Older playlists will be used too.
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillis);
		return intent;
	}
	
	private LocalBroadcastManager localBroadcaster;	
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; this class only
	 * ever sets it to true, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	static final String CATEGORY = "android.intent.category.DEFAULT";
	private static final String PREF_FILE_NAME =
			"net.ixlerel.dev28822.app708857.Audioplayer_1588187454_0cc6a76176.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Mirrors the persisted value and is sent as the STATUS extra, so receivers can tell failures
	 * apart.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE need an earlier successful
	 * LOAD or a setLoadedPlaylist call, otherwise they fail.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Creates an PlaylistManager.
	 */
	public Audioplayer_1588187454_0cc6a76176_PlaylistManager() {
		super("Audioplayer_1588187454_0cc6a76176_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; values come only from persistStatus
	 * using name(), so valueOf gets a valid enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains(STATUS_KEY))
			{
				status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Filename and playlist id are added only when non-null; localBroadcaster must already have
	 * been set by onCreate.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(CATEGORY);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}		
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * The loader is not marked cancelled while status is SAVING, so a save in progress is left
	 * alone, but a pending or running expander is always cancelled.
	 */
	private void inspectStatusOnDestroy()
	{
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isPending() || playlistLoader.isRunning())
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}		
	}
	
	/**
	 * commit() writes synchronously, so by the time setStatus returns, readStatus in another
	 * component already sees the new value.
	 */
	private void persistStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences sharedPrefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns a playlist only on the FRESH path and null otherwise; on cancellation it leaves the
	 * status unchanged so onHandleIntent can set CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long expiryDate)
	{
		Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try 
			{
				// The current time is taken before loading, so the age is measured from when the
				// request began.
				long newestTimestamp = System.currentTimeMillis();
	            playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					// cancelled or error
					if (!playlistLoader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example: with expiryDate 86400000 (one day) and a save 90000000 ms ago, diff
					// exceeds the limit and the result is STALE; a negative diff (saved timestamp
					// in the future) is also STALE.
					long diff = newestTimestamp - playlistLoader.timestamp;
					if (expiryDate > 0 && (diff < 0 || diff > expiryDate))
					{
						// saved playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before the PLAYLIST_LOADED
						// broadcast goes out in onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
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
		return playlist;
	}	
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(CATEGORY);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);		
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast carrying the filename. The new loader replaces playlistLoader, so a later
	 * CANCEL or onDestroy sees this saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(this.playlistLoader == null)return;
			try
			{
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				success = true;					
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// The broadcaster has to exist before any intent is handled, because every branch of
		// onHandleIntent sends through it.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		inspectStatusOnDestroy();

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final String prefix = getActionPrefix();
			if ((prefix + "action.LOAD").equals(action)) 
			{
				// LOADING is recorded before the filename is checked, so status readers see the
				// request right away even if it then fails.
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
				// Falls back to one day only when the extra is missing; createLoadIntent always
				// sends 0.
				final long expiryDate = intent.getLongExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if(filename != null && !"".equals(filename))
				{
					
					final Playlist loadedPlaylist = loadPlaylist(filename, expiryDate);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if ( cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{

						if(loadedPlaylist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(CATEGORY);
							// loadedPlaylist is static, so this assignment is what
							// getLoadedPlaylist later returns.
							this.loadedPlaylist = loadedPlaylist;
							localIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
							localIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);	
							localBroadcaster.sendBroadcast(localIntent);
						}

					}
					else
					{
						Intent localIntent = new Intent();
						localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(CATEGORY);
						// The status tells receivers why nothing loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
						localBroadcaster.sendBroadcast(localIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((prefix + "action.EXPAND").equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					Playlist newPlaylist = null;
					final String playlistId = playlist.id;
					// A missing id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, which ends in ERROR_EXPANDING.
					final int filesResArrayId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResArrayId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID", 0);	
					final int descriptionsResArrayId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResArrayId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving after expanding; a null filename still
					// passes this check and leads to ERROR_SAVING in savePlaylist.
					final boolean saveAfterFinishing = !"".equals(filename) && intent.getBooleanExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) 
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								try
								{
									String[] files = resources.getStringArray(filesResArrayId);
									String[] titles = resources.getStringArray(titlesResArrayId);
									String[] descriptions = resources.getStringArray(descriptionsResArrayId);
									String[] trackTypes = resources.getStringArray(trackTypesResArrayId);
									// Copies the current playlist's metadata so the expanded
									// playlist keeps it.
									playlistExpander.description = playlist.description;
									playlistExpander.author = playlist.author;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.album = playlist.album;
									newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
								catch (Resources.NotFoundException e)
								{
									newPlaylist = null;
								}
							}
						}
					}
					// A cancelled expander wins over any result it produced.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Order: AudioService is notified, then the static playlist is replaced
						// and the broadcast is sent, then the optional save writes newPlaylist.
						AudioService.onPlaylistExpanded(newPlaylist);						
						if(newPlaylist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(CATEGORY);
							this.loadedPlaylist = newPlaylist;
							localIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);	
							localBroadcaster.sendBroadcast(localIntent);
						}
						if (saveAfterFinishing)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}					
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((prefix + "action.SAVE").equals(action)) 
			{
				// Saves whatever the static playlist currently holds; if it is null, the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
				Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, filename);
			}
			else if ((prefix + "action.CANCEL").equals(action)) 
			{
				// currently no action			
			}
		}
	}

	/**
	 * Every status change goes through here, so memory and preferences stay in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(STATUS_KEY, status);
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE use without running a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) 
		{
			final String action = intent.getAction();
			final String prefix = getActionPrefix();
			if ((prefix + "action.CANCEL").equals(action)) 
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}				
				stopSelf();
			}			
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
