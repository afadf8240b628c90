/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other classes read through
 * getCurrentPlaylist. Each step records its status in a volatile field and in shared preferences,
 * so the static isLoading, isSaving and isExpanding checks can read it from any context. Results
 * go out as local broadcasts carrying the file name, playlist id or status name. Cancel requests
 * are taken in onStartCommand on the main thread, where they set flags that the worker checks
 * after loading or expanding, and then stop the service.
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

public class Audioplayer_1588187647_3d41acc60c_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every instance of the service; a successful LOAD or EXPAND replaces it.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager = null;
  /**
   * Only ever set to true, in onStartCommand, so once a cancel arrives every later intent this
   * instance handles sees it.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile Playlist.PlaylistLoader loader = null;
  /**
   * Also saved to shared preferences by setStatus; broadcastError and the not-loaded broadcast
   * send whatever value this holds.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1588187647_3d41acc60c_PlaylistManager()
  {
    super("Audioplayer_1588187647_3d41acc60c_PlaylistManager");
  }
  
  /**
   * Sets the maximum age to 0, so loads started through this intent skip the staleness check.
   */
  static Intent loadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588187647_3d41acc60c.PlaylistManager.action.LOAD", null, context, Audioplayer_1588187647_3d41acc60c_PlaylistManager.class);
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on cancel, failure, staleness or I/O error, and sets the status for every case
   * except cancel, which onHandleIntent handles.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader == null) {
      return playlist;
    }
    try
    {
      // Captured before load, so the age is measured against the time the request started.
      long now = System.currentTimeMillis();
      this.loader.load(this, fileName);
      if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
      {
        // For example, with maxAge 1000 and a timestamp 1500 ms before now, age is 1500 and the
        // result is STALE; a timestamp later than now gives a negative age, which is also STALE.
        long age = now - this.loader.timestamp;
        // A non-positive maximum age disables the staleness check
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent publishes the playlist into currentPlaylist
        // and broadcasts it.
        AudioService.onPlaylistLoaded(playlist);
      }
      else if (this.loader.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
    }
    catch (FileNotFoundException notFound)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    // Uses the same preferences file as saveStatus; with no stored entry, UNKNOWN is returned.
    SharedPreferences preferences = wrapper.getSharedPreferences("net.ixlerel.dev28822.app708857.Audioplayer_1588187647_3d41acc60c" + ".PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  private void saveStatus(String key, PlaylistStatus newStatus)
  {
    SharedPreferences preferences = getSharedPreferences("net.ixlerel.dev28822.app708857.Audioplayer_1588187647_3d41acc60c" + ".PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, newStatus.name());
        // commit writes synchronously, so a readStatus call right after setStatus sees the new
        // value.
        editor.commit();
      }
    }
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    // EXPANDING counts as loading here and also as saving in isSaving.
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  public static String getActionPrefix()
  {
    // Every action and broadcast string this service uses begins with this prefix.
    return "net.ixlerel.dev28822.app708857.Audioplayer_1588187647_3d41acc60c.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187647_3d41acc60c.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Reads the current status, so callers must call setStatus before this to report the right
    // cause.
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187647_3d41acc60c.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, or a null or empty file name, skips saving and falls through to
    // ERROR_SAVING.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        // An IOException also falls through to ERROR_SAVING and an error broadcast.
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast helpers use this, so they only work after onCreate has run.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader in the middle of a save is left to finish; only load work is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService hands intents over one at a time on its worker thread, so the actions below
    // never overlap in one instance.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187647_3d41acc60c.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
      // This default applies only when the extra is absent; loadIntent always sends 0.
      long maxAge = intent.getLongExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // A cancel can show up as the service flag, the loader state or the expander state, and any
      // one of them turns the result into CANCELLED_LOADING.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187647_3d41acc60c.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // Set before the broadcast so receivers that call getCurrentPlaylist get the new playlist.
        currentPlaylist = playlist;
        loadedIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", fileName);
        loadedIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(loadedIntent);
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187647_3d41acc60c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
      // ERROR_LOADING.
      notLoadedIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187647_3d41acc60c.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      // A missing resource id stays 0, getStringArray then throws Resources.NotFoundException, and
      // the expand ends as ERROR_EXPANDING.
      int filesResId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
      // An empty file name turns saving off; a null name gets through this check, and savePlaylist
      // then reports ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist expanded = null;
      if (this.cancelled)
      {
        // After this early cancel, expanded stays null and the final else-if skips a second error
        // broadcast because cancelled is true.
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(source.id, source.title);
          if (this.expander != null)
          {
            try
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The source's description, author, image and album are copied onto the expander, so
              // the expanded playlist keeps the source's metadata.
              Playlist.PlaylistExpander currentExpander = this.expander;
              currentExpander.description = source.description;
              currentExpander.author = source.author;
              currentExpander.imageUrl = source.imageUrl;
              currentExpander.album = source.album;
              expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
            }
            catch (Resources.NotFoundException notFound)
            {
              expanded = null;
            }
          }
        }
      }
      // Catches a cancel that onStartCommand delivered to the expander while expand was running.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // The expanded playlist is passed here, and this call comes before currentPlaylist is
        // replaced.
        AudioService.onPlaylistExpanded(expanded);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187647_3d41acc60c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = expanded;
        expandedIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
        this.broadcastManager.sendBroadcast(expandedIntent);
        // The save runs after the expanded broadcast and reports its own PLAYLIST_SAVED or error
        // broadcast.
        if (saveAfterExpanding) {
          savePlaylist(expanded, fileName);
        }
      }
      else if (!this.cancelled)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187647_3d41acc60c.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // savePlaylist sets SAVING again and reports an error if no playlist has been loaded or
      // expanded yet.
      savePlaylist(currentPlaylist, intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187647_3d41acc60c.PlaylistManager.action.CANCEL".equals(action)) {
      // Cancelling is handled in onStartCommand
    }
  }
  
  // Cancel requests are handled here so they take effect before queued work runs
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("net.ixlerel.dev28822.app708857.Audioplayer_1588187647_3d41acc60c.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // Volatile, so the worker thread sees the flag on its next check.
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
    return super.onStartCommand(intent, flags, startId);
  }
}
