/*
 * Runs a playlist screen for an audio player. It builds or loads a playlist, shows it in a
 * RecyclerView, and sends play, pause, seek, shuffle and repeat actions to a bound AudioService.
 * Playlist data comes from resource arrays or from a playlist manager service, which replies
 * through local broadcasts that PlaylistManagerReceiver handles. Playback state comes back from
 * the audio service through AudioServiceReceiver and through a progress poller that runs once a
 * second. Services are bound and receivers registered in onStart, and both are undone in onStop.
 * Shuffle and repeat modes are kept in a named preferences file and applied again to each playlist
 * the activity takes up, while per-row context menus lead to ringtone, download, share and track
 * info actions.
 */
package net.ixlerel.dev28822.app708857;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar, and it is both the item click
 * listener and the context menu source for the playlist adapter.
 */
public class Audioplayer_1588189594_35d79b8d5d extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private LocalBroadcastManager localBroadcastManager;
  /**
   * -1 means not resolved yet; onCreate replaces it with the app name resource id, which share
   * text falls back to when nothing else is available.
   */
  int shareSourceId = -1;

  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting for a permission
   * answer, with -1 in both meaning nothing is pending. They are kept in fields because the
   * answers arrive in separate callbacks after dialogs or system screens.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;

  /**
   * The list the adapter shows. It can be replaced by a manager broadcast, or by the service's own
   * instance when both describe the same playlist, so other code should read the field rather than
   * keep an older reference.
   */
  private Playlist playlist;
  private PlayerType playerType = PlayerType.STREAM;
  private AudioService audioService;
  private CacheSession cacheHelper;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set when the cache service binds. While it is null, the download, delete and
   * download-then-play actions reach the service through startService intents instead of direct
   * calls.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;

  private View trackInfoView;
  /**
   * True while the track info dialog (id 2) is up. It is saved across recreation, and onCreate
   * then loads the playlist with a max age of 0.
   */
  boolean showingTrackInfo;
  private Toast toast = null;

  /**
   * Starting tint values. applyThemeColors replaces primaryColor only when a color is passed or a
   * toolbar theme resolves, and it always recomputes secondaryColor from primaryColor.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  /**
   * Set when a refresh spinner was asked for before the menu item existed, so onCreateOptionsMenu
   * can show it once the menu is built.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; it is true for expandable playlists and is
   * saved across recreation.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  /**
   * When true, the first track is played once both the playlist and the service are present, and
   * the flag is cleared after that attempt.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  /**
   * Stops onStart from issuing a second bind while one is already out; only onStop resets it, and
   * only when the service was bound.
   */
  private boolean bindPending = false;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Content of the track info dialog. showTrackInfo fills these fields and onSaveInstanceState
   * saves them, so the dialog can be rebuilt with the same text and scroll offset after
   * recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info lookup is running. Its presence in saved state makes onCreate treat track
   * info as pending.
   */
  AudioItem pendingItem;
  TrackInfoTask infoTask;
  /**
   * The uri that hasNewBadHtml compares against; a live item whose uri equals it skips the station
   * query. The field is volatile, so a write from any thread is visible to readers.
   */
  volatile String lastBadHtml;
  /**
   * The last text passed to setTitleText. It is compared with the no-track string to decide
   * whether the title may be replaced or cleared, and it is saved across recreation.
   */
  private String statusText;

  private int toolbarColor;

  private boolean serviceBound = false;

  /**
   * These flags gate which context menu entries are added and which selections are acted on.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareEnabled = true;

  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * The mode name is read from the named preferences file with SEQUENTIAL as default. It returns
   * null only when getPrefs returns null, and a stored string that is not a ShuffleMode name makes
   * valueOf throw.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
    }
    return shuffleMode;
  }

  /**
   * The saved preference wins. The playlist, service and SEQUENTIAL fallbacks are reached only
   * when getPrefs returns null, because otherwise the saved lookup gives a value or throws.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = getSavedShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Same scheme as the shuffle lookup, with OFF as the default and REPEAT_MODE as the key.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(modeString);
    }
    return repeatMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * The mode preferences live in this named file, while the list position uses getPreferences, the
   * activity's own file, so the two sets of keys are kept apart.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("net.ixlerel.dev28822.app708857.AudioActivity", Context.MODE_PRIVATE);
  }

  // Restore last list view position
  private void restoreListIndex() {
    // Reads the activity-private file written by saveListState; a missing key gives 0, the top of
    // the list. Nothing happens before the layout manager exists.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  // Save current list view position
  private void saveListState() {
    if (layoutManager != null) {
      // Along with the row, it stores the playlist's playback state name and current index when a
      // playlist exists. commit writes synchronously, so the data is on disk when onPause returns.
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == -1) {
        // If all items fit on screen, or whatever other weird reason would cause this value
        pos = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", pos);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // True when the cache service has the named cache file on disk
  boolean isCachedFilePresent(String fileName) {
    // A null or empty name, or an unbound cache service, gives false before any disk access.
    // Otherwise the path comes from cacheService.getItemPath and is checked for existence.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getItemPath(fileName)).exists();
  }

  /**
   * Brings each playlist item's cache record in line with the current cache settings and playback
   * state, working off the main thread, then redraws the list if anything changed. The activity
   * field must be set before execute, because doInBackground dereferences it without a check.
   */
  final class CacheSyncTask extends AsyncTask {

    Audioplayer_1588189594_35d79b8d5d activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;
      // The result stays false when either the playlist or the cache service is missing.
      if (activity.playlist != null && activity.cacheService != null) {
        // Find out how many item have changed and need to be updated
        boolean keepCachedFiles = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // When the service plays another list, currentItem is the empty item, so no row is
          // treated as the one playing.
          boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          for (int i = 0, n = activity.playlist.size(); i < n; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isSameItem = audioItem.isSameAs(currentItem);
              // Only items whose cache record is loaded are checked. A flagged record loses its
              // flag once caching is off or its file is gone; for example, with caching disabled
              // keepItem is false and the flag is cleared.
              if (activity.cacheService.isItemLoaded(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  boolean keepItem = keepCachedFiles && activity.isCachedFilePresent(uri);
                  if (!keepItem) {
                    activity.cacheService.setItemFlag(uri, false); // no longer want to keep file
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean keepItem = keepCachedFiles && activity.isCachedFilePresent(uri);
                  if (keepItem) {
                    activity.cacheService.setItemFlag(uri, true); // decide to keep file
                  } else {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading only when auto-download is on, and only if they
                // are downloadable and not live streams. Rows still marked playing or streaming
                // that are not the service's current item become STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.downloadFile(audioItem.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!isSamePlaylist || !isSameItem) {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The service's current item then gets its live state written: STREAMING or PLAYING
              // while playing, PAUSED when paused. A stopped service leaves the record as set
              // above.
              if (isSamePlaylist && isSameItem) {
                if (activity.audioService.isPlaying()) {
                  CacheItem.CacheState newState =
                      activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                  activity.cacheService.setItemState(uri, newState);
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Audio service is not alive
          for (int i = 0, n = activity.playlist.size(); i < n; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              // Without a service only the keep-or-drop rules run, and queued or playing states
              // are left as they are.
              if (activity.cacheService.isItemLoaded(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  boolean keepItem = keepCachedFiles && activity.isCachedFilePresent(uri);
                  if (!keepItem) {
                    activity.cacheService.setItemFlag(uri, false); // no longer want to keep file
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean keepItem = keepCachedFiles && activity.isCachedFilePresent(uri);
                  if (keepItem) {
                    activity.cacheService.setItemFlag(uri, true); // decide to keep file
                  } else {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        changed = false;
      }
      return changed;
    }

    @Override
    protected void onCancelled() {
      // nothing to do
    }

    @Override
    protected void onPostExecute(Object result) {
      // The background result is a Boolean. A cancelled task skips the redraw even if records
      // changed.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

  }

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshItem;
  private CacheSyncTask cacheTask;

  // Asks for storage permission before setting a track as system sound
  private void requestStoragePermission(int type, int posn) {
    // The choice is stored first, so both the rationale dialog and the later permission callback
    // can read it. The type doubles as the permission request code, which
    // onRequestPermissionsResult maps back to a sound type.
    pendingPermissionType = type;
    pendingPermissionTrack = posn;
    int permissionCheck = ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      boolean showReason = ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // When the system says a rationale is due, the request is made only after the user confirms
      // the explanation dialog. Cancel, back or dismissal clears the pending choice.
      if (showReason) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audioplayer_1588189594_35d79b8d5d.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType);
              // The result gets reported to onRequestPermissionsResult
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              // User doesn't want to grant permission (at least for now).
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Treat this the same as request denied
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
        // The result gets reported to onRequestPermissionsResult
      }
    } else {
      // Permission already granted for storage
      switch (type) {
        case 1:
          setSystemSound(posn, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setSystemSound(posn, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setSystemSound(posn, RingtoneManager.TYPE_ALARM);
          break;
      }
      // With permission already held, the sound is set at once and nothing stays pending. A type
      // other than 1 to 3 sets nothing.
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  // Asks the user to allow writing system settings, then returns via onActivityResult
  private void requestWriteSettings(int type, int posn) {
    // The choice is stored, and after confirmation the system write-settings screen for this
    // package is opened with request code 50, where onActivityResult picks the flow back up.
    pendingPermissionType = type;
    pendingPermissionTrack = posn;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:net.ixlerel.dev28822.app708857"));
          startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    });
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
   * the saved scroll row. Autoplay runs only when both the playlist and the service exist; an
   * explicit autoPlayIndex wins over autoPlayPending.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1588189594_35d79b8d5d);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListIndex();
    if (playlist != null && audioService != null) {
      if (autoPlayIndex >= 0) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // By operator precedence this reads isStopped() || (isPaused() && !isSamePlaylist). For
        // example, when the service is paused on this same playlist there is no autoplay, so the
        // paused track is not restarted.
        if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
          playTrack(autoPlayIndex);
        }
        // The index is used up even when the play condition fails, so the index from the launching
        // intent is tried only once.
        autoPlayIndex = -1;
      } else if (autoPlayPending) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
          playTrack(0);
        }
      } else {
        // Neither autoplay source is set, so the method returns here and skips the flag reset
        // below.
        return;
      }
      autoPlayPending = false;
    }
  }

  // Hands the new playlist to the audio service, keeping the current track if it is the same list
  private void mergeWithServicePlaylist(Playlist newPlaylist) {
    // Nothing happens unless both the service and the new playlist exist. If the service holds a
    // list that is neither the activity's current playlist nor the same list as newPlaylist, the
    // method returns without handing anything over.
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.prepare();
        if (!current.matches((Object) playlist)) {
          if (!current.isSamePlaylist(newPlaylist)) {
            return;
          }
        }
        // Carries the playing position over. The service list's index is kept if it still points
        // at the service's current item; otherwise that item is searched for in newPlaylist, first
        // by item and then by uri. For example, if the item moved from row 2 to row 5, indexOf
        // gives 5.
        int index = current.getCurrentIndex();
        if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
          AudioItem item = audioService.getCurrentItem();
          if (item != null) {
            index = newPlaylist.indexOf(item);
            if (index == -1) {
              index = newPlaylist.indexOfUri(item.uri);
            }
          } else {
            index = -1;
          }
        }
        // An index of -1 or one out of range leaves newPlaylist's own current index as it is. The
        // service's playback state is copied either way, and the service then takes the new list.
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Handles replies from the playlist manager. isSamePlaylist is computed against the old playlist
   * before it is replaced, and a service with no playlist counts as same, so in those cases the
   * service is given the new list directly.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189594_35d79b8d5d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean isSamePlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager's list replaces the local one but keeps the saved repeat and shuffle modes,
        // and it passes through mergeWithServicePlaylist before the adapter sees it. A null result
        // leaves everything unchanged.
        Playlist newPlaylist = Audioplayer_1588189594_35d79b8d5d_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeWithServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded list is saved back through the manager. The expanded branch below does not do
          // this, because the expansion was requested with save-after-expanding.
          savePlaylist();
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlayerState();
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkHelper != null) {
                blinkHelper.start();
              }
            }
          }
        }
      } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189594_35d79b8d5d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No stored list could be loaded, so the list is rebuilt from resources, and the answer
        // arrives as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189594_35d79b8d5d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isSamePlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audioplayer_1588189594_35d79b8d5d_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeWithServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        disableRefreshAction();  // no matter what happened
      } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189594_35d79b8d5d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do here
      } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189594_35d79b8d5d.PlaylistManager.broadcast.ERROR".equals(action)) {
        // If the error happened while expanding, turn off the refresh indicator
        String statusString = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
        // Only ERROR_EXPANDING is acted on. A status string that is not a PlaylistStatus name
        // makes valueOf throw.
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
          case ERROR_EXPANDING:
            disableRefreshAction();
            break;
          }
        }
      }
    }
  }

  /**
   * Registered for both ringtone service results, but it takes no action on either.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives playback events from the audio service. Each event is dropped unless the service is
   * playing this activity's playlist, so progress and titles from another list never reach these
   * views.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
        String stateTemp = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
        intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
        // The state travels as an enum name; a null or unknown extra makes valueOf throw.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateTemp);
        switch (state) {
          // Stopped resets the position and the buttons and clears the title, unless the title
          // already shows the no-track text.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Playing reads everything again from the service through updatePlayerState, which also
          // restarts the once-a-second progress poll.
          case Playing:
            updatePlayerState();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused makes the current time blink until another state calls stopBlinking.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkHelper != null) {
              blinkHelper.start();
            }
            break;
          default:
            // nothing to do
            break;
        }
        // Every state change redraws all rows, so the per-row indicators follow the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
        // Empty text falls back to the no-track string. With a stopped service, any other text is
        // blanked unless the title is already the no-track text.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() ==
            AudioService.PlaybackState.Stopped) {
          if (statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTitleText(nowPlayingText);
      } else if ("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to do
      } else if ("net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
        if (message != null) {
          setTitleText(message);
        }
      }
    }
  }

  /**
   * Runs once the bind completes. Besides refreshing the controls, it reconciles playlists: a
   * service with no list, or an empty one, receives the activity's list, while a service already
   * holding the same list wins, and its instance becomes both the activity's and the adapter's
   * playlist.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      // The binder carries a reference to the service, and the checks below allow for that
      // reference being empty.
      audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
      serviceBound = true;
      updatePlayerState();
      if (audioService != null && isPlayingCurrentPlaylist()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinkHelper != null) {
            blinkHelper.start();
          }
        }
      }
      // Try to reconstitute playlist after rotation or activity restart
      if (playlist != null && audioService != null) {
        Playlist temp = audioService.getPlaylist();
        if (temp == null || temp.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(temp)) {
          playlist = temp;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(temp);
          }
        }
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Same autoplay rule as refreshPlaylistAdapter. Whichever of the two first sees both the
        // playlist and the service performs it, and both clear the flags so it happens only once.
        boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
        if (autoPlayIndex >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayIndex);
          }
          autoPlayIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is reset; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  /**
   * Selects the shared cache data file on the bound service and passes this player's own cache
   * file name to mergeAndDelete. On disconnect cacheHelper is cleared, while cacheService stays
   * set.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
      cacheBound = true;
      cacheService.switchCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audioplayer_1588189594_35d79b8d5d_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheHelper = null;
    }
  };

  private int autoPlayIndex = -1;

  /**
   * Reads the service position into the seek bar and the time label, then reschedules itself every
   * 1000 ms only while the service reports playing, so the loop ends on pause or stop. A position
   * of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Order matters here. The control views must be inflated before the buttons are looked up, and
   * the recycler and layout manager must exist before any playlist is built, because
   * refreshPlaylistAdapter and restoreListIndex use them.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1588189594_35d79b8d5d_activity_title);
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with its own layout id instead of the stub's id.
      viewStub.setInflatedId(View.NO_ID);
      View inflatedView = viewStub.inflate();
      if (inflatedView == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (shareSourceId == -1) {
      shareSourceId = AppInfo.getAppNameResId(this);
    }
    boolean trackInfoPending = false;
    // Restores the state saved by onSaveInstanceState. An open track info dialog or an unfinished
    // lookup marks track info as pending, which changes the max age used for loading below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // The autoplay extra is read only on a fresh start, so recreation does not replay the
    // launching track; -1 means no autoplay.
    if (intent != null && savedInstanceState == null) {
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);

    }
    autoPlayPending = false;
    // If the manager is already loading, the activity just waits for its broadcast. Otherwise an
    // expandable playlist is loaded from its saved file, and a fixed one is built synchronously
    // from the resource arrays.
    if (Audioplayer_1588189594_35d79b8d5d_PlaylistManager.isLoading(this)) {
      // Just wait for data to be loaded ...
      if (savedInstanceState == null) {
        // Only a fresh start computes these; after recreation the restored values stay.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audioplayer_1588189594_35d79b8d5d_track_types, R.array.Audioplayer_1588189594_35d79b8d5d_track_files);
      }
      if (Audioplayer_1588189594_35d79b8d5d_PlaylistManager.isExpanding(this)) {
        // Already expanding, so set visible 'refreshing' indicator
        enableRefreshAction();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audioplayer_1588189594_35d79b8d5d_track_types, R.array.Audioplayer_1588189594_35d79b8d5d_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The max age is 0 when track info is showing or pending, and one day otherwise.
        long maxAge = showingTrackInfo || trackInfoPending ? 0 : DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge);
      } else {
        // A fixed playlist comes straight from four parallel resource arrays (files, titles,
        // descriptions, types) and carries the saved modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1588189594_35d79b8d5d/playlist_53";
        expander = expander.fromResources(this,
            R.array.Audioplayer_1588189594_35d79b8d5d_track_files,
            R.array.Audioplayer_1588189594_35d79b8d5d_track_titles,
            R.array.Audioplayer_1588189594_35d79b8d5d_track_descriptions,
            R.array.Audioplayer_1588189594_35d79b8d5d_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshPlaylistAdapter();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 tells applyThemeColors to take the color from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * The display rotation captured in onCreate, or -1 if no display was found.
   */
  private int rotation = -1;

  /* Everything that can change depending on toolbar color and/or theme gets done here */
  private void applyThemeColors(int color) {
    // -1 is the value for no explicit color: the toolbar theme's text color is used if the theme
    // attribute resolves, and otherwise primaryColor keeps its previous value. secondaryColor
    // starts as primaryColor and becomes the theme's inactive variant when the theme resolves.
    // Main controls use the primary color; the shuffle and repeat indicators use the secondary
    // one.
    if (color == -1) {
      // See if there is a theme-based override.
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      primaryColor = color;
    }
    secondaryColor = primaryColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
    // -1 means there is no swatch, so the control bar keeps its background. The title color is
    // applied either way, and -1 there again falls back to the theme.
    if (swatchRgb != -1) {
      toolbarColor = swatchRgb;
      LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
      if (container != null) {
        container.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(titleTextColor);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // With sharing enabled, the share item is forced into the action bar with an icon; otherwise
    // it is removed.
    if (shareEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Set an icon in the ActionBar
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction is set. Holding it in refreshItem lets
    // enableRefreshAction expand it later, and a spinner requested earlier is shown at once.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        enableRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll row is saved on every pause so restoreListIndex can bring it back. The retain
    // flag set by onRetainCustomNonConfigurationInstance is cleared here.
    saveListState();
    retainingInstance = false;
  }

  /**
   * Managed dialogs: 2 is track info and 3 is the progress dialog shown while the lookup runs.
   * Both are filled or started in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    LayoutInflater appInflater;
    Dialog dialog;
    switch (id) {
      case 2:
        appInflater = LayoutInflater.from(this);
        trackInfoView = appInflater.inflate(R.layout.audio_track_info, null);
        // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
        // its fields and scroll view. Closing the dialog either way clears showingTrackInfo.
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }

        }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        String msg = getString(R.string.getting_track_info);
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(true);
        // Cancelling the wait cancels the lookup task and forgets the pending item. removeDialog
        // discards the dialog, so the next showDialog(3) builds a fresh one and starts a new
        // lookup.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }

        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is filled only while showingTrackInfo is set. Each of the artist, album, year,
    // station and description groups shows its heading, divider and text together, or hides all
    // three when its field is null or empty.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (txtView != null) {
          // An empty or missing title shows the track-has-no-title string instead.
          String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
              getString(R.string.track_has_no_title);
          txtView.setText(title);
        }
        View label = trackInfoView.findViewById(R.id.artist_heading);
        View hline = trackInfoView.findViewById(R.id.artist_line);
        txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (label != null) {
            label.setVisibility(View.VISIBLE);
          }
          if (hline != null) {
            hline.setVisibility(View.VISIBLE);
          }
          if (txtView != null) {
            txtView.setText(trackInfoArtist);
            txtView.setVisibility(View.VISIBLE);
          }
        } else {
          if (label != null) {
            label.setVisibility(View.GONE);
          }
          if (hline != null) {
            hline.setVisibility(View.GONE);
          }
          if (txtView != null) {
            txtView.setVisibility(View.GONE);
          }
        }
        label = trackInfoView.findViewById(R.id.album_heading);
        hline = trackInfoView.findViewById(R.id.album_line);
        txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (label != null) {
            label.setVisibility(View.VISIBLE);
          }
          if (hline != null) {
            hline.setVisibility(View.VISIBLE);
          }
          if (txtView != null) {
            txtView.setText(trackInfoAlbum);
            txtView.setVisibility(View.VISIBLE);
          }
        } else {
          if (label != null) {
            label.setVisibility(View.GONE);
          }
          if (hline != null) {
            hline.setVisibility(View.GONE);
          }
          if (txtView != null) {
            txtView.setVisibility(View.GONE);
          }
        }
        label = trackInfoView.findViewById(R.id.year_heading);
        hline = trackInfoView.findViewById(R.id.year_line);
        txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (label != null) {
            label.setVisibility(View.VISIBLE);
          }
          if (hline != null) {
            hline.setVisibility(View.VISIBLE);
          }
          if (txtView != null) {
            txtView.setText(trackInfoYear);
            txtView.setVisibility(View.VISIBLE);
          }
        } else {
          if (label != null) {
            label.setVisibility(View.GONE);
          }
          if (hline != null) {
            hline.setVisibility(View.GONE);
          }
          if (txtView != null) {
            txtView.setVisibility(View.GONE);
          }
        }
        label = trackInfoView.findViewById(R.id.shoutcast_heading);
        hline = trackInfoView.findViewById(R.id.shoutcast_line);
        txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (label != null) {
            label.setVisibility(View.VISIBLE);
          }
          if (hline != null) {
            hline.setVisibility(View.VISIBLE);
          }
          if (txtView != null) {
            txtView.setText(trackInfoShoutcast);
            txtView.setVisibility(View.VISIBLE);
          }
        } else {
          if (label != null) {
            label.setVisibility(View.GONE);
          }
          if (hline != null) {
            hline.setVisibility(View.GONE);
          }
          if (txtView != null) {
            txtView.setVisibility(View.GONE);
          }
        }
        label = trackInfoView.findViewById(R.id.description_heading);
        hline = trackInfoView.findViewById(R.id.description_line);
        txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (label != null) {
            label.setVisibility(View.VISIBLE);
          }
          if (hline != null) {
            hline.setVisibility(View.VISIBLE);
          }
          if (txtView != null) {
            txtView.setText(trackInfoDescription);
            txtView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after layout. trackInfoScrollY comes from saved state,
              // which brings back the reader's position after recreation.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (label != null) {
            label.setVisibility(View.GONE);
          }
          if (hline != null) {
            hline.setVisibility(View.GONE);
          }
          if (txtView != null) {
            txtView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Dialog 3 starts the lookup when it is prepared. A live item queries station info, but only
      // when its uri differs from lastBadHtml. An asset reads its file, and anything else goes
      // through FileInfoTask.
      final AudioItem itemTemp = pendingItem;
      if (itemTemp != null) {
        if (itemTemp.type.isLiveStream()) {
          if (hasNewBadHtml(itemTemp.uri)) {
            pendingItem = itemTemp;
            MetadataTask.LoadListener completion = new Audioplayer_1588189594_35d79b8d5d$16(this, itemTemp);

            TrackInfoTask asyncTask = new MetadataTask(completion);
            // infoTask is assigned before execute, so a dialog cancel or onDestroy can cancel the
            // running lookup.
            infoTask = asyncTask;
            asyncTask.execute(new String[]{itemTemp.uri});
          } else {
            showTrackInfo(itemTemp, LookupResult.empty());
          }
        } else {
          pendingItem = itemTemp;
          TrackInfoCallback completion = new Audioplayer_1588189594_35d79b8d5d$17(this, itemTemp);

          if (itemTemp.isAsset()) {
            AssetInfoTask asyncTask = new AssetInfoTask(completion);
            infoTask = asyncTask;
            try {
              // Asset paths are resolved against playlist.folder when one is set. For example,
              // folder music and uri a.mp3 give music/a.mp3; otherwise the uri itself is the asset
              // path.
              String filePath = (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) ?
                  playlist.folder + "/" + itemTemp.uri : itemTemp.uri;
              AssetFileDescriptor afd = getAssets().openFd(filePath);
              asyncTask.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audioplayer_1588189594_35d79b8d5d$18(this, itemTemp));
              }
              return;
            }
          } else {
            FileInfoTask asyncTask = new FileInfoTask(completion);
            infoTask = asyncTask;
            asyncTask.execute(new String[]{itemTemp.uri});
          }
        }
      } else {
        // There is no item to look up, so the progress dialog is removed in a posted runnable that
        // runs after this prepare call returns.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * Completion path for lookups. It clears the lookup state at once, then on the handler's thread
   * replaces the progress dialog with dialog 2, using fields built from the item and the result.
   */
  void showTrackInfo(final AudioItem itemTemp, final LookupResult result) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          // Without station data the dialog shows just the item's title and an empty station
          // section.
          if (result == null || result == LookupResult.empty()) {
            trackInfoTitle = itemTemp.title;
            trackInfoShoutcast = "";
          } else {
            String endl = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line, so a station title and a song
            // title appear as two paragraphs. The station section has five lines: online or
            // offline from status, current and unique listeners, peak, max, and bitrate.
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                itemTemp.title + endl + endl + result.getSongTitle() :
                itemTemp.title;
            String status =
                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String current =
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, result.peakListeners);
            String max = getString(R.string.metadata_max_listeners, result.maxListeners);
            String bitRate = getString(R.string.metadata_bitrate, result.bitrate);
            trackInfoShoutcast = status + endl + current + endl + peak + endl + max + endl + bitRate;
          }
          // Artist, album and year are cleared so values from an earlier item do not show. The
          // description comes from the item, and the scroll starts at the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = itemTemp.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewBadHtml(itemTemp.uri);
        }
      });
    }
  }

  /**
   * True for a non-null uri that differs from lastBadHtml; when lastBadHtml is null, any non-null
   * uri counts as new.
   */
  private boolean hasNewBadHtml(String uri) {
    return uri != null && uri.equals(lastBadHtml) == false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Ticks the submenu entry for the current modes. Any shuffle mode other than SEQUENTIAL ticks
    // the on entry, and each of the three repeat modes maps to its own entry.
    MenuItem playMenuItem = menu.findItem(R.id.shuffle_mode);
    if (playMenuItem != null) {
      SubMenu submenu = playMenuItem.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        playMenuItem = submenu.findItem(itemId);
        if (playMenuItem != null) {
          playMenuItem.setChecked(true);
        }
      }
    }
    playMenuItem =
        menu.findItem(R.id.repeat_mode);
    if (playMenuItem != null) {
      SubMenu submenu = playMenuItem.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
        case OFF:
          itemId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        }
        playMenuItem = submenu.findItem(itemId);
        if (playMenuItem != null) {
          playMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed = false;
    switch (item.getItemId()) {
    case R.id.goto_current_track: {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      processed = true;
      break;
    }
    case R.id.stop:
      if (audioService != null) {
        Intent intent =
            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      processed = true;
      break;
    case R.id.share: {
      // Share text prefers the service: the listening-to string with its now-playing text, plus
      // the uri for remote items. Without a prepared service, the playlist's current item is
      // formatted instead, and if both give nothing the app name is shared.
      String text = "";
      if (audioService != null && audioService.isPrepared()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0) {
          if (!title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
        }
        AudioItem item2 = audioService.getCurrentItem();
        if (item2 != null && item2.isRemote()) {
          String uri = item2.uri;
          if (text.length() > 0) {
            text += " ";
          }
          text += uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem item2 = playlist.getCurrentItem();
        text = formatNowPlaying(item2);
      }
      if (text.length() == 0) {
        text = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
      }
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
      startActivity(sendIntent);
      processed = true;
      break;
    }
    // The shuffle entries leave processed false, so after the mode changes the item is also passed
    // to super.
    case R.id.shuffle_mode_on: {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    }
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_off:
      // The repeat entries act only when a playlist exists; otherwise the item goes to super.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        processed = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        processed = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        processed = true;
      }
      break;
    case R.id.refresh: {
      // The scroll row is saved before expanding, because the expanded list replaces the adapter's
      // playlist and restoreListIndex reads the row back afterwards.
      saveListState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      processed = true;
      break;
    }
    }
    if (processed) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists sync again on restart. An EXPANDED status triggers another
    // expansion, SAVED reloads with a one-day max age, and any other status leaves the list as it
    // is.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audioplayer_1588189594_35d79b8d5d_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being kept across a configuration change; onPause clears the flag
    // again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    // The keys mirror those read in onCreate. The scroll offset is captured only while dialog 2 is
    // showing; otherwise none is stored, and onCreate reads 0.
    super.onSaveInstanceState(bundle);
    if (pendingItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Menu item ids carry the track position and group ids carry the action, as set in
    // onCreateItemContextMenu. An id of -1 and any unknown group go to super, while each handled
    // group returns true even when its feature flag is off.
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
      case 1: // Ringtone
        // Setting a system sound needs two grants in order: write settings first (a system screen,
        // result code 50), then storage (request code equal to the type). When write settings is
        // already allowed, the flow starts at the storage step.
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(1, position);
          } else {
            requestWriteSettings(1, position);
          }
        }
        break;
      case 2: // Notification sound
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(2, position);
          } else {
            requestWriteSettings(2, position);
          }
        }
        break;
      case 3: // Alarm sound
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(3, position);
          } else {
            requestWriteSettings(3, position);
          }
        }
        break;
      case 4: { // Share
        // Shares one row's formatted text. A missing playlist or a missing item shows an error
        // toast instead.
        if (shareMenuEnabled) {
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              int ringId = R.string.listening_to;
              String text = formatNowPlaying(audioItem);
              if (text.length() == 0) {
                text = getString(ringId, AppInfo.getAppName(this, shareSourceId));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            } else {
              int ringId = R.string.error_could_not_get_selected_item;
              Toast.makeText(this, ringId, Toast.LENGTH_LONG).show();
            }
          } else {
            int ringId = R.string.error_no_playlist;
            Toast.makeText(this, ringId, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;
      }
      case 6: { // Track info
        // For track info, the item is stored in pendingItem, and dialog 3 starts the lookup when
        // it is prepared.
        AudioItem audioItem = playlist == null ? null : playlist.getItem(position);
        if (audioItem != null) {
          pendingItem = audioItem;
          showDialog(3);
        }
        break;
      }
      case 11: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // Download-then-play applies only to downloadable items that are not live streams. A
            // play intent for the audio service, carrying the index, playlist id, manager prefix,
            // title and a pending playlist-load intent, is wrapped in a PendingIntent that goes to
            // the cache service along with the download.
            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Queue for download, then play when done
              int code = RequestCodes.next();
              Playlist _playlist = playlist;
              String title = audioItem.title;
              Intent playIntent = new Intent("net.ixlerel.dev28822.app708857.audio.action.PLAY", null,
                  this, AudioService.class);
              playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
              playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
              if (_playlist != null) {
                playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID", _playlist.id);
              }
              playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX",
                  Audioplayer_1588189594_35d79b8d5d_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE", title);
              }
              Intent intent = Audioplayer_1588189594_35d79b8d5d_PlaylistManager.createLoadIntent(this,
                  "Audioplayer_1588189594_35d79b8d5d_playlist.json");
              PendingIntent onLoadComplete = PendingIntent.getService(this, RequestCodes.next(), intent, 0);
              playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT", onLoadComplete);
              PendingIntent onDownloadComplete = PendingIntent.getService(this,
                  code, playIntent, 0);
              if (onDownloadComplete != null) {
                // Without a bound cache service, the same request goes out as a DOWNLOAD intent
                // with autoplay extras; otherwise the bound service is called directly.
                if (cacheService == null) {
                  Intent downloadIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT", onDownloadComplete);
                  startService(downloadIntent);
                } else {
                  cacheService.download(audioItem.uri, false, true, onDownloadComplete);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;
      }
      case 12: { // Download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // A plain download follows the same split between intent and direct call, with
              // autoplay off.
              if (cacheService == null) {
                Intent downloadIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
                startService(downloadIntent);
              } else {
                cacheService.downloadFile(audioItem.uri);
              }
            }
          }
        }
        break;
      }
      case 13: { // Cancel
        // Cancel needs a bound cache service; without one the selection is ignored.
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      case 14: // Play
      case 15: { // Resume
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case 16: { // Pause
        // Pause and stop act only when the row is the current track of the list the service is
        // playing; other rows are ignored.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent =
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case 17: { // Stop
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case 18: { // Restart
        // Restart rewinds to 0 only for the current track of the playing list. In either case,
        // when the cache service is bound, the row's cached size is reset to 0 and the rows are
        // redrawn.
        if (audioService != null && playlist != null) {
          boolean refresh = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(position), 0);
            }
            refresh = true;
          } else {
            if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(position), 0);
              refresh = true;
            }
          }
          if (refresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: { // Remove
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (cacheService == null) {
              Intent downloadIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
              startService(downloadIntent);
            } else {
              cacheService.deleteCachedFile(audioItem.uri);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Builds the per-row menu: the group is the action and the item id is the row position, which
    // onContextItemSelected reads back. Track info is offered only when the row has an item, and
    // the ringtone entry also requires isNotVoicePhone.
    if (playlist != null && playlist.isValidIndex(position)) {
      int ringId = 0;
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        ringId = R.string.audio_context_menu_track_info;
        menu.add(6, position, 0, ringId);
      } else {
        ringId = R.string.audio_context_menu_title;
        menu.setHeaderTitle(ringId);
      }
      if (ringtoneMenuEnabled && isNotVoicePhone()) {
        ringId = R.string.audio_context_menu_ringtone;
        menu.add(1, position, 0, ringId);
      }
      if (notificationMenuEnabled) {
        ringId = R.string.audio_context_menu_notification_sound;
        menu.add(2, position, 0, ringId);
      }
      if (alarmMenuEnabled) {
        ringId = R.string.audio_context_menu_alarm_sound;
        menu.add(3, position, 0, ringId);
      }
      if (shareMenuEnabled) {
        ringId = R.string.audio_context_menu_share;
        menu.add(4, position, 0, ringId);
      }
    }
  }

  /**
   * Below API 23 there is no write-settings grant to check, so the method returns true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private boolean isNotVoicePhone() {
    // True when no telephony manager is available or the phone type is anything but NONE. It
    // decides whether ringtones may be offered and set.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Asks the playlist manager to rebuild the list from the resource arrays. A bare playlist
   * carrying name, source, modes and owner is registered as the manager's current one first; the
   * result comes back as PLAYLIST_EXPANDED or ERROR, and the manager is told to save afterwards.
   * The refresh spinner starts now and the receiver stops it.
   */
  private void expandPlaylist() {
    Intent intent =
        new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588189594_35d79b8d5d.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audioplayer_1588189594_35d79b8d5d_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audioplayer_1588189594_35d79b8d5d/playlist_53";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // This local variable shadows the field; the activity's playlist does not change until the
    // broadcast arrives.
    Playlist playlist = expander.build();
    Audioplayer_1588189594_35d79b8d5d_PlaylistManager.setCurrentPlaylist(playlist);
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audioplayer_1588189594_35d79b8d5d_track_files);
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audioplayer_1588189594_35d79b8d5d_track_titles);
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audioplayer_1588189594_35d79b8d5d_track_descriptions);
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audioplayer_1588189594_35d79b8d5d_track_types);
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
        "Audioplayer_1588189594_35d79b8d5d_playlist.json");
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    enableRefreshAction();
  }

  /**
   * Sends the list file name and the max age to the manager; the answer arrives as PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent =
        new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588189594_35d79b8d5d.PlaylistManager.action.LOAD",
            null, this, Audioplayer_1588189594_35d79b8d5d_PlaylistManager.class);
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
        "Audioplayer_1588189594_35d79b8d5d_playlist.json");
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * The activity's playlist is registered with the manager just before the SAVE request.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588189594_35d79b8d5d.PlaylistManager.action.SAVE",
            null, this, Audioplayer_1588189594_35d79b8d5d_PlaylistManager.class);
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
        "Audioplayer_1588189594_35d79b8d5d_playlist.json");
    Audioplayer_1588189594_35d79b8d5d_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * True only when the service is bound, a playlist exists, and the service holds the same
   * playlist. Most UI updates and broadcast handling depend on it.
   */
  boolean isPlayingCurrentPlaylist() {
    boolean isCurrent = audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
    return isCurrent;
  }

  /**
   * Builds share text from the title plus a bracketed list of whichever of artist, album and year
   * exist, joined by commas, then adds the uri for remote items. For example, title Song, artist
   * A, no album and year 1999 give Song (A, 1999). Without a title the uri alone is used, and the
   * result is passed through the listening-to format string even when empty.
   */
  private String formatNowPlaying(AudioItem audioItem) {
    String text = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveArtist || haveAlbum || haveYear) {
          // ID3 tags
          text = title + " (";
          if (haveArtist) {
            text += artist;
            if (haveAlbum) {
              text += ", " + album;
            }
            if (haveYear) {
              text += ", " + year;
            }
          } else if (haveAlbum) {
            text += album;
            if (haveYear) {
              text += ", " + year;
            }
          } else if (haveYear) {
            text += year;
          }
          text += ")";
        } else {
          text = title;
        }
        if (audioItem.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += audioItem.uri;
        }
      } else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          text = audioItem.uri;
        }
      }
    }
    text = getString(R.string.listening_to, text);
    return text;
  }

  /**
   * Created along with the activity, so runnables posted to it run on the looper of the thread
   * that built the activity.
   */
  private final Handler handler = new Handler();

  /**
   * Moves the playlist cursor, then starts playback through the service with the row index.
   * Nothing is sent when the adapter has no item at that position or the service is null. If the
   * service is not bound yet, the method binds and returns, leaving onServiceConnected to refresh
   * the controls.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing titleView makes updatePlayerState take the title from the service again and
        // look the view up afresh.
        titleView = null;
        if (!serviceBound) {
          bindPending = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
          return;
        }
        updatePlayerState();
      }
    }
  }

  private void stopBlinking() {
    if (blinkHelper != null) {
      if (currentTimeView != null) {
        blinkHelper.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private boolean blinkVisible = false;
  /**
   * Each tick flips the current-time view between visible and invisible; stopBlinking ends it and
   * leaves the view visible.
   */
  private BlinkController blinkHelper = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only while this activity's playlist is playing; otherwise the play
    // button shows.
    boolean playIsVisible = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(playIsVisible ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playIsVisible ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Rebuilds the control bar from the service. With no service, or with another playlist,
   * everything resets to zero and the no-track text. Otherwise, once the service is prepared, it
   * sets the seek range to the duration, the progress and the time texts, and starts the poller
   * while playing; an unprepared service shows zero progress.
   */
  private void updatePlayerState() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if (audioService == null || !isPlayingCurrentPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTitleText(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    } else {
      seekBar.setEnabled(true);
      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());
        // The title is taken from the service only when the view was dropped, no status exists, or
        // the status is the no-track text, so a message such as an error stays in place.
        if (titleView == null ||
            statusText == null ||
            statusText.equals(getString(R.string.no_track))) {
          setTitleText(audioService.getNowPlayingText());
        }
        int currentPosition = audioService.getCurrentPosition();
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          setCurrentTimeText(TimeFormatter.format(currentPosition));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int current = audioService.getDuration();
        setTotalTimeText(current != -1 ? TimeFormatter.format(current) : "0:00");
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }
      // Only user drags seek, and only while this playlist is playing; the time label follows the
      // drag either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (!fromUser) {
            return;
          }
          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          // not used
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          // not used
        }

      });
      boolean isPlaying = audioService.isPlaying();
      updatePlayPauseButtons(isPlaying);
    }
  }

  private void setTitleText(String title) {
    // statusText records each title so it can be saved and compared; the view is looked up again
    // after onStop clears it.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * If the menu item exists, its action view is expanded at once. Otherwise progressWhenReady is
   * set, so onCreateOptionsMenu shows the spinner when the menu is built.
   */
  private void enableRefreshAction() {
    boolean start = true;
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      start = false;
    }
    progressWhenReady = start;
  }

  private void disableRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isParentReachable(this, "material");
  }

  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1588189594_35d79b8d5d_activity_title);
  }

  /**
   * Returns audio_event.
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Binds the audio and cache services with BIND_AUTO_CREATE, which creates them if needed, and
   * registers the three local receivers, each guarded by a null field that onStop resets.
   * updatePlayerState then shows the no-track state while audioService is still null.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindPending) {
      bindPending = true;
      // Start service, or bind to existing, storing results in audioService
      Intent intent = new Intent("net.ixlerel.dev28822.app708857.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
      if (audioServiceReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED");
        intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED");
        intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED");
        intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null) {
          localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
      }
      if (ringtoneReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET");
        intentFilter.addAction("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ringtoneReceiver = new SetRingtoneReceiver();
        if (ringtoneReceiver != null) {
          localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
      }
      if (playlistReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588189594_35d79b8d5d.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189594_35d79b8d5d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189594_35d79b8d5d.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189594_35d79b8d5d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189594_35d79b8d5d.PlaylistManager.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    updatePlayerState();
  }

  @Override
  public void onStop() {
    // Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
    // the cache task, unbinds both services and unregisters the receivers. The cached title view
    // and seek bar are dropped, so later updates look them up again.
    super.onStop();
    if (playlistExpandable) {
      if (!Audioplayer_1588189594_35d79b8d5d_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindPending = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    disableRefreshAction();
  }

  @Override
  public void onDestroy() {
    // Any running lookup task is cancelled and the pending lookup state is cleared before the
    // activity goes away.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onClick(View view) {
    // Handles the control bar. Play hands the activity's playlist to the service and plays its
    // current index, or 0 without a playlist; pause and stop are passed on as intents.
    if ((view == null)) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent =
            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent =
            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // Prev and next go to the service only while it plays this playlist. Otherwise the local
      // cursor moves and the list redraws, so the next play starts from there.
      if (isPlayingCurrentPlaylist()) {
        Intent intent =
            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles. Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
      // toast at each step.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      }
    }
  }

  /**
   * Applies the mode to the local playlist, shuffling it, and to the service's playlist. The
   * service list is shuffled only when there is no local list or its order differs from the local
   * one, so a shared or already matching list is not shuffled twice. The mode is saved under
   * PLAYLIST_MODE for getShuffleMode.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist test = audioService != null ? audioService.getPlaylist() : null;
    if (test != null) {
      test.shuffleMode = shuffleMode;
      if (test.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !test.hasSameOrder(playlist)) {
          test.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Same pattern for repeat: the service, the local playlist, the indicator, then the REPEAT_MODE
   * preference that getRepeatMode reads.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  // Reuses a single toast so that quick repeated messages replace each other
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Sequential and unknown modes show the plain icon in the inactive color; SHUFFLE keeps the
   * current icon and switches to the primary color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      switch (shuffleMode) {
      case SEQUENTIAL:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end up tinted with the
   * primary color, and OFF with the inactive one.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(
            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
   * and for ringtones isNotVoicePhone; each failure shows its own toast. On success
   * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
   */
  private void setSystemSound(int posn, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem track = null;
        if (playlist.isValidIndex(posn)) {
          track = playlist.getItem(posn);
        }
        if (track != null) {
          if (track.type.isLiveStream()) {
            Toast.makeText(Audioplayer_1588189594_35d79b8d5d.this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
          } else {
            if (isNotVoicePhone() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM", track);
              intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(Audioplayer_1588189594_35d79b8d5d.this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          }
        } else {
          int ringId = R.string.error_could_not_get_selected_item;
          Toast.makeText(this, ringId, Toast.LENGTH_LONG).show();
        }
      } else {
        int ringId = R.string.error_no_playlist;
        Toast.makeText(this, ringId, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types are valid; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int ringId = 0;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        ringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        ringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        ringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(ringId);
  }

  /**
   * The same click listener serves OK and Cancel and tells them apart by the which argument.
   */
  private void showPermissionDialog(String message,
          DialogInterface.OnClickListener onConfirmClickListener,
          DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onConfirmClickListener)
        .setNegativeButton(android.R.string.cancel, onConfirmClickListener)
        .setOnCancelListener(onCancel)
        .create()
        .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    // Request codes 1 to 3 are the sound types set by requestStoragePermission; a grant sets that
    // sound for the stored track. The pending state is cleared afterwards, whatever the result or
    // the code.
    switch (requestCode) {
    case 1: { // Ringtone
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    }
    case 2: { // Notification Sound
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    }
    case 3: { // Alarm Sound
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
      }
      break;
    }
    default: {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the write settings screen
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void setContentView() {
    // Supplies audio_main as the layout whose views this class looks up by id.
    setContentView(R.layout.audio_main);
  }

}
