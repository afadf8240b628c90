/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a LocalBroadcastManager broadcast carrying a status name, a filename
 * or a playlist id. Each step records a PlaylistStatus both in the volatile field and in a private
 * SharedPreferences file, so readStatus and the isLoading-style helpers can query progress from
 * any ContextWrapper without a reference to the service. The loaded or expanded playlist lives in
 * the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist call has
 * to come first. A CANCEL intent is acted on in onStartCommand on the main thread, which flags the
 * running loader or expander so the worker reports a cancelled status.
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

public class Audioplayer_1588187493_979dcc2e66_PlaylistManager extends IntentService {
  // IntentService can perform, e.g. ACTION_LOAD
  private static final String ACTION_LOAD = "net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.action.CANCEL";
  // Broadcasts: PLAYLIST_EXPANDED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, etc.
  private static final String BROADCAST_PLAYLIST_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.broadcast.ERROR";
  // Extras: FILENAME, MAX_AGE_MILLISECS, etc.
  private static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
  /**
   * Carries status.name() as it is when the broadcast is built, so receivers can tell outcomes
   * such as NOT_FOUND and STALE apart.
   */
  private static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * When this extra is absent, onHandleIntent uses 86400000 ms (one day); a value of 0 or less
   * turns off the staleness check in loadPlaylist.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only ever set to true, by a CANCEL intent, so once set it stays set for the life of this
   * service instance.
   */
  private volatile boolean cancelled;
  /**
   * Holds the most recent loader, whether it loads or saves, so CANCEL and onDestroy can mark it
   * cancelled from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Assigned in onCreate; every broadcast helper below uses it.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it is shared by successive service instances and by callers of getCurrentPlaylist
   * and setCurrentPlaylist for as long as the process lives.
   */
  private static Playlist currentPlaylist;

  public Audioplayer_1588187493_979dcc2e66_PlaylistManager() {
    super("Audioplayer_1588187493_979dcc2e66_PlaylistManager");
  }

  /**
   * Returns the prefix shared by every ACTION_ and BROADCAST_ string above; the EXTRA_ keys use a
   * different prefix.
   */
  public static String getActionPrefix() {
    return "net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.";
  }

  /**
   * Builds an explicit intent for this service; a max age of 0 makes loadPlaylist accept the saved
   * playlist however old it is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588187493_979dcc2e66_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * The field is set before the preference, and callers set status before they broadcast, so
   * EXTRA_STATUS carries the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  /**
   * Returns UNKNOWN when there are no preferences or no STATUS key; valueOf throws
   * IllegalArgumentException if the stored string matches no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = ctx.getSharedPreferences(
        "net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS")) {
      String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      ret = PlaylistStatus.valueOf(statusString);
    }
    return ret;
  }

  /**
   * Uses commit, which writes synchronously, so a readStatus call made just after this returns
   * sees the new value.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences vp = getSharedPreferences("net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager",
        Context.MODE_PRIVATE);
    if (vp != null) {
      SharedPreferences.Editor editor = vp.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * EXPANDING counts as loading here, so isLoading is true during both phases.
   */
  static boolean isLoading(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() { // on main thread!
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // super.onStartCommand still queues the CANCEL intent after this, and onHandleIntent
        // ignores it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // The loader is not marked cancelled while the status is SAVING, because during a save the
    // field holds the saving loader.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty filename skips loading and reports ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked before the result, so a playlist that finished loading after
          // CANCEL is dropped and currentPlaylist is not replaced.
          if (cancelled ||
              (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          } else if (playlist != null) {
            broadcastAfterPlaylistLoading(playlist, filename);
          } else {
            // Covers a null result without cancellation, e.g. STALE, NOT_FOUND or ERROR_LOADING,
            // and passes the status that loadPlaylist set.
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = currentPlaylist;
        if (playlist != null) { // already loaded before
          final String playlistId = playlist.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // note: init. 0 - expanding fails
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off; a null filename passes this check, and
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // expand
          Playlist result;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlist.id);
            result = null;
          } else if (playlist != null) {
            final Resources res = getResources();
            if (res != null) {
              // initialize
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                try {
                  // A resource id left at its default of 0 makes getStringArray throw
                  // Resources.NotFoundException, which gives a null result and an ERROR_EXPANDING
                  // broadcast.
                  final String[] files = res.getStringArray(filesResId);
                  final String[] titles = res.getStringArray(titlesResId);
                  final String[] descriptions = res.getStringArray(descriptionsResId);
                  final String[] trackTypes = res.getStringArray(trackTypesResId);
                  // add playlist properties
                  expander.description = playlist.description;
                  expander.author = playlist.author;
                  expander.imageUrl = playlist.imageUrl;
                  expander.album = playlist.album;
                  result = expander.expand(files, titles, descriptions, trackTypes).build();
                } catch (Resources.NotFoundException e) {
                  result = null;
                }
              } else {
                result = null;
              }
            } else {
              result = null;
            }
          } else {
            result = null;
          }
          // Cancellation takes priority over a non-null result, so output produced after CANCEL is
          // discarded.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          } else if (result != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Passes the expanded playlist; it becomes current only in the broadcast step
            // below.
            AudioService.onPlaylistExpanded(result);
            broadcastAfterPlaylistExpanding(result);
            if (saveAfterExpanding) {
              savePlaylist(result, filename);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
        } else {
          // With no current playlist there is no id to report, so the error broadcast carries
          // neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // SAVE always writes currentPlaylist; if it is null, savePlaylist reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // nothing to do here
      }
    }
  }

  /**
   * error starts true and only a completed save clears it, so a null playlist, a null or empty
   * filename, or an IOException each end in ERROR_SAVING plus an error broadcast with the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean error = true;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with a saving loader, which is why onDestroy checks for SAVING
      // before cancelling it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        // keeps the IOException handler below valid
        if (false) {
          throw (IOException) null;
        }
        loader.save(this, filename);
        // SAVED is recorded before the broadcast so receivers calling readStatus see it.
        setStatus(PlaylistStatus.SAVED);
        error = false;
        sendSavedBroadcast(filename);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
    }
  }

  /**
   * Returns a playlist only if the load was neither cancelled nor failed and the stored timestamp
   * is fresh; otherwise it returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long start = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: with maxAge 86400000 and a timestamp two days before start, timeAge is
          // 172800000, which is greater than maxAge, so the status becomes STALE. A timestamp
          // later than start gives a negative age and is also treated as stale.
          long timeAge = start - loader.timestamp;
          if (maxAgeMillisecs > 0 && (timeAge < 0 || timeAge > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else { // not stale, load it
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent checks for cancellation, so it can
            // receive a playlist that is then reported as CANCELLED_LOADING.
            AudioService.onPlaylistLoaded(result);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void broadcastAfterPlaylistExpanding(Playlist playlist) {
    if (playlist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the
      // expanded playlist.
      currentPlaylist = playlist;
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcast);
    }
  }

  private void broadcastAfterPlaylistLoading(Playlist playlist, String filename) {
    if (playlist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the
      // newly loaded playlist.
      currentPlaylist = playlist;
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcast);
    }
  }

  private void sendSavedBroadcast(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Reads status at send time, so callers call setStatus first; filename and id are added only
   * when non-null.
   */
  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
}
