/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress from any context. A successful load or expansion becomes
 * the static currentPlaylist, which later EXPAND and SAVE requests use as their input. CANCEL is
 * acted on in onStartCommand on the main thread, which sets volatile flags that the running worker
 * checks after loading or expanding.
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

public class Audioplayer_1588157811_75d97f8fac_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every instance in the process. It is set by broadcastLoaded, broadcastExpanded and
   * setCurrentPlaylist, and read as the source for EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Last status passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast send its
   * name, so it must be set before those are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Only onStartCommand assigns it, and only to true. LOAD and EXPAND requests still queued on the
   * same instance are then reported as cancelled when they reach their cancellation check.
   */
  private volatile boolean cancelled = false;
  private LocalBroadcastManager broadcastManager;
  
  public Audioplayer_1588157811_75d97f8fac_PlaylistManager()
  {
    super("Audioplayer_1588157811_75d97f8fac_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit. This
   * overrides the 24 hour default that onHandleIntent applies when the extra is absent.
   */
  static Intent createLoadIntent(Context ctx, String filename)
  {
    Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588157811_75d97f8fac.PlaylistManager.action.LOAD", null, ctx, Audioplayer_1588157811_75d97f8fac_PlaylistManager.class);
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the loaded playlist, or null when the file is stale, missing, unreadable or cancelled;
   * setStatus records which. A cancelled load leaves the status at LOADING so that onHandleIntent
   * can set CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try
      {
        long now = System.currentTimeMillis();
        
        loader.load(this, filename);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // Example: with maxAge 86400000 and a timestamp 25 hours before now, age is 90000000, so
          // the playlist is STALE and null is returned. A timestamp later than now gives a
          // negative age and is also stale.
          long age = now - loader.timestamp;
          // a non-positive max age accepts a saved playlist of any age
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.getPlaylist(this);
          
          setStatus(PlaylistStatus.FRESH);
          
          // Called only on a fresh load; the currentPlaylist update and the PLAYLIST_LOADED
          // broadcast happen afterwards, in onHandleIntent.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (!loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
    }
    return playlist;
  }
  
  /**
   * Writes through to SharedPreferences with the synchronous commit, so readStatus sees each step
   * as soon as this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("net.ixlerel.dev28822.app708857.Audioplayer_1588157811_75d97f8fac.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        
        editor.commit();
      }
    }
  }
  
  /**
   * Reads the persisted status without needing a service instance; returns UNKNOWN when nothing
   * has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = ctx.getSharedPreferences("net.ixlerel.dev28822.app708857.Audioplayer_1588157811_75d97f8fac.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * A null playlist, or a null or empty filename, is reported as ERROR_SAVING and nothing is
   * written. Otherwise the save runs through the loader field so onDestroy can find it, and the
   * SAVING status keeps onDestroy from cancelling it.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    try
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      loader.save(this, filename);
      
      setStatus(PlaylistStatus.SAVED);
      
      broadcastSaved(filename);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("net.ixlerel.dev28822.app708857.Audioplayer_1588157811_75d97f8fac.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Sends the current status name, so callers set the failing status first; filename and
   * playlistId are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("net.ixlerel.dev28822.app708857.Audioplayer_1588157811_75d97f8fac.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Common start of the action and broadcast strings used by this service.
   */
  public static String getActionPrefix()
  {
    return "net.ixlerel.dev28822.app708857.Audioplayer_1588157811_75d97f8fac.PlaylistManager.";
  }
  
  /**
   * Reads the persisted status, so it reports what the last handled step stored even when no
   * instance is running.
   */
  static boolean isLoading(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper ctx)
  {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A save in progress is not interrupted. A pending or running load, and a pending or running
   * expansion, are marked cancelled.
   */
  @Override
  public void onDestroy()
  {
    if ((status != PlaylistStatus.SAVING) && 
      (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("net.ixlerel.dev28822.app708857.Audioplayer_1588157811_75d97f8fac.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
        // When the extra is missing, the max age is 86400000 ms, which is 24 hours; a value of 0
        // or less accepts any age.
        long maxAge = intent.getLongExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Cancellation is checked before the result. A playlist that finished loading just as
        // CANCEL arrived is therefore reported as CANCELLED_LOADING and not broadcast as loaded.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          broadcastLoaded(filename, playlist);
          return;
        }
        // Reached for a stale, missing or unreadable file; the broadcast carries the status that
        // loadPlaylist set.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.ixlerel.dev28822.app708857.Audioplayer_1588157811_75d97f8fac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        
        broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
        
        broadcastManager.sendBroadcast(broadcastIntent);
      }
      else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588157811_75d97f8fac.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Expansion works from the current playlist, so a load or setCurrentPlaylist must come
        // first; without one the request ends as ERROR_EXPANDING.
        Playlist baseExpansionPlaylist = currentPlaylist;
        if (baseExpansionPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String baseExpansionPlaylistId = baseExpansionPlaylist.id;
        Playlist expandedPlaylist = null;
        
        // Resource ids default to 0; getStringArray would then throw Resources.NotFoundException,
        // which is caught below and reported as ERROR_EXPANDING.
        int filesResId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descResId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int typesResId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
        String postExpansionPlaylistFileName = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
        // A missing filename extra is null and passes this check. If SAVE_AFTER_EXPANDING is true,
        // savePlaylist then reports ERROR_SAVING.
        boolean postExpansionPlaylistSave = !"".equals(postExpansionPlaylistFileName);
        postExpansionPlaylistSave = (postExpansionPlaylistSave) && (intent.getBooleanExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        // Single-pass block: each break jumps to the result checks, and expandedPlaylist stays
        // null unless expansion succeeded.
        do
        {
          // Because cancelled is true here, the later !cancelled branch sends no second error
          // after this one.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, baseExpansionPlaylist.id);
            break;
          }
          Resources resources = getResources();
          if (resources == null) {
            break;
          }
          expander = new Playlist.PlaylistExpander(baseExpansionPlaylist.id, baseExpansionPlaylist.title);
          if (expander == null) {
            break;
          }
          try
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descResId);
            String[] types = resources.getStringArray(typesResId);
            Playlist.PlaylistExpander playlistExpander = expander;
            playlistExpander.description = baseExpansionPlaylist.description;
            playlistExpander.author = baseExpansionPlaylist.author;
            playlistExpander.imageUrl = baseExpansionPlaylist.imageUrl;
            playlistExpander.album = baseExpansionPlaylist.album;
            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
          }
          catch (Resources.NotFoundException e)
          {
            expandedPlaylist = null;
          }
        } while (false);
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, baseExpansionPlaylistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The callback gets the expanded playlist; broadcastExpanded then makes it
          // current.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastExpanded(expandedPlaylist);
          // Saving after expanding moves the stored status on from EXPANDED to SAVING, and then to
          // SAVED or ERROR_SAVING.
          if (postExpansionPlaylistSave) {
            savePlaylist(expandedPlaylist, postExpansionPlaylistFileName);
          }
        }
        else if (!cancelled)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, baseExpansionPlaylistId);
        }
      }
      else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588157811_75d97f8fac.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        
        // Saves whatever playlist is current; if none has been loaded or expanded yet,
        // savePlaylist reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
        
        savePlaylist(playlist, filename);
      }
      else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588157811_75d97f8fac.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // IntentService hands intents to onHandleIntent one at a time on its worker thread. CANCEL is
    // therefore handled here on the main thread so that it reaches a request already running, and
    // the volatile fields carry the flag across threads.
    if ((intent != null) && ("net.ixlerel.dev28822.app708857.Audioplayer_1588157811_75d97f8fac.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued, but onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  private void broadcastExpanded(Playlist playlist)
  {
    if (playlist != null)
    {
      Intent intent = new Intent();
      intent.setAction("net.ixlerel.dev28822.app708857.Audioplayer_1588157811_75d97f8fac.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intent.addCategory("android.intent.category.DEFAULT");
      
      currentPlaylist = playlist;
      intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void broadcastLoaded(String filename, Playlist playlist)
  {
    if (playlist != null)
    {
      Intent intent = new Intent();
      intent.setAction("net.ixlerel.dev28822.app708857.Audioplayer_1588157811_75d97f8fac.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      
      // Making the loaded playlist current here lets later EXPAND and SAVE requests work from it.
      currentPlaylist = playlist;
      intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      
      broadcastManager.sendBroadcast(intent);
    }
  }
}
