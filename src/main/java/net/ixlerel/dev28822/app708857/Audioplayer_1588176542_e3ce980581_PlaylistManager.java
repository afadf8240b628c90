/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. A load reads a named file through
 * Playlist.PlaylistLoader, may reject it as too old, and publishes it as the static shared
 * playlist. An expand rebuilds that shared playlist from four string-array resources, and a save
 * writes the shared playlist back to a file. Status changes go through setStatus, which also
 * stores the status in SharedPreferences so other components can query it with getStatus and the
 * isLoading, isExpanding and isSaving helpers. Cancel requests are handled on the main thread in
 * onStartCommand, which flags the current loader and expander while the worker is still busy.
 */
package net.ixlerel.dev28822.app708857;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1588176542_e3ce980581_PlaylistManager extends IntentService {
  // Actions
  private static final String ACTION_LOAD = "net.ixlerel.dev28822.app708857.Audioplayer_1588176542_e3ce980581.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "net.ixlerel.dev28822.app708857.Audioplayer_1588176542_e3ce980581.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "net.ixlerel.dev28822.app708857.Audioplayer_1588176542_e3ce980581.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "net.ixlerel.dev28822.app708857.Audioplayer_1588176542_e3ce980581.PlaylistManager.action.CANCEL";

  // Broadcasts
  private static final String BROADCAST_PLAYLIST_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588176542_e3ce980581.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588176542_e3ce980581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = "net.ixlerel.dev28822.app708857.Audioplayer_1588176542_e3ce980581.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "net.ixlerel.dev28822.app708857.Audioplayer_1588176542_e3ce980581.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "net.ixlerel.dev28822.app708857.Audioplayer_1588176542_e3ce980581.PlaylistManager.broadcast.PLAYLIST_SAVED";

  // Extras
  public static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PREFS_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588176542_e3ce980581.PlaylistManager";

  /**
   * The loader and expander for the request being worked on. They are volatile because
   * onStartCommand and onDestroy cancel them on the main thread while onHandleIntent uses them on
   * the worker thread. savePlaylist also replaces playlistLoader with a loader used for writing.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private static final String STATUS = "STATUS";
  /**
   * The last status set here, mirrored in preferences so it can be read statically after this
   * instance is gone.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only a cancel request sets this, and nothing in this class clears it, so it also affects later
   * requests handled by the same service instance.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  // singleton
  private static Playlist sharedPlaylist;

  /**
   * Used to name the worker thread, important only for debugging.
   */
  public Audioplayer_1588176542_e3ce980581_PlaylistManager() {
    super("Audioplayer_1588176542_e3ce980581_PlaylistManager");
  }

  /**
   * The action and broadcast strings above all start with this prefix, so receivers can match on
   * it.
   */
  public static String getActionPrefix() {
    return "net.ixlerel.dev28822.app708857.Audioplayer_1588176542_e3ce980581.PlaylistManager.";
  }

  /**
   * Builds a load request for filename. The zero max age turns off the age check, because
   * loadPlaylist applies maxAge only when it is positive; an intent without this extra gets the
   * one-day default instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588176542_e3ce980581_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // default to one day
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        Playlist updatedPlaylist = null;
        // A null or empty filename fails at once with ERROR_LOADING, without creating a loader.
        if (filename != null && !"".equals(filename)) {
          // First try loading
          Playlist oldPlaylist = loadPlaylist(filename, maxAge);
          // Checked after the load because a cancel arriving on the main thread during the load
          // flags cancelled or the loader. Any cancellation throws the result away, even if a
          // playlist was loaded.
          if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
            && (playlistExpander == null || !playlistExpander.isCancelled())) {
            updatedPlaylist = oldPlaylist;
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(intent.getStringExtra(EXTRA_FILENAME), null);
            return;
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(intent.getStringExtra(EXTRA_FILENAME), null);
          return;
        }

        // A null result carries the status that loadPlaylist set, such as NOT_FOUND, STALE or
        // ERROR_LOADING, in the not-loaded broadcast.
        if (updatedPlaylist != null) {
          if (updatedPlaylist != null) {
            // Playlist change!
            Intent intentLoaded = new Intent();
            intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before the broadcast, so receivers that call
            // getCurrentPlaylist see the new one.
            sharedPlaylist = updatedPlaylist;
            intentLoaded.putExtra(EXTRA_FILENAME, filename);
            intentLoaded.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
            broadcastManager.sendBroadcast(intentLoaded);
          }
        } else {
          Intent intentNotLoaded = new Intent();
          intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
          intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
          intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(intentNotLoaded);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the shared playlist, read once here. With no loaded playlist the
        // request ends with ERROR_EXPANDING and an error broadcast that has no filename or id.
        final Playlist playlist = sharedPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          // A missing resource id defaults to 0, which getStringArray rejects with
          // Resources.NotFoundException, leaving updatedPlaylist null.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A save after expansion needs the flag and a filename that is not empty. If the
          // filename is absent, savePlaylist still reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(savedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist updatedPlaylist = null;
          if (!cancelled) {
            if (playlist != null) {
              Resources res = getResources();
              if (res != null) {
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (playlistExpander != null) {
                  try {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // The source playlist's description, author, image and album are copied onto
                    // the expander so the expanded playlist keeps them.
                    playlistExpander.description = playlist.description;
                    playlistExpander.author = playlist.author;
                    playlistExpander.imageUrl = playlist.imageUrl;
                    playlistExpander.album = playlist.album;
                    updatedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                  } catch (Resources.NotFoundException e) {
                    // A single missing array turns the whole expansion into a failure, which is
                    // handled below.
                    updatedPlaylist = null;
                  }
                }
              }
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // In this branch the flow continues; the error branch below is skipped because
            // cancelled is set.
            broadcastError(null, playlist.id);
          }

          // An expander cancelled from the main thread overrides a finished result, so nothing is
          // published or saved.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else if (updatedPlaylist != null) {
            // Order: the audio service gets the playlist first, then the shared playlist is
            // replaced and the expanded broadcast is sent, then the optional save runs and sends
            // its own saved or error broadcast.
            setStatus(PlaylistStatus.EXPANDED);
            // This receives the expanded playlist.
            AudioService.onPlaylistExpanded(updatedPlaylist);
            if (updatedPlaylist != null) {
              // Playlist change!
              Intent intentExpanded = new Intent();
              intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
              intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
              sharedPlaylist = updatedPlaylist;
              intentExpanded.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
              broadcastManager.sendBroadcast(intentExpanded);
            }
            if (saveAfterExpanding) {
              // Save expanded playlist
              savePlaylist(updatedPlaylist, savedFilename);
            }
          } else if (!cancelled) {
            // Reached when expansion produced nothing without any cancel, for example because a
            // resource array was missing.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever shared playlist exists. A null playlist or an empty filename ends in
        // ERROR_SAVING.
        savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here so every broadcast helper can use it; onHandleIntent runs only after onCreate.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels the current loader and expander if they are still pending or running. The loader is
   * left alone while the status is SAVING, because savePlaylist reuses playlistLoader for writing.
   */
  @Override
  public void onDestroy() {
    // try to cancel actions currently in progress
    if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still on an earlier request. The loader is cancelled by setting its state
    // directly, the expander through cancel().
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns the loaded playlist only if the load neither failed nor was cancelled and the playlist
   * is young enough. Otherwise it returns null, with the status set to STALE, NOT_FOUND or
   * ERROR_LOADING, or left unchanged after a cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // now is taken before the load, so the time spent loading does not count toward the age.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // Check if older than maxAge and return null if it is too old
          long age = now - playlistLoader.timestamp;
          // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is 90000000,
          // which is greater than maxAge, so the result is STALE. A timestamp in the future gives
          // a negative age and is also stale.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          } else {
            // Get loaded playlist and hand it to the audio service
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (!playlistLoader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException has to be caught before its superclass IOException, and it gets
        // its own NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Writes the playlist to filename through a loader that wraps it. On success it sends the saved
   * broadcast and returns. A null playlist, an empty filename or an IOException falls through to
   * ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null) {
      if (filename != null  && !"".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
          return;
        }
        try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          // Notify successful save
          broadcastSaved(filename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Carries the current status name so receivers can tell which failure or cancellation happened,
   * which means setStatus must run first. Filename and id are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Keeps the in-memory status and the stored copy in step, writing preferences on the calling
   * thread.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    saveStatus(STATUS, s);
  }

  /**
   * Reads the stored status so callers outside the service see the latest setStatus; a missing key
   * gives UNKNOWN. valueOf throws IllegalArgumentException if the stored name is not a
   * PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    if (pref == null || !pref.contains(STATUS)) {
      return defaultValue;
    } else {
      String prefStatus = pref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
      return PlaylistStatus.valueOf(prefStatus);
    }
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes before it returns, so a getStatus call right afterwards sees the new
        // value.
        editor.commit();
      }
    }
  }

  /**
   * The shared playlist that loads and expansions replace and saves read.
   */
  static Playlist getCurrentPlaylist() {
    return sharedPlaylist;
  }

  static void setCurrentPlaylist(Playlist p) {
    sharedPlaylist = p;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * isLoading and isSaving both also return true while the status is EXPANDING.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
}
