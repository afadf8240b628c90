/*
 * Shows one playlist of audio tracks and drives a bound AudioService from it, sending play, pause,
 * stop, next and previous as service intents and reading playback state back to update the seek
 * bar, time labels and buttons. onStart binds the audio and cache services and registers local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them. The playlist
 * is either built directly from resource arrays or, when it is expandable, loaded or expanded by
 * the PlaylistManager service, whose broadcasts replace the playlist field and hand it to the
 * audio service. Per-track context actions set ringtones through a permission round trip, share
 * text, show track info through a progress dialog and background tasks, and download or delete
 * cached copies. Shuffle and repeat choices are stored in shared preferences and read back
 * whenever a mode is needed.
 */
package net.ixlerel.dev28822.app708857;

import android.Manifest;
import android.app.AlertDialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps and long-presses on list rows come back to onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audioplayer_1588165693_dabc0c8398 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
  /**
   * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog refills
   * it before every showing.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GETTING_TRACK_INFO_DIALOG = 3;
  /**
   * Maximum age handed to the playlist load request: 86,400,000 ms, which is 24 hours.
   */
  private static final long PLAYLIST_CACHE_EXPIRATION = 86400000L;
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate so dialog state, status
   * text and menu flags survive recreation.
   */
  private static final String LAST_BAD7_HTML = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATUS_TEXT = "StatusText";
  /**
   * Toolbar swatch colour recorded by onToolbarSwatchReady and used as the background of the music
   * control bar.
   */
  private int toolbarColor;

  private static boolean useFallbackColor = true;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh spinner was asked for before the refresh menu item existed;
   * onCreateOptionsMenu starts the spinner once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; true when the playlist is
   * expandable and can be fetched again.
   */
  private boolean needRefreshAction;

  /**
   * True while the track-info dialog should be on screen; saved across recreation and cleared by
   * the dialog's OK button or cancel.
   */
  boolean showingTrackInfo;
  /**
   * Uri stored when an asset lookup for track info failed to open; isNewTrackHtml treats a
   * live-stream uri equal to it as not new, so no metadata fetch is started for it.
   */
  volatile String lastBadHtml;
  /**
   * Track whose info is being fetched; non-null while the progress dialog is pending, saved as a
   * Parcelable so a recreated activity resumes the lookup.
   */
  AudioItem pendingItem;
  /**
   * Background lookup currently running for pendingItem; cancelled when the progress dialog is
   * cancelled and in onDestroy.
   */
  TrackInfoTask pendingTask;
  /**
   * Text shown by the track-info dialog; onPrepareDialog hides each section whose value is null or
   * empty.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the info dialog's description, saved on recreation and posted back to the
   * scroll view after layout.
   */
  int trackInfoScrollY;

  /**
   * One helper shared by all instances through a static field; consulted by isParentReachable.
   */
  private static ActivityHelper sharedParentHelper = new ActivityHelper();
  /**
   * Bound audio service, set in onServiceConnected from the binder's reference; may be null before
   * binding completes and is cleared in onDestroy.
   */
  private AudioService audioService;
  private CacheSession cacheHelper;
  private AudioCacheService cacheService;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Cache reconciliation task; onStop cancels it so it does not outlive the binding to the cache
   * service.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Playlist shown in the list; replaced when the playlist manager reports a load or expansion,
   * and swapped for the service's own instance when both describe the same playlist.
   */
  private Playlist playlist;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Last text put on the track title view via setTrackTitle, kept even when the view is missing so
   * later checks against the no-track string still work.
   */
  private String statusText;
  /**
   * Inflated content of the track-info dialog; onPrepareDialog and onSaveInstanceState look up its
   * child views.
   */
  private View trackInfoView;

  /**
   * Whether the playlist comes from the playlist manager rather than straight from resource
   * arrays; governs saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or list refresh starts playback at index 0 if the
   * service is idle; cleared once acted on.
   */
  private boolean pendingPlaylistRefresh;
  /**
   * Track to play automatically, taken from the AutoPlayTrack intent extra on a fresh start; -1
   * means none, and it is reset to -1 once used so it fires at most once.
   */
  private int autoPlayIndex = -1;

  /**
   * Local broadcast manager obtained in onCreate, before onStart registers receivers with it.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Holds the value returned by AppInfo.getAppNameResId; it is passed to AppInfo.getAppName when
   * share text falls back to the app name.
   */
  int defaultColor = -1;

  /**
   * Keys in the activity's own preferences: the first fully visible row and the current track
   * index, written by saveListState.
   */
  private static final String PLAYLIST_STATE_KEY = "listIndex";
  private static final String CURRENT_TRACK_KEY = "currentTrack";
  /**
   * Keys in the named player preferences file; values are enum names, parsed back with valueOf.
   */
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
  /**
   * Request codes for the storage permission; each also selects which RingtoneManager type is set
   * once the permission is granted.
   */
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches on it to resume
   * the ringtone flow.
   */
  private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
  /**
   * Action and track waiting on a permission answer; they carry the request across the
   * asynchronous dialog or settings round trip and go back to -1 when it is handled or declined.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;
  /**
   * One Toast reused by showToast, so a new mode message replaces the text of the same toast.
   */
  private Toast toast = null;

  /**
   * Tint for active controls and indicators; dimColor tints inactive indicators. applyThemeColors
   * recomputes both from the theme or toolbar swatch.
   */
  private int activeColor = -536870913;
  private int dimColor = -536870913;

  /**
   * Gate which per-track entries onCreateItemContextMenu adds and which of those
   * onContextItemSelected acts on.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionShown = true;

  /**
   * audioBindPending marks a bind request in flight so onStart does not issue a second bindService
   * before onServiceConnected sets audioBound.
   */
  private boolean audioBound = false;
  private boolean audioBindPending = false;
  private boolean cacheBound;
  /**
   * Receivers are created and registered in onStart only when null, and unregistered and nulled in
   * onStop, so each is registered at most once per start.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Display rotation recorded in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Set when the activity hands over a non-configuration instance and reset in onPause.
   */
  private boolean retainingInstance;
  /**
   * Flipped on each blink tick to toggle the current-time label between visible and invisible
   * while playback is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Blink driver started when the service reports Paused and stopped by stopBlinking, which also
   * forces the label visible again.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Created while the activity is constructed on the main thread, so runnables posted from
   * background callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Polls the service position once per second while it plays; it reposts itself only while
   * isPlaying is true, so pausing or stopping ends the loop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      // A position of -1 means the service has none; the label then shows 0:00.
      int seekPosition = audioService.getCurrentPosition();
      if (seekPosition != -1) {
        seekBar.setProgress(seekPosition);
        setCurrentTimeText(TimeFormatter.format(seekPosition));
      } else {
        seekBar.setProgress(seekPosition);
        setCurrentTimeText("0:00");
      }
      boolean isPlaying = audioService.isPlaying();
      if (isPlaying) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Connects the activity to AudioService; on connection it reconciles which playlist the service
   * holds and may start auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder keeps a reference to the service; its get() may yield null, which the following
      // checks allow for.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      audioBound = true;
      // Refreshes the seek bar first, since it depends on audioService being set just above.
      refreshSeekBarUi();

      // If the service is paused on this playlist when we connect, resume the blinking time label
      // that signals the pause.
      if (audioService != null && isCurrentPlaylistActive()) {
        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Paused) {
          if (blinker != null) {
            blinker.start();
          }
        }
      }

      // If the service holds no playlist, give it ours; if it holds the same playlist, adopt the
      // service's instance so current index and state are shared, and point the adapter at it. A
      // different non-empty playlist is left in place.
      if (playlist != null) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
          } else if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }

          // Auto-play request from the start intent wins over a pending refresh; for example
          // AutoPlayTrack=3 plays index 3 and resets autoPlayIndex to -1 so a later reconnect does
          // not replay it.
          boolean playNow = false;
          int playIndex = 0;
          if (autoPlayIndex >= 0) {
            playIndex = autoPlayIndex;
            playNow = true;
            autoPlayIndex = -1;
            pendingPlaylistRefresh = false;
          } else if (pendingPlaylistRefresh) {
            playNow = true;
          }
          if (playNow) {
            boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play only starts when the service is stopped, or paused on another playlist, so
            // a track already playing or paused here is not interrupted.
            if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
              playTrackAt(playIndex);
            }
            pendingPlaylistRefresh = false;
          }
        }
      }

      // Indicators follow the stored preferences, which may now be read from the service if no
      // preference exists.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      audioBound = false;
    }
  };

  /**
   * Connects to the cache service that tracks downloaded copies of tracks.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      // Points the service at the shared audio_cache.dat, then passes this activity's own cache
      // file to mergeAndDelete.
      cacheService.switchCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audioplayer_1588165693_dabc0c8398_cache.dat");

    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheHelper = null;
    }
  };

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control bar; each action is sent to the service as an intent rather than a direct
   * call.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int viewId = view.getId();
    // Play hands our playlist to the service and starts it at the playlist's current index, or 0
    // without a playlist; player type 0 is sent with it.
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (viewId == R.id.prev) {
      if (isCurrentPlaylistActive()) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(prevIntent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.next) {
      if (isCurrentPlaylistActive()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
      // mode.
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

        default:
          break;
      }
    }
  }

  /**
   * The menu item id carries the track position and the group id selects the action;
   * onCreateItemContextMenu adds groups 1 to 4 and 6. A position of -1 or an unknown group falls
   * through to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case 1:
          // Ringtone, notification and alarm entries share one flow: if system settings are
          // writable, go straight to the storage permission check; otherwise send the user to the
          // write-settings screen first and let onActivityResult continue.
          if (ringtoneMenuEnabled) {
            if (canWriteSystemSettings()) {
              requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, position);
            } else {
              requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
            }
          }
          break;

        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSystemSettings()) {
              requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
            } else {
              requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
            }
          }
          break;

        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSystemSettings()) {
              requestRingtonePermission(PERMISSION_REQUEST_ALARM_SOUND, position);
            } else {
              requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
            }
          }
          break;

        // Share sends the track's now-playing text as plain text; a missing playlist or item shows
        // an error toast and no chooser.
        case 4:
          if (shareMenuEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String shareText = buildNowPlayingText(audioItem);
                // An empty text falls back to the listening-to string filled with the app name.
                if (shareText.length() == 0) {
                  String appTitle = AppInfo.getAppName(this, defaultColor);
                  shareText = getString(R.string.listening_to, appTitle);
                }
                shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        // Track info stores the item and shows the progress dialog; onPrepareDialog starts the
        // actual lookup for pendingItem.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              pendingItem = audioItem;
              showDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
          break;

        // Download-then-play: builds a play intent for this track and playlist, wraps it in a
        // PendingIntent and gives it to the cache service to use after the download. Live streams
        // and non-downloadable items are skipped.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // A separate request code from the load PendingIntent below, so the two
              // PendingIntents stay distinct.
              int requestCode = RequestCodes.next();
              Playlist playlist = this.playlist;
              String trackTitle = audioItem.title;
              Intent autoPlayIntent = new Intent("net.ixlerel.dev28822.app708857.audio.action.PLAY", null, this, AudioService.class);
              autoPlayIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
              autoPlayIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
              if (playlist != null) {
                autoPlayIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID", playlist.id);
              }
              autoPlayIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX",
                  Audioplayer_1588165693_dabc0c8398_PlaylistManager.getActionPrefix());
              if (trackTitle != null && !trackTitle.isEmpty()) {
                autoPlayIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE", trackTitle);
              }
              // The play intent also carries a PendingIntent that asks the playlist manager to
              // load the saved playlist JSON.
              Intent loadIntent = Audioplayer_1588165693_dabc0c8398_PlaylistManager.createLoadIntent(this,
                  "Audioplayer_1588165693_dabc0c8398_playlist.json");
              PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
              autoPlayIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT", loadPending);

              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
              if (pendingIntent != null) {
                // A bound cache service is called directly; otherwise an equivalent DOWNLOAD
                // intent starts the service with the autoplay flag and PendingIntent as extras.
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                  Intent cacheIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(cacheIntent);
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // Plain download without autoplay, with the same bound or intent fallback as above.
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadFile(audioItem.uri);
              } else {
                Intent cacheIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;

        // Cancelling a download needs a bound cache service; there is no intent fallback here.
        case 13:
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        // Both groups play the chosen row through playTrackAt.
        case 14:
        case 15:
          playTrackAt(position);
          analyticsEventName();
          getActivityTitleForAnalytics();
          break;

        // Pause acts only when the row is the current track of the playlist the service is
        // running; other rows are ignored.
        case 16:
          if (audioService != null) {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);

              Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          break;

        case 17:
          if (audioService != null) {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);

              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;

        // Reset clears the stored size of the track in the cache service, and for the service's
        // current track also seeks to 0. The list redraws only when something changed; without a
        // cache service, a non-current row changes nothing.
        case 18:
          if (audioService != null && playlist != null) {
            boolean matchingPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            boolean needListRefresh = false;
            if (matchingPlaying) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemSize(playlist.getUri(position), 0);
              }
              needListRefresh = true;
            } else if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(position), 0);
              needListRefresh = true;
            }
            if (needListRefresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Delete removes the cached copy, through the bound service or a DELETE intent.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteFile(audioItem.uri);
              } else {
                Intent cacheIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }
    } else {
      return super.onContextItemSelected(item);
    }
    // Reaching here means a handled group, so the selection is reported as consumed.
    return true;
  }

  /**
   * Builds the control bar and list, restores saved dialog and menu state, then either builds the
   * playlist at once or asks the playlist manager to load it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be set before onStart registers the receivers with it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audioplayer_1588165693_dabc0c8398_activity_title);

    // Inflates the control bar into its stub; if inflation yields nothing the stub is hidden.
    ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.music_controls);
      controls.setInflatedId(View.NO_ID);
      View inflated = controls.inflate();
      if (inflated == null) {
        controls.setVisibility(View.GONE);
      }
    }

    // Buttons are cached here; updatePlayPauseButtons looks them up again if they are still null.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // Later code calls recyclerView.getAdapter() without null checks, so the layout must contain
    // this view.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the value as not yet fetched.
    if (defaultColor == -1) {
      defaultColor = AppInfo.getAppNameResId(this);
    }

    // True when the track info dialog was showing or being prepared before the restart
    boolean trackInfoPending;
    // Restores the info-dialog flags; a restored pendingItem means a lookup was in progress and
    // counts as pending too.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
      pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (pendingItem != null) {
        trackInfoPending = true;
      }

      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

      // Restored status text is put back on the title view at once.
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // Menu and expansion flags restored so the options menu and refresh spinner match the
      // pre-restart state.
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    } else {
      trackInfoPending = false;
    }

    // Only a fresh launch reads AutoPlayTrack, so recreation after rotation does not start
    // playback again.
    Intent startIntent = getIntent();
    if (startIntent != null && savedInstanceState == null) {
      autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }
    pendingPlaylistRefresh = false;

    // With no load already in progress, a non-expandable playlist is built straight from the
    // resource arrays and shown; an expandable one shows the refresh action and asks the manager
    // to load the saved JSON.
    if (!Audioplayer_1588165693_dabc0c8398_PlaylistManager.isLoading(this)) {
      boolean needExpand = Playlist.isExpandable(this, R.array.Audioplayer_1588165693_dabc0c8398_track_types, R.array.Audioplayer_1588165693_dabc0c8398_track_files);
      playlistExpandable = needExpand;

      if (!needExpand) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1588165693_dabc0c8398/playlist_13";
        expander = expander.fromResources(this, R.array.Audioplayer_1588165693_dabc0c8398_track_files, R.array.Audioplayer_1588165693_dabc0c8398_track_titles, R.array.Audioplayer_1588165693_dabc0c8398_track_descriptions,
            R.array.Audioplayer_1588165693_dabc0c8398_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      } else {
        needRefreshAction = true;
        // The 24-hour limit applies only when no info dialog was showing or pending; otherwise 0
        // is passed as the maximum age.
        long expiration = !showingTrackInfo && !trackInfoPending ? PLAYLIST_CACHE_EXPIRATION : 0L;
        startPlaylistLoad(expiration);
      }
    } else {
      // A load is already running: on a fresh start, recompute the expandable and refresh flags,
      // and show the spinner if the manager is expanding.
      if (savedInstanceState == null) {
        boolean needExpand = Playlist.isExpandable(this, R.array.Audioplayer_1588165693_dabc0c8398_track_types, R.array.Audioplayer_1588165693_dabc0c8398_track_files);
        playlistExpandable = needExpand;
        needRefreshAction = needExpand;
      }

      if (Audioplayer_1588165693_dabc0c8398_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to derive colours from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Builds each managed dialog once; Android reuses it until removeDialog discards it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result;
    switch (id) {
      case TRACK_INFO_DIALOG:
        // Inflated view is kept in trackInfoView so onPrepareDialog can fill it each time.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        result = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      // Indeterminate progress shown while track info loads; cancelling stops the task, clears the
      // pending item and discards the dialog so the next showDialog builds a fresh one.
      case GETTING_TRACK_INFO_DIALOG:
        ProgressDialog progress = new ProgressDialog(this);
        result = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
        });
        break;

      default:
        result = super.onCreateDialog(id);
        break;
    }
    return result;
  }

  /**
   * Share is forced into the toolbar when shown; the refresh item is kept only when
   * needRefreshAction is set, and a spinner requested earlier starts once the item is found.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionShown) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running lookup so its result does not reach a destroyed activity.
   */
  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles share, repeat and shuffle choices, stop, refresh and go-to-current; anything not
   * marked handled goes to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    int itemId = item.getItemId();
    if (itemId == R.id.share) {
      result = true;
      String shareText = "";
      // With a prepared service, share text is the listening-to string around the now-playing
      // text, unless that text is the no-track string, followed by the uri for a remote item. For
      // example, now-playing text "Song A" on a remote item gives the listening-to text, a space,
      // then the uri.
      if (audioService != null && audioService.isPrepared()) {
        String trackTitle = audioService.getNowPlayingText();
        if (trackTitle != null && trackTitle.length() > 0) {
          if (!trackTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackTitle);
          }
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.isRemote()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += audioItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        // Without a prepared service, the playlist's current item is used when there is one.
        shareText = buildNowPlayingText(playlist.getCurrentItem());
      }
      // Last fallback is the listening-to string with the app name.
      if (shareText.length() == 0) {
        String appTitle = AppInfo.getAppName(this, defaultColor);
        shareText = getString(R.string.listening_to, appTitle);
      }
      Intent shareIntent = new Intent();
      shareIntent.setAction(android.content.Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);
    } else if (itemId == R.id.repeat_mode_off) {
      // Repeat items need a playlist; without one they pass to the superclass.
      if (playlist != null) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        result = true;
      }
    } else if (itemId == R.id.repeat_mode_single) {
      if (playlist != null) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        result = true;
      }
    } else if (itemId == R.id.repeat_mode_all) {
      if (playlist != null) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        result = true;
      }
    } else if (itemId == R.id.shuffle_mode_off) {
      // Shuffle choices leave result false, so the superclass also sees these items after the mode
      // is set.
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(shuffleMode, null);
    } else if (itemId == R.id.shuffle_mode_on) {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      setShuffleMode(shuffleMode, null);
    } else if (itemId == R.id.stop) {
      result = true;
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (itemId == R.id.refresh) {
      // Saves the scroll position before asking the manager to expand again, so the list can be
      // restored afterwards.
      result = true;
      saveListState();
      expandPlaylist();
      analyticsEventName();
      getActivityTitleForAnalytics();
    } else if (itemId == R.id.goto_current_track) {
      // Go-to-current only reports that there is no current track.
      result = true;
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }
    if (!result) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Row taps play that row; negative positions, such as no position, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Adds entries in groups 6, 1, 2, 3 and 4 with the row position as item id, which
   * onContextItemSelected reads back. Nothing is added for an invalid index.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only on devices that report telephony.
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Stores the list scroll and current track whenever the activity leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }

  /**
   * Refreshes the info dialog's sections from the stored fields, or starts the background lookup
   * behind the progress dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG:
        // Each of artist, album, year, stream and description toggles its heading, divider and
        // text together: shown with the value when non-empty, otherwise all three are gone.
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTextView != null) {
              // An empty title shows the no-title string instead.
              String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
              trackInfoTextView.setText(trackTitle);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }
              if (trackInfoTextView != null) {
                trackInfoTextView.setText(trackInfoArtist);
                trackInfoTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
              }
              if (trackInfoTextView != null) {
                trackInfoTextView.setVisibility(View.GONE);
              }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }
              if (trackInfoTextView != null) {
                trackInfoTextView.setText(trackInfoAlbum);
                trackInfoTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
              }
              if (trackInfoTextView != null) {
                trackInfoTextView.setVisibility(View.GONE);
              }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }
              if (trackInfoTextView != null) {
                trackInfoTextView.setText(trackInfoYear);
                trackInfoTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
              }
              if (trackInfoTextView != null) {
                trackInfoTextView.setVisibility(View.GONE);
              }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (trackInfoTextView != null) {
                trackInfoTextView.setText(trackInfoShoutcast);
                trackInfoTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
              }
              if (trackInfoTextView != null) {
                trackInfoTextView.setVisibility(View.GONE);
              }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }
              if (trackInfoTextView != null) {
                trackInfoTextView.setText(trackInfoDescription);
                trackInfoTextView.setVisibility(View.VISIBLE);
                // Scroll restore is posted so it runs after the text has been laid out.
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
              }
              if (trackInfoTextView != null) {
                trackInfoTextView.setVisibility(View.GONE);
              }
            }
          }
        }
        break;

      case GETTING_TRACK_INFO_DIALOG:
        // Live streams fetch stream metadata unless their uri matches lastBadHtml; other tracks
        // read file info, from the assets folder when the item is an asset.
        if (pendingItem != null) {
          final AudioItem audioItem = pendingItem;
          if (audioItem.type.isLiveStream()) {
            if (isNewTrackHtml(audioItem.uri)) {
              pendingItem = audioItem;
              MetadataTask task = new MetadataTask(new Audioplayer_1588165693_dabc0c8398_MetadataListener(this, audioItem));
              pendingTask = task;
              task.execute(audioItem.uri);
            } else {
              // A uri that already failed goes straight to the info dialog with an empty result.
              loadTrackInfo(audioItem, LookupResult.empty());
            }
          } else {
            pendingItem = audioItem;
            TrackInfoCallback listener = new Audioplayer_1588165693_dabc0c8398_TrackInfoReceiver(this, audioItem);
            if (audioItem.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              pendingTask = task;

              // Asset path is the playlist folder plus the uri when a folder is set; for example
              // folder "music" and uri "a.mp3" give "music/a.mp3".
              String path = null;
              String fileUri = audioItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + fileUri;
              } else {
                path = fileUri;
              }
              try {
                task.execute(getAssets().openFd(path));
              } catch (IOException e) {
                // When the asset cannot be opened, pending state is cleared, an error task is
                // posted and the uri is remembered in lastBadHtml.
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Audioplayer_1588165693_dabc0c8398_TrackInfoErrorTask(this));
                  lastBadHtml = audioItem.uri;
                }
              }
            } else {
              FileInfoTask task = new FileInfoTask(listener);
              pendingTask = task;
              task.execute(audioItem.uri);
            }
          }
        } else {
          // With no pending item the progress dialog is removed; the removal is posted, so it runs
          // after onPrepareDialog returns.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
              }
            });
          }
        }
        break;
    }
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes before the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
    if (subMenuItem != null) {
      SubMenu subMenu = subMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleItem = subMenu.findItem(shuffleItemId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    // Repeat mode maps to its item; OFF and unknown modes check the off item.
    subMenuItem = menu.findItem(R.id.repeat_mode);
    if (subMenuItem != null) {
      SubMenu subMenu = subMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatItemId = R.id.repeat_mode_off;

        switch (repeatMode) {
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
            break;
        }

        MenuItem repeatItem = subMenu.findItem(repeatItemId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * A granted storage permission resumes the action recorded in permissionTrackIndex with the
   * matching ringtone type; a denial does nothing further.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case PERMISSION_REQUEST_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case PERMISSION_REQUEST_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending request fields are cleared whatever the outcome.
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  /**
   * Returns from the system write-settings screen: if writing is now allowed and a request is
   * pending, continue to the storage permission step; otherwise drop the request.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
      if (canWriteSystemSettings()) {
        if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
          requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * On return to an expandable playlist, resumes ads and, by the manager's stored status, either
   * expands again or reloads the saved copy with the 24-hour limit.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audioplayer_1588165693_dabc0c8398_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(PLAYLIST_CACHE_EXPIRATION);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that the activity is being kept for a configuration change; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves dialog, status and menu state read back in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saving pendingItem lets a recreated activity restart the lookup from onPrepareDialog.
    if (pendingItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
    }
    outState.putString(LAST_BAD7_HTML, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    // Scroll is read from the live dialog only while it is showing; otherwise the last stored
    // value is kept.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  /**
   * Binds both services and registers the broadcast receivers; onStop undoes each step.
   */
  @Override
  public void onStart() {
    super.onStart();

    // Player type is read from preferences at each start.
    playerType = PodcastPreferences.getPlayerType(this);
    // Starts the bind only if neither bound nor already requested, since onServiceConnected
    // arrives asynchronously.
    if (!audioBound && !audioBindPending) {
      audioBindPending = true;
      Intent playIntent = new Intent("net.ixlerel.dev28822.app708857.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
      bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service bind is guarded only by cacheBound, set in its connection callback.
    if (!cacheBound) {
      bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Service broadcasts for state, now-playing text, position, track change and errors go to
    // AudioServiceReceiver.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED");
      filter.addAction("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED");
      filter.addAction("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED");
      filter.addAction("net.ixlerel.dev28822.app708857.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Broadcasts from SetRingtoneService about a ringtone being set or failing.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Playlist manager results: loaded, not loaded, saved, expanded and error.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588165693_dabc0c8398.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588165693_dabc0c8398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588165693_dabc0c8398.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588165693_dabc0c8398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588165693_dabc0c8398.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Shows the idle seek bar state until the service connection updates it.
    refreshSeekBarUi();

  }

  /**
   * Saves an expandable playlist unless a save is already running, then cancels cache work,
   * unbinds the services and unregisters receivers.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audioplayer_1588165693_dabc0c8398_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Both bind flags are reset so the next onStart binds again.
    if (audioBound) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindPending = false;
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

    // Cached views are dropped so the next refresh looks them up again.
    trackTitleView = null;
    seekBar = null;

    // Collapses any refresh spinner and clears the deferred-start flag.
    stopRefreshAnimation();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1588165693_dabc0c8398_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Delegates to the shared helper, passing the "material" style name.
   */
  @Override
  protected boolean isParentReachable() {
    return sharedParentHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A barColor of -1 means no swatch colour; otherwise it becomes the control bar background.
   * Colours are reapplied in either case from bodyColor.
   */
  @Override
  protected void onToolbarSwatchReady(int barColor, int bodyColor) {
    if (barColor != -1) {
      toolbarColor = barColor;

      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(bodyColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE means none.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Compares against the value Environment returns when external storage is mounted.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Records the action and track, then checks WRITE_EXTERNAL_STORAGE; with the permission held it
   * sets the sound at once, otherwise the answer arrives in onRequestPermissionsResult.
   */
  private void requestRingtonePermission(int requestCode, int position) {
    permissionRequestCode = requestCode;
    permissionTrackIndex = position;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system asks for a rationale, a dialog explains it first; OK requests the
      // permission with the stored code and cancel clears the pending fields.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case AlertDialog.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audioplayer_1588165693_dabc0c8398.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                break;

              case AlertDialog.BUTTON_NEGATIVE:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;

              default:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Maps the request code to its RingtoneManager type; an unknown code sets nothing but still
      // clears the pending fields.
      int ringtoneType = -1;
      switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE:
          ringtoneType = RingtoneManager.TYPE_RINGTONE;
          setRingtoneOrSound(permissionTrackIndex, ringtoneType);
          break;

        case PERMISSION_REQUEST_NOTIFICATION_SOUND:
          ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
          setRingtoneOrSound(permissionTrackIndex, ringtoneType);
          break;

        case PERMISSION_REQUEST_ALARM_SOUND:
          ringtoneType = RingtoneManager.TYPE_ALARM;
          setRingtoneOrSound(permissionTrackIndex, ringtoneType);
          break;
      }
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
   * telephony for the ringtone type only. Then SetRingtoneService receives the item, folder and
   * type; each failed check shows its own toast.
   */
  private void setRingtoneOrSound(int position, int kind) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(kind)), Toast.LENGTH_LONG).show();
          } else {
            if (hasTelephony() || kind != RingtoneManager.TYPE_RINGTONE) {
              Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
              setRingtoneIntent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM", audioItem);
              setRingtoneIntent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtoneIntent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE", kind);
              startService(setRingtoneIntent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(kind)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used here have labels; any other value throws.
   */
  private String getRingtoneTypeLabel(int ringtoneType) {
    int labelRes;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        labelRes = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelRes = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelRes = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(labelRes);
  }

  /**
   * Explains the need, then opens the system write-settings screen for this package;
   * onActivityResult resumes with the stored code and track.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    permissionRequestCode = requestCode;
    permissionTrackIndex = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case AlertDialog.BUTTON_POSITIVE:
            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            permissionIntent.setData(Uri.parse("package:net.ixlerel.dev28822.app708857"));
            startActivityForResult(permissionIntent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
            break;

          case AlertDialog.BUTTON_NEGATIVE:
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
            break;

          default:
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    });
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; dismissing the
   * dialog goes to the cancel listener.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
   */
  private boolean canWriteSystemSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Receives a lookup result, clears the pending task and item at once, then on the UI thread
   * swaps the progress dialog for the info dialog.
   */
  void loadTrackInfo(final AudioItem item, final LookupResult result) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(GETTING_TRACK_INFO_DIALOG);
          String description;
          String shoutcast = description = "";
          // A null or empty result leaves only the item title and no stream section.
          if (result != null && result != LookupResult.empty()) {
            String newLine = System.getProperty("line.separator");
            // A song title is added below the track title after a blank line; for example title
            // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
            if (result.getSongTitle().length() > 0) {
              description = item.title + newLine + newLine + result.getSongTitle();
            } else {
              description = item.title;
            }
            // Stream section lists online or offline status (non-zero status means online),
            // current and unique listeners, peak, maximum and bitrate, one per line.
            shoutcast = getString(result.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += newLine;
            shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            shoutcast += newLine;
            shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
            shoutcast += newLine;
            shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
            shoutcast += newLine;
            shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
          } else {
            description = item.title;
            shoutcast = "";
          }
          trackInfoTitle = description;
          trackInfoShoutcast = shoutcast;
          // Artist, album and year are blanked so values from an earlier lookup are not shown for
          // this track.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewTrackHtml(item.uri);
        }
      });
    }
  }

  /**
   * True for any non-null uri other than the one recorded in lastBadHtml; a null uri gives false.
   */
  private boolean isNewTrackHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Sequential mode resets the shuffle icon and dims it; shuffle keeps the current icon and uses
   * the active tint. Unknown modes fall into the sequential case.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int shuffleColor;
      // default is placed on the SEQUENTIAL case, so unexpected values take that branch.
      switch (shuffleMode) {
        default:
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleColor = dimColor;
          break;
        case SHUFFLE:
          shuffleColor = activeColor;
          break;
      }

      shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the activity playlist, reshuffling it for SHUFFLE, and then to the service
   * playlist, then updates the indicator, stores the choice and shows the message.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service playlist is reshuffled only when its order differs from the activity's, or
        // when there is no activity playlist, so a list already in the same order as the
        // activity's is not shuffled again.
        if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);
    // commit writes synchronously, so a following getShuffleMode reads the new value.
    SharedPreferences sp = getPlayerPreferences();
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Named preferences file for shuffle and repeat, separate from the activity's getPreferences
   * file that holds scroll state.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("net.ixlerel.dev28822.app708857.AudioActivity", MODE_PRIVATE);
  }

  /**
   * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is tinted
   * dim and the others active.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator  != null) {
      int repeatColor;
      switch (repeatMode) {
        default:
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatColor = dimColor;
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatColor = activeColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatColor = activeColor;
          break;
      }

      repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service and the activity playlist, updates the indicator, stores it and
   * optionally shows a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences sp = getPlayerPreferences();
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Null or empty messages are ignored; otherwise the shared toast gets the new text and is shown.
   */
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
   * The pause button shows only while playing on this activity's playlist; otherwise play shows.
   * Missing button references are looked up again.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isCurrentPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Looks up the label lazily because onStop and some paths leave the cached reference null.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * A customColor other than -1 becomes the active tint; with -1 the active tint is taken from the
   * toolbar theme's text colour, if that theme attribute resolves.
   */
  private void applyThemeColors(int customColor) {
    if (customColor != -1)
    {
      activeColor = customColor;
    }
    else
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        customColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        activeColor = customColor;
      }
    }
    // The dim tint starts equal to the active one and becomes the theme's inactive variant when a
    // toolbar theme exists.
    dimColor = activeColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
    }

    // Play, pause, previous, next and the text labels take the active tint; the two indicators
    // start dim until their update methods retint them.
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleText = (TextView)findViewById(R.id.track_title);
    if (trackTitleText != null) {
      trackTitleText.setTextColor(activeColor);
    }
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(activeColor);
    }
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(activeColor);
    }
  }

  /**
   * Builds share text as title plus details in brackets, then the uri for remote items. For
   * example title "Song", artist "A", album "B" give "Song (A, B)"; with no title the uri alone is
   * used. The result is always passed through the listening-to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String trackArtist = item.artist;
        String trackAlbum = item.album;
        String trackDetails = item.shoutcastInfo;
        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
        boolean hasDetails = trackDetails != null && trackDetails.length() > 0;
        // Details joined with ", " in the order artist, album, stream info; the brackets appear
        // only when at least one detail exists.
        if (hasArtist || hasAlbum || hasDetails) {
          String trackInfo = trackTitle + " (";
          if (hasArtist) {
            trackInfo += trackArtist;
            if (hasAlbum) {
              trackInfo += ", " + trackAlbum;
            }
            if (hasDetails) {
              trackInfo += ", " + trackDetails;
            }
          } else {
            if (hasAlbum) {
              trackInfo += trackAlbum;
              if (hasDetails) {
                trackInfo += ", " + trackDetails;
              }
            } else if (hasDetails) {
              trackInfo += trackDetails;
            }
          }
          trackInfo += ")";
          trackTitle = trackInfo;
        }
        // Remote items get a space and their uri appended.
        if (item.isRemote()) {
          if (trackTitle.length() > 0) {
            trackTitle += " ";
          }
          nowPlayingText = trackTitle + item.uri;
        } else {
          nowPlayingText = trackTitle;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          nowPlayingText = item.uri;
        }
      }
    }
    // A null item still yields the listening-to string with empty text.
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * Records the text in statusText even when the view cannot be found.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Moves the playlist to index, looks the item up through the adapter, then hands the playlist to
   * the service and sends a play intent for that index. Nothing is sent if the adapter has no item
   * there or no service is bound.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Cleared so the next title update looks the view up again.
      trackTitleView = null;
      // If the service is not bound yet, the same play intent is used to bind; otherwise the seek
      // bar is refreshed now.
      if (!audioBound) {
        audioBindPending = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshSeekBarUi();
      }
    }
  }

  /**
   * Builds an empty playlist shell with the current modes, hands it to the manager through a
   * static field, and starts an EXPAND request with the resource array ids and JSON file name.
   */
  private void expandPlaylist() {
    Intent managerIntent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588165693_dabc0c8398.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audioplayer_1588165693_dabc0c8398_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audioplayer_1588165693_dabc0c8398/playlist_13";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Playlist loadedPlaylist = expander.build();
    Audioplayer_1588165693_dabc0c8398_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
    managerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588165693_dabc0c8398_track_files);
    managerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588165693_dabc0c8398_track_titles);
    managerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588165693_dabc0c8398_track_descriptions);
    managerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588165693_dabc0c8398_track_types);
    managerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588165693_dabc0c8398_playlist.json");
    // Asks the manager to write the expanded playlist to the JSON file when done.
    managerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(managerIntent);
    // Spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
    startRefreshAnimation();
  }

  /**
   * Passes the current playlist through the static hand-off, then requests a SAVE to the JSON
   * file.
   */
  private void savePlaylist() {
    Intent managerIntent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588165693_dabc0c8398.PlaylistManager.action.SAVE",
        null, this, Audioplayer_1588165693_dabc0c8398_PlaylistManager.class);
    managerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588165693_dabc0c8398_playlist.json");
    Audioplayer_1588165693_dabc0c8398_PlaylistManager.setLoadedPlaylist(playlist);
    startService(managerIntent);
  }

  /**
   * Creates the adapter on first use, otherwise swaps its playlist; then restores scroll and
   * applies the same auto-play rule as the service connection.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1588165693_dabc0c8398));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();
    if (playlist != null && audioService != null) {
      boolean playNow = false;
      int playIndex = 0;
      if (autoPlayIndex >= 0) {
        playIndex = autoPlayIndex;
        playNow = true;
        autoPlayIndex = -1;
      } else if (pendingPlaylistRefresh) {
        playNow = true;
      }
      if (playNow) {
        boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play takes over only while the service is stopped, or paused on a different
        // playlist.
        if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
          playTrackAt(playIndex);
        }
        pendingPlaylistRefresh = false;
      }
    }
  }

  /**
   * Requests a LOAD of the saved JSON; maxCacheMillisecs is the allowed age of the saved copy.
   */
  private void startPlaylistLoad(long maxCacheMillisecs) {
    Intent managerIntent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588165693_dabc0c8398.PlaylistManager.action.LOAD",
        null, this, Audioplayer_1588165693_dabc0c8398_PlaylistManager.class);
    managerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588165693_dabc0c8398_playlist.json");
    managerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheMillisecs);
    startService(managerIntent);
  }

  /**
   * Stores the first fully visible row, with 0 when none is, plus the playlist's playback state
   * name and current index.
   */
  private void saveListState() {
    if (layoutManager == null) {
      return;
    }
    int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisible == RecyclerView.NO_POSITION) {
      firstVisible = 0;
    }
    SharedPreferences sp = getPreferences(MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putInt(PLAYLIST_STATE_KEY, firstVisible);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Scrolls to the stored first row, or to row 0 when nothing was stored.
   */
  private void restoreListScroll() {
    SharedPreferences sp = getPreferences(MODE_PRIVATE);
    if (sp != null) {
      int firstVisible = sp.getInt(PLAYLIST_STATE_KEY, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisible);
      }
    }
  }

  /**
   * Stops the blinker and forces the time label visible, but only when the label view is known.
   */
  private void stopBlinking() {
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Yields "audio_event".
   */
  private static String analyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * True when both the service and a playlist exist and the service holds this same playlist.
   */
  private boolean isCurrentPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Expands the refresh action view if the menu item exists; otherwise defers by setting
   * startProgressWhenReady for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the action view if present and cancels any deferred start.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Reads the stored repeat name, defaulting to OFF; valueOf throws if the stored name is not a
   * RepeatMode constant.
   */
  private Playlist.RepeatMode loadRepeatPreference() {
    Playlist.RepeatMode result = null;
    SharedPreferences sp = getPlayerPreferences();
    if (sp != null) {
      String defaultRepeatMode =  Playlist.RepeatMode.OFF.name();
      String repeatName = sp.getString(REPEAT_MODE_KEY, defaultRepeatMode);
      result = Playlist.RepeatMode.valueOf(repeatName);
    }
    return result;
  }

  private Playlist.ShuffleMode loadShufflePreference() {
    Playlist.ShuffleMode result = null;
    SharedPreferences sp = getPlayerPreferences();
    if (sp != null) {
      String defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL.name();
      String shuffleName = sp.getString(SHUFFLE_MODE_KEY, defaultShuffleMode);
      result = Playlist.ShuffleMode.valueOf(shuffleName);
    }
    return result;
  }

  /**
   * Falls back from the stored preference to the playlist's mode, then the service's, then
   * SEQUENTIAL, though the first fallback is reached only when no preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode result = loadShufflePreference();
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * Same fallback chain as getShuffleMode, ending with OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode result = loadRepeatPreference();
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else if (audioService != null) {
        result = audioService.getRepeatMode();
      } else {
        result = Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }

  // Hands the given playlist to the service, keeping the service's current track where it matches.
  private void syncServicePlaylist(Playlist targetPlaylist) {
    if (audioService != null && targetPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service holds a playlist that differs from the activity's one, it must still
        // describe the same playlist; the index search below then runs in either case.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(targetPlaylist)) {
            return;
          }
        }
        // If the service index is -1 or its item differs from the service's current item, the
        // index is found in the target by item, then by uri; for example a current item found at
        // index 4 sets the target's current index to 4.
        int currentIndex = servicePlaylist.getCurrentIndex();
        if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            currentIndex = targetPlaylist.indexOf(currentItem);
            if (currentIndex == -1) {
              currentIndex = targetPlaylist.indexOfUri(currentItem.uri);
            }
          } else {
            currentIndex = -1;
          }
        }
        // Only a valid index is applied; -1 leaves the target's own current index.
        if (targetPlaylist.isValidIndex(currentIndex)) {
          targetPlaylist.setCurrentIndex(currentIndex);
        }
        // Target takes over the service's playback state before it is handed over below.
        targetPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(targetPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Re-reads the seek bar and updates it, the times, the title and the buttons from the service
   * when it runs this playlist, or resets everything to idle otherwise.
   */
  private void refreshSeekBarUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistActive()) {
        seekBar.setEnabled(true);

        // Prepared track: max is the duration and the current position is shown; an unprepared
        // track only resets the progress to 0.
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // Title is filled from the service only when none is shown yet or it still reads
          // no-track.
          if (trackTitleView == null ||
              (statusText == null || statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          final int seekPosition = audioService.getCurrentPosition();
          String time;
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            time = TimeFormatter.format(seekPosition);
          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTimeText(time);
          int totalDuration = audioService.getDuration();
          time = totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00";
          setTotalTimeText(time);

          // Starts the one-second progress loop while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only while this playlist is active; the label follows the
            // drag either way.
            if (fromUser && audioService != null) {
              if (isCurrentPlaylistActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar arg0) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar arg0) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Idle state: disabled bar, zero times, the no-track title, no blinking, and the list
        // redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  /**
   * Applies service broadcasts to the controls, but ignores all of them while the service runs a
   * different playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistActive()) {
        return;
      }
      if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
        intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
        // The state extra is parsed with valueOf, so it must name a PlaybackState constant.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state) {
          // Preparing shows the new title, switches to pause, stops blinking and resets the
          // position to 0.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          // Playing refreshes the whole seek bar from the service, which also restarts the
          // progress loop.
          case Playing:
            refreshSeekBarUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused shows the play button and blinks the time label.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;

          // Stopped resets the bar and time, shows play and clears the title unless it is already
          // null or the no-track string.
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

            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
              break;
            }
            setTrackTitle("");
            break;
        }
        // List redraws after each state change so row indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates move the bar and label directly, with no service call.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text becomes the no-track string; non-empty text is blanked while the service is
        // stopped and a track title is still showing.
        String text = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0) {
          if (audioService != null &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      } else if ("net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
        // A non-null error message replaces the title.
        String errorMsg = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
        if (errorMsg != null) {
          setTrackTitle(errorMsg);
        }
      }

    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reconciles the cache service's records with the playlist in the background and reports whether
   * any record changed so the list can redraw.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    /**
     * Must be set before execute, since doInBackground dereferences it without a check.
     */
    Audioplayer_1588165693_dabc0c8398 activity;

    @Override
    protected final Boolean doInBackground(Object[] params) {
      // Becomes true when any cache record is changed, which tells onPostExecute to redraw the
      // list.
      Boolean result = false;

      if (activity.playlist != null && activity.cacheService != null) {
        // keepExisting decides whether already-downloaded files on disk stay marked as cached.
        boolean keepExisting = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        AudioItem currentItem;
        boolean serviceActive = false;

        // With a service, its current item is matched only when it runs this playlist; otherwise
        // an empty item is used so no row counts as the current track.
        if (activity.audioService != null) {
          serviceActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          currentItem = serviceActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              // sameTrack marks the row the service is playing; it keeps its playing state instead
              // of being reset.
              boolean sameTrack = audioItem.isSameAs(currentItem);
              boolean alreadyDeleted = false;
              // Only records the cache service has loaded are examined.
              if (activity.cacheService.isItemLoaded(uri)) {
                CacheItem item = activity.cacheService.getItem(uri);
                // A cached flag is cleared unless caching is on and the named file still exists on
                // disk.
                if (item.cached) {
                  if (!(keepExisting && activity.cacheService != null &&
                      item.fileName != null && item.fileName.length() > 0 &&
                      new File(activity.cacheService.getItemPath(uri)).exists())) {
                    activity.cacheService.setItemFlag(uri, false);
                    alreadyDeleted = true;
                  }
                } else {
                  // An unflagged DOWNLOADED record becomes flagged when its file exists and
                  // caching is on; otherwise it goes back to NONE.
                  if (item.state == CacheItem.CacheState.DOWNLOADED) {
                    if (keepExisting && activity.cacheService != null &&
                        item.fileName != null && item.fileName.length() > 0 &&
                        new File(activity.cacheService.getItemPath(uri)).exists()) {
                      activity.cacheService.setItemFlag(uri, true);
                    } else {
                      activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                    }
                    alreadyDeleted = true;
                  }
                }
                CacheItem.CacheState state = item.state;
                // QUEUED records start downloading when auto-download is on; stale PLAYING or
                // STREAMING records on other tracks become STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.downloadFile(audioItem.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!serviceActive || !sameTrack) {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                    alreadyDeleted = true;
                  }
                }
              }
              // The current track is marked STREAMING or PLAYING while the service plays, or
              // PAUSED while it is paused.
              if (serviceActive && sameTrack) {
                if (activity.audioService.isPlaying()) {
                  boolean isStreaming = activity.audioService.isStreaming();
                  if (isStreaming) {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                    alreadyDeleted = true;
                  } else {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                    alreadyDeleted = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                  alreadyDeleted = true;
                }
              }
              // alreadyDeleted here marks any change made for this row.
              if (alreadyDeleted) {
                result = true;
              }
            }
          }
        } else {
          // Without a service, only the cached-flag and downloaded checks run; no play states are
          // changed.
          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.cacheService.isItemLoaded(uri)) {
                CacheItem item = activity.cacheService.getItem(uri);
                if (item.cached) {
                  if (!(keepExisting && activity.cacheService != null &&
                      item.fileName != null && item.fileName.length() > 0 &&
                      new File(activity.cacheService.getItemPath(uri)).exists())) {
                    activity.cacheService.setItemFlag(uri, false);
                    result = true;
                  }
                } else {
                  if (item.state == CacheItem.CacheState.DOWNLOADED) {
                    if (keepExisting && activity.cacheService != null &&
                        item.fileName != null && item.fileName.length() > 0 &&
                        new File(activity.cacheService.getItemPath(uri)).exists()) {
                      activity.cacheService.setItemFlag(uri, true);
                    } else {
                      activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                    }
                    result = true;
                  }
                }
              }
            }
          }
        }

      } else {
        if (activity.playlist != null) {
          AudioCacheService audioCacheService = activity.cacheService;
        }
      }
      return result;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean needUpdate) {
      // Redraws on the UI thread only when not cancelled, something changed and the list still
      // exists.
      if (!isCancelled() && needUpdate && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Applies playlist manager results: a loaded or expanded playlist replaces the activity's, a
   * missing saved copy triggers expansion, and expansion errors stop the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.ixlerel.dev28822.app708857.Audioplayer_1588165693_dabc0c8398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the old playlist before it is replaced: the service is updated only if
        // it has no playlist or held the old one.
        boolean updateService = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager passes the result through a static field; a null there means nothing is
        // applied.
        Playlist loaded = Audioplayer_1588165693_dabc0c8398_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Stored modes are applied before syncing, so the service receives the user's shuffle
          // and repeat choice.
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Saves the loaded playlist back through the manager.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshSeekBarUi();

          // Resumes the pause blink if the service is paused on this playlist.
          if (audioService != null && isCurrentPlaylistActive()) {
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588165693_dabc0c8398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Trigger expanding
        expandPlaylist();
      } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588165693_dabc0c8398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same replacement as a load, without saving here, since expandPlaylist requested saving
        // with SAVE_AFTER_EXPANDING.
        boolean updateService = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audioplayer_1588165693_dabc0c8398_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Expansion is finished whether or not a playlist came back, so the spinner stops.
        stopRefreshAnimation();
      } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588165693_dabc0c8398.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusValue = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
        if (statusValue != null) {
          // The status extra must name a PlaylistStatus constant, since valueOf throws otherwise;
          // only ERROR_EXPANDING changes the UI.
          PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
