/*
 * Drives an audio playlist screen: it shows the track list, a transport bar with seek bar and time
 * labels, and shuffle and repeat toggles, while playback runs in a bound AudioService and download
 * state lives in a bound AudioCacheService. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so every path
 * that touches audioService checks it for null first. The playlist is either built from resource
 * arrays at once or loaded and expanded by the PlaylistManager service, whose broadcasts replace
 * the shared playlist field and push it to the player. Context-menu actions set a track as
 * ringtone, notification or alarm sound after a settings-write and storage permission chain, share
 * text, manage downloads, or open a track info dialog filled by background lookup tasks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audioplayer_1588165255_0842c706f0
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean refreshEnabled = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * for the "material" style can be reached from here.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
  private int toolbarColor;
  /**
   * Last text handed to setTrackTitle. It is saved across recreation and compared with the
   * no_track string to decide whether the title should be pulled from the service or blanked after
   * a stop.
   */
  private String statusText;
  /**
   * Taken from the binder when the connection comes up and cleared in onDestroy; it is null before
   * binding, so each user checks it before calling into the player.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True while cacheServiceConnection is connected; onStart binds only when it is false and onStop
   * unbinds only when it is true, which keeps one binding at a time.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background reconciliation of cache flags; onStop cancels it and drops the reference so it does
   * not outlive the visible screen.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Contents of the track info dialog (id 2). showTrackInfo fills these fields, onPrepareDialog
   * copies them into the views, and onSaveInstanceState and onCreate carry them across recreation
   * so the dialog reopens with the same text and scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being looked up while the progress dialog (id 3) is up. A non-null value
   * restored in onCreate means a lookup was cut off, which also makes the playlist load with a
   * maximum age of 0.
   */
  AudioItem pendingItem;
  /**
   * Lookup task currently running, kept so cancelling the progress dialog or destroying the
   * activity can cancel it.
   */
  TrackInfoTask pendingInfoTask;
  /**
   * Compared against a stream uri by isHtmlChanged; a live stream whose uri equals this value
   * skips the metadata lookup. volatile makes a write from another thread visible to the main
   * thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the track arrays must go through the PlaylistManager service to be loaded or
   * expanded; it gates the refresh action, the reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first track is started once both the playlist and the service are ready; it is
   * cleared after that single attempt whether or not playback began.
   */
  private boolean autoPlayFirst;
  /**
   * Set when the activity hands over state for a configuration change and reset in onPause.
   */
  private boolean retainedInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action from the options menu, or null before the menu is built or when the action was
   * removed; the spin helpers expand or collapse its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spin request made while refreshMenuItem was still null; onCreateOptionsMenu starts
   * the spin as soon as it finds this set.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; it becomes true only for expandable playlists
   * and is saved with the instance state.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be open; onPrepareDialog fills the dialog only
   * when it is set, and closing the dialog clears it.
   */
  boolean showingTrackInfo;
  /**
   * The list shown on this screen. It can be replaced by PlaylistManager broadcasts or by the
   * service's own instance when both hold the same tracks, so comparisons go through
   * isSamePlaylist rather than identity.
   */
  private Playlist playlist;
  private CacheSession pendingCacheJob;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Stays -1 until onCreate resolves it to the app name resource, which supplies the fallback
   * share text.
   */
  int themeId;
  /**
   * Sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, with
   * pendingPosition holding the list row. Both return to -1 once the request is carried out,
   * refused or cancelled, and onActivityResult resumes only when both differ from -1.
   */
  private int pendingRequestCode;
  private int pendingPosition;
  /**
   * Player type read from the podcast preferences on every onStart.
   */
  private PlayerType playbackSource;
  private Toast toast;
  /**
   * Tints for the transport controls; applyThemeColors replaces both once the theme or the toolbar
   * swatch colour is known.
   */
  private int activeColor;
  private int inactiveColor;
  /**
   * serviceBound is true while the player connection is live; serviceBinding marks a bindService
   * call already made, so onStart does not bind again while a connection is still pending.
   */
  private boolean serviceBound;
  private boolean serviceBinding;
  /**
   * Feature switches for the context-menu entries; each entry is added only when its switch is on,
   * and onContextItemSelected checks the switch again before acting.
   */
  private boolean ringtoneEnabled;
  private boolean notificationSoundEnabled;
  private boolean alarmSoundEnabled;
  private boolean shareEnabled;
  private boolean showShareAction;
  /**
   * Flipped on every blink tick so the current-time label alternates between shown and hidden
   * while playback is paused.
   */
  private boolean blinkVisible;
  /**
   * Bound to the looper of the thread that constructs the activity; task callbacks post dialog
   * work through it so showDialog and removeDialog run on that thread.
   */
  private final Handler handler;
  /**
   * Display rotation recorded at the end of onCreate.
   */
  private int lastRotation;
  /**
   * Track index taken from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
   * once, when both the playlist and the service are available.
   */
  private int autoPlayTrack;
  private ServiceConnection audioServiceConnection;
  private ServiceConnection cacheServiceConnection;
  /**
   * Drives the pause blink of the current-time label through the runnable given here; started on a
   * pause of this screen's list and stopped by stopBlinking.
   */
  private BlinkController blinker;
  /**
   * One-second polling loop for the seek bar and current-time label while the player runs.
   */
  private Runnable progressUpdater;
  
  public Audioplayer_1588165255_0842c706f0()
  {
    // -1 means unset for the theme resource, the pending permission request and, below, the
    // auto-play track; the pending pair is checked against -1 before a grant is resumed.
    this.themeId = -1;
    this.pendingRequestCode = -1;
    this.pendingPosition = -1;
    this.playbackSource = PlayerType.STREAM;
    this.toast = null;
    this.activeColor = -536870913;
    this.inactiveColor = -536870913;
    this.serviceBound = false;
    this.serviceBinding = false;
    this.ringtoneEnabled = true;
    this.notificationSoundEnabled = true;
    this.alarmSoundEnabled = true;
    this.shareEnabled = true;
    this.showShareAction = true;
    this.blinkVisible = false;
    this.handler = new Handler();
    this.lastRotation = -1;
    this.autoPlayTrack = -1;
    
    this.audioServiceConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
        Audioplayer_1588165255_0842c706f0.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        Audioplayer_1588165255_0842c706f0.this.serviceBound = true;
        
        // The UI is refreshed first, so the transport bar reflects the player before the playlist
        // is reconciled and any queued auto-play starts.
        Audioplayer_1588165255_0842c706f0.this.updateNowPlayingUi();
        
        // When the service is paused on this screen's list, blinking resumes so a reconnect shows
        // the same paused look as a live pause broadcast.
        if ((Audioplayer_1588165255_0842c706f0.this.audioService != null) && 
          (Audioplayer_1588165255_0842c706f0.this.isPlayingCurrentPlaylist()) && 
          (Audioplayer_1588165255_0842c706f0.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
          if (Audioplayer_1588165255_0842c706f0.this.blinker != null) {
            Audioplayer_1588165255_0842c706f0.this.blinker.start();
          }
        }
        
        // Without a local playlist there is nothing to reconcile or auto-play; only the icons
        // below are updated.
        if ((Audioplayer_1588165255_0842c706f0.this.playlist != null) && (Audioplayer_1588165255_0842c706f0.this.audioService != null)) {
          Playlist list = Audioplayer_1588165255_0842c706f0.this.audioService.getPlaylist();
          if ((list != null) && (list.size() != 0)) {
            // A non-empty service list with the same tracks is adopted by the screen and adapter
            // so both share one current index and state; a non-empty list with other tracks is
            // left in the service untouched.
            if (Audioplayer_1588165255_0842c706f0.this.playlist.isSamePlaylist(list)) {
              Audioplayer_1588165255_0842c706f0.this.playlist = list;
              Audioplayer_1588165255_0842c706f0.this.audioService.startIndex = 0;
              Audioplayer_1588165255_0842c706f0.this.audioService.setAutoPlay(false);
              
              PlaylistAdapter adapter = (PlaylistAdapter)Audioplayer_1588165255_0842c706f0.this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(list);
              }
            }
          }
          else {
            // An absent or empty list in the service is replaced by this screen's playlist, with
            // the start index and auto-play reset as on the adopt path.
            Audioplayer_1588165255_0842c706f0.this.audioService.setPlaylist(Audioplayer_1588165255_0842c706f0.this.playlist);
            Audioplayer_1588165255_0842c706f0.this.audioService.startIndex = 0;
            Audioplayer_1588165255_0842c706f0.this.audioService.setAutoPlay(false);
          }
          
          boolean isCurrentPlaylist = Audioplayer_1588165255_0842c706f0.this.playlist.isSamePlaylist(Audioplayer_1588165255_0842c706f0.this.audioService.getPlaylist());
          // Auto-play may start only when the player is stopped, or paused on a different list; it
          // never interrupts playback or a pause of this list. Example: paused on this list with
          // autoPlayTrack 3 keeps the pause, yet autoPlayTrack still drops to -1.
          boolean canAutoPlay = (Audioplayer_1588165255_0842c706f0.this.audioService.isStopped()) || ((Audioplayer_1588165255_0842c706f0.this.audioService.isPaused()) && (!isCurrentPlaylist));
          // An explicit track from the intent takes priority over autoPlayFirst; both flags are
          // consumed here so a later reconnect does not replay them.
          if (Audioplayer_1588165255_0842c706f0.this.autoPlayTrack >= 0) {
            if (canAutoPlay) {
              Audioplayer_1588165255_0842c706f0.this.playTrackAt(Audioplayer_1588165255_0842c706f0.this.autoPlayTrack);
            }
            Audioplayer_1588165255_0842c706f0.this.autoPlayTrack = -1;
            Audioplayer_1588165255_0842c706f0.this.autoPlayFirst = false;
          }
          else if (Audioplayer_1588165255_0842c706f0.this.autoPlayFirst) {
            if (canAutoPlay) {
              Audioplayer_1588165255_0842c706f0.this.playTrackAt(0);
            }
            Audioplayer_1588165255_0842c706f0.this.autoPlayFirst = false;
          }
        }
        
        // Icons are redrawn once the service is known, matching the modes the getters now report.
        Audioplayer_1588165255_0842c706f0.this.updateShuffleIcon(Audioplayer_1588165255_0842c706f0.this.getShuffleMode());
        Audioplayer_1588165255_0842c706f0.this.updateRepeatIcon(Audioplayer_1588165255_0842c706f0.this.getRepeatMode());
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
        // Only the flag is cleared; audioService keeps the last reference until onDestroy.
        Audioplayer_1588165255_0842c706f0.this.serviceBound = false;
      }
    };
    
    this.cacheServiceConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
        Audioplayer_1588165255_0842c706f0.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        Audioplayer_1588165255_0842c706f0.this.cacheBound = true;
        // The cache service is switched to the shared audio_cache.dat file, then this screen's own
        // cache file is merged into it and deleted, in that order.
        Audioplayer_1588165255_0842c706f0.this.audioCacheService.switchCache("audio_cache.dat");
        Audioplayer_1588165255_0842c706f0.this.audioCacheService.mergeAndDelete("Audioplayer_1588165255_0842c706f0_cache.dat");
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
        Audioplayer_1588165255_0842c706f0.this.cacheBound = false;
        // A cache job waiting on this connection is dropped with it.
        Audioplayer_1588165255_0842c706f0.this.pendingCacheJob = null;
      }
    };
    
    this.blinker = new BlinkController(new Runnable() {
      @Override
      public final void run() {
        if (Audioplayer_1588165255_0842c706f0.this.currentTimeView != null) {
          // 0 is VISIBLE and 4 is INVISIBLE; INVISIBLE keeps the label's space, so the transport
          // bar does not shift while blinking.
          Audioplayer_1588165255_0842c706f0.this.currentTimeView.setVisibility(Audioplayer_1588165255_0842c706f0.this.blinkVisible ? 0 : 4);
          Audioplayer_1588165255_0842c706f0.this.blinkVisible = !Audioplayer_1588165255_0842c706f0.this.blinkVisible;
        }
      }
    });
    
    this.progressUpdater = new Runnable()
    {
      @Override
      public final void run() {
        // Once onDestroy has cleared the service the loop ends here without re-posting.
        if (Audioplayer_1588165255_0842c706f0.this.audioService == null) {
          return;
        }
        
        if (Audioplayer_1588165255_0842c706f0.this.seekBar != null) {
          int pos = Audioplayer_1588165255_0842c706f0.this.audioService.getCurrentPosition();
          
          // -1 means the player has no position; the bar still receives the value but the label
          // shows 0:00.
          if (pos != -1) {
            Audioplayer_1588165255_0842c706f0.this.seekBar.setProgress(pos);
            Audioplayer_1588165255_0842c706f0.this.setCurrentTime(TimeFormatter.format(pos));
          }
          else {
            Audioplayer_1588165255_0842c706f0.this.seekBar.setProgress(pos);
            Audioplayer_1588165255_0842c706f0.this.setCurrentTime("0:00");
          }
          
          // Re-posting only while playing lets the loop stop by itself after a pause or stop;
          // clearing seekBar in onStop ends it too.
          if (Audioplayer_1588165255_0842c706f0.this.audioService.isPlaying()) {
            Audioplayer_1588165255_0842c706f0.this.seekBar.postDelayed(Audioplayer_1588165255_0842c706f0.this.progressUpdater, 1000L);
          }
        }
      }
    };
  }
  
  /**
   * Builds share text for one item. With a title, album, artist and year follow in that order
   * inside parentheses, comma-separated, skipping empty ones, and a remote item adds its uri after
   * a space; example: title Song, artist Band, year 1999, remote uri u gives "Song (Band, 1999)
   * u". Without a title the uri alone is used, and with neither an empty argument is formatted.
   * The result always goes through the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null) {
      String trackTitle = item.title;
      if ((trackTitle != null) && (trackTitle.length() > 0)) {
        String trackAlbum = item.album;
        String trackArtist = item.artist;
        String trackYear = item.year;
        boolean has_album = (trackAlbum != null) && (trackAlbum.length() > 0);
        boolean has_artist = (trackArtist != null) && (trackArtist.length() > 0);
        boolean has_year = (trackYear != null) && (trackYear.length() > 0);
        boolean needComma = false;
        
        if ((has_album) || (has_artist) || (has_year)) {
          trackTitle = trackTitle + " (";
          if (has_album) {
            trackTitle = trackTitle + trackAlbum;
            needComma = true;
          }
          if (has_artist) {
            if (needComma) {
              trackTitle = trackTitle + ", ";
            }
            trackTitle = trackTitle + trackArtist;
            needComma = true;
          }
          if (has_year) {
            if (needComma) {
              trackTitle = trackTitle + ", ";
            }
            trackTitle = trackTitle + trackYear;
          }
          trackTitle = trackTitle + ")";
        }
        
        if (item.isRemote()) {
          if (trackTitle.length() > 0) {
            trackTitle = trackTitle + " ";
          }
          trackTitle = trackTitle + item.uri;
        }
        text = trackTitle;
      }
      else if ((item.uri != null) && (item.uri.length() > 0)) {
        text = item.uri;
      }
    }
    return getString(R.string.listening_to, new Object[] { text });
  }
  
  /**
   * Storage step of the set-as-sound chain, reached once settings-write access is in place. It
   * records the request, then either asks for WRITE_EXTERNAL_STORAGE, showing a rationale dialog
   * first when the platform says one is due, or acts at once when already granted. The grant path
   * continues in onRequestPermissionsResult with the same request code.
   */
  private void ensureStorageThenSet(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;
    // 0 is PERMISSION_GRANTED, so this branch runs when storage permission is still missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // -1 is the positive button and -2 the negative; only OK goes on to the system
            // request, and any other choice clears the pending pair.
            switch (which) {
            case -2: 
              pendingRequestCode = -1;
              pendingPosition = -1;
              return;
            case -1: 
              // pendingRequestCode is passed rather than the parameter, so the value stored above
              // is the one onRequestPermissionsResult switches on.
              ActivityCompat.requestPermissions(Audioplayer_1588165255_0842c706f0.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            default:
              pendingRequestCode = -1;
              pendingPosition = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingPosition = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else {
      // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the ringtone, notification and
      // alarm values that getSoundTypeName accepts; other codes do nothing.
      switch (requestCode) {
      case 1: 
        setAsSound(position, 1);
        break;
      case 2: 
        setAsSound(position, 2);
        break;
      case 3: 
        setAsSound(position, 4);
        break;
      default:
        break;
      }
      
      // Cleared after acting so onActivityResult cannot replay the same request later.
      pendingRequestCode = -1;
      pendingPosition = -1;
    }
  }
  
  /**
   * First step when the app may not write system settings: after the user confirms, the system
   * screen granting that access to this package opens with request code 50. onActivityResult
   * checks canWriteSettings for that code and resumes at ensureStorageThenSet with the pair stored
   * here.
   */
  private void requestWriteSettingsThenSet(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case -2: 
          pendingRequestCode = -1;
          pendingPosition = -1;
          return;
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:net.ixlerel.dev28822.app708857"));
          Audioplayer_1588165255_0842c706f0.this.startActivityForResult(intent, 50);
          return;
        default:
          pendingRequestCode = -1;
          pendingPosition = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    });
  }
  
  /**
   * Asks the PlaylistManager service to load the saved JSON playlist, passing maxAgeMilliseconds
   * as the MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.action.LOAD", null, this, Audioplayer_1588165255_0842c706f0_PlaylistManager.class);
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588165255_0842c706f0_playlist.json");
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }
  
  /**
   * The same listener serves OK and Cancel, so it must tell them apart by its which argument;
   * dismissal with the back button goes to cancelListener instead.
   */
  private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Completion path of a track info lookup, callable from task callbacks. It clears the pending
   * lookup at once, then on the handler's thread removes the progress dialog (3), fills the
   * trackInfo fields and opens the info dialog (2), whose views onPrepareDialog fills from those
   * fields.
   */
  void showTrackInfo(final AudioItem item, final LookupResult info) {
    pendingInfoTask = null;
    pendingItem = null;
    
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run() {
          removeDialog(3);
          
          String shoutcast;
          // A non-empty lookup result adds the stream's song title under the item title after a
          // blank line, plus a block with online or offline status, current and unique listeners,
          // peak, maximum and bitrate, one per line.
          if ((info != null) && (info != LookupResult.empty())) {
            String br = System.getProperty("line.separator");
            
            trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + br + br + info.getSongTitle() : item.title);
            
            if (info.status != 0) {
              shoutcast = Audioplayer_1588165255_0842c706f0.this.getString(R.string.metadata_status_online);
            } else {
              shoutcast = Audioplayer_1588165255_0842c706f0.this.getString(R.string.metadata_status_offline);
            }
            shoutcast = shoutcast + br + Audioplayer_1588165255_0842c706f0.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + br + Audioplayer_1588165255_0842c706f0.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + br + Audioplayer_1588165255_0842c706f0.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + br + Audioplayer_1588165255_0842c706f0.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
          }
          else
          {
            trackInfoTitle = item.title;
            shoutcast = "";
          }
          
          trackInfoShoutcast = shoutcast;
          // Artist, album and year are blanked on this path, so their sections stay hidden when
          // the dialog is prepared.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A freshly opened dialog starts at the top; only a dialog rebuilt after recreation
          // reuses a saved scroll offset.
          trackInfoScrollY = 0;
          
          showingTrackInfo = true;
          showDialog(2);
          
          isHtmlChanged(item.uri);
        }
      });
    }
  }
  
  // Hands the freshly loaded playlist to the service, keeping the service's current track when it is the same list.
  private void syncServicePlaylist(Playlist list) {
    if ((audioService != null) && (list != null)) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.prepare();
        // If the service already holds this very playlist, no check is needed. Otherwise the two
        // must contain the same tracks, or the service keeps its own list and nothing changes.
        if (!current.matches(playlist)) {
          if (!current.isSamePlaylist(list)) {
            return;
          }
        }
        // The service's index is trusted only when the item there is the one the service reports
        // as current; otherwise that item is searched in the new list, first as an item and then
        // by uri, leaving -1 when absent. Example: the service reports index -1 but its current
        // item sits at row 2 of the new list, so row 2 becomes current.
        int index = current.getCurrentIndex();
        if ((index == -1) || (!AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))) {
          AudioItem item = audioService.getCurrentItem();
          if (item != null) {
            index = list.indexOf(item);
            if (index == -1) {
              index = list.indexOfUri(item.uri);
            }
          } else {
            index = -1;
          }
        }
        // An index that does not fit the new list, including -1, leaves the new list's own current
        // index unchanged.
        if (list.isValidIndex(index)) {
          list.setCurrentIndex(index);
        }
        // The new list takes over the service's playback state before it replaces the service's
        // list.
        list.playbackState = audioService.getPlaybackState();
      }
      // Reached as well when the service had no list at all; startIndex is reset after every
      // hand-over, as elsewhere in this class.
      audioService.setPlaylist(list);
      audioService.startIndex = 0;
    }
  }
  
  /**
   * Applies PlaylistManager results. LOADED and EXPANDED both take the manager's current list,
   * keep the user's shuffle and repeat choices, hand it to the service and redraw; LOADED also
   * saves it and refreshes the transport bar, while EXPANDED ends the refresh spin. NOT_LOADED
   * starts an expansion instead.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the field is replaced: true when the service has no list or already
        // plays the screen's previous list, in which case the new list is pushed to the service
        // again below.
        boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
        // Modes are read before the swap, while the getters can still fall back to the previous
        // playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist list = Audioplayer_1588165255_0842c706f0_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          
          // The loaded list is written back through the manager, carrying the modes just applied
          // to it.
          savePlaylist();
          
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          
          updateNowPlayingUi();
          // Blinking resumes only when the service is paused on this list, matching the state
          // shown after a reconnect.
          if ((audioService != null) && 
            (isPlayingCurrentPlaylist()) && 
            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && 
            (blinker != null)) {
            blinker.start();
          }
        }
      }
      else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved list could be used, so the track arrays are expanded from scratch and a
        // PLAYLIST_EXPANDED broadcast is expected next.
        expandPlaylist();
      } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist list = Audioplayer_1588165255_0842c706f0_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Runs whether or not a list came back, so the spin always ends on this broadcast.
        stopRefreshSpin();
      } else if ((!"net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && 
        ("net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        // Only ERROR broadcasts reach this branch; a SAVED broadcast matches the filter but needs
        // no work. The status extra is an enum name, valueOf throws if it names no PlaylistStatus
        // constant, and only ERROR_EXPANDING changes the UI.
        String statusStr = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
          case ERROR_EXPANDING: 
            stopRefreshSpin();
            break;
          default:
            break;
          }
        }
      }
    }
  }
  
  /**
   * Sets the shuffle mode on the screen's list and on the service's list, persists it under
   * PLAYLIST_MODE and shows info as a toast when non-empty. Switching to shuffle reorders the
   * screen's list first; the service's list is reordered only when there is no screen list or
   * hasSameOrder reports a different order, so a service sharing the screen's order is not
   * shuffled a second time.
   */
  private void applyShuffleMode(Playlist.ShuffleMode mode, String info)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    
    Playlist list = audioService != null ? audioService.getPlaylist() : null;
    
    if (list != null) {
      list.shuffleMode = mode;
      boolean keepOrder;
      if (playlist != null) keepOrder = !list.hasSameOrder(playlist); else {
        keepOrder = true;
      }
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && keepOrder) list.shuffle();
    }
    updateShuffleIcon(mode);
    
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        // commit writes synchronously, so the next getShuffleMode, which reads preferences first,
        // already sees the new value.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((info != null) && (info.length() > 0)) {
      showToast(info);
    }
  }
  
  /**
   * Repeat mode goes to the service and to the screen's list, then is persisted under REPEAT_MODE,
   * which getRepeatMode reads before anything else; a non-empty info is shown as a toast.
   */
  private void applyRepeatMode(Playlist.RepeatMode mode, String info) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((info != null) && (info.length() > 0)) {
      showToast(info);
    }
  }
  
  /**
   * SEQUENTIAL shows the plain shuffle icon in the inactive tint; SHUFFLE keeps the current
   * drawable and switches only the tint to active. Any other mode gets the inactive look and
   * returns early.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
      case SEQUENTIAL: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE: 
        color = activeColor;
        break;
      
      default: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
   * ALL_TRACKS the plain icon, both in the active tint; SRC_IN replaces the icon's own colour with
   * the tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int color;
      switch (mode) {
      case OFF: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      case ONE_TRACK: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = activeColor;
        break;
      case ALL_TRACKS: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = activeColor;
        break;
      default: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Shows pause while playing and play otherwise, using GONE (8) so only one button takes the
   * slot. Playing counts only when the service is on this screen's list, so playback of another
   * list leaves the play button visible.
   */
  private void updatePlayButtons(boolean playing) { playing = (playing) && (isPlayingCurrentPlaylist());
    if (playButton == null) playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null) { playButton.setVisibility(playing ? 8 : 0);
    }
    if (pauseButton == null) pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton != null) { pauseButton.setVisibility(playing ? 0 : 8);
    }
  }
  
  /**
   * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null, any non-null uri
   * passes, and a null uri always yields false.
   */
  private boolean isHtmlChanged(String html)
  {
    return (html != null) && (!html.equals(lastBadHtml));
  }
  
  /**
   * Lower-cases the type name and appends a suffix, giving audio_event.
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * statusText is updated even when the view cannot be found, so saved state and the no_track
   * comparisons follow the requested title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  private void setTotalTime(String timeString) {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    
    if (totalTimeView != null) {
      totalTimeView.setText(timeString);
    }
  }
  
  private void setCurrentTime(String timeString) {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }
  
  /**
   * Puts the seek bar and current-time label back to the start, looking the bar up again if onStop
   * cleared it.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * Derives the active tint from swatchColor or, when it is -1, from the text colour of the
   * toolbar theme; if that theme attribute is unresolved, activeColor keeps its previous value.
   * The inactive tint is computed from the active one through the same theme and otherwise equals
   * it. Play, pause, previous, next and the texts get the active colour, while the shuffle and
   * repeat indicators start inactive.
   */
  private void applyThemeColors(int swatchColor)
  {
    if (swatchColor == -1) {
      int rid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (rid != 0) {
        swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, rid));
        activeColor = swatchColor;
      }
    }
    else {
      activeColor = swatchColor;
    }
    inactiveColor = activeColor;
    
    int rid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (rid != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, rid), activeColor);
    }
    
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }
  
  /**
   * Last step of the set-as-sound chain. It checks in order for mounted external storage, a
   * playlist, a valid row, a non-live-stream item and, for ringtones only, a phone radio, showing
   * a long toast (1) and stopping at the first failure. Otherwise SetRingtoneService gets the
   * item, the playlist folder and the sound type.
   */
  private void setAsSound(int position, int ringToneType) {
    if (!isStorageMounted()) {
      String message = getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(ringToneType) });
      Toast.makeText(this, message, 1).show();
      return;
    }
    
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    
    AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
      return;
    }
    
    if (item.type.isLiveStream()) {
      String message = getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(ringToneType) });
      Toast.makeText(this, message, 1).show();
      return;
    }
    
    if ((!hasPhoneService()) && (ringToneType == 1)) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
      return;
    }
    
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE", ringToneType);
    startService(intent);
  }
  
  /**
   * Makes position current on the screen's list, hands that list to the service and sends a play
   * intent carrying TRACK_INDEX. The item comes from the adapter, so a position it cannot supply
   * sends nothing, and so does a missing service. If the service is not bound, the same intent
   * also binds it and the connection callback refreshes the UI; otherwise the UI is refreshed now.
   */
  private void playTrackAt(int position)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      
      intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
      startService(intent);
      
      // Clearing the cached title view makes updateNowPlayingUi take the new title from the
      // service once the track is prepared.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, 1);
      }
      else {
        updateNowPlayingUi();
      }
    }
  }
  
  /**
   * Maps sound types 1, 2 and 4 to their display names; any other value throws
   * IllegalArgumentException, so callers must pass one of these three.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    int resId;
    switch (ringtoneType) {
    case 1: 
      resId = R.string.ringtone;
      break;
    case 2: 
      resId = R.string.notification_sound;
      break;
    case 4: 
      resId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
    }
    return getString(resId);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  
  @Override
  protected String getActivityTitleForAnalytics() { return getString(R.string.Audioplayer_1588165255_0842c706f0_activity_title);
  }
  
  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored; any other row starts playing through playTrackAt.
    if (position < 0) return;
    
    playTrackAt(position);
    
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Each entry uses the row position as item id and the action as group id, which
   * onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
   * An invalid row yields no entries, and the ringtone entry also needs a phone radio.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist == null) || (!playlist.isValidIndex(position))) { return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((ringtoneEnabled) && (hasPhoneService())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    
    if (notificationSoundEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmSoundEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id carries the row position; an id of -1 is left to the superclass unhandled.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
    case 1: 
      if (!ringtoneEnabled) break;
      // Settings-write access is checked first and storage permission inside ensureStorageThenSet,
      // so both must be granted before the sound is set.
      if (canWriteSettings()) {
        ensureStorageThenSet(1, position);
      } else {
        requestWriteSettingsThenSet(1, position);
      }
      break;
    case 2: 
      if (!notificationSoundEnabled) break;
      if (canWriteSettings()) {
        ensureStorageThenSet(2, position);
      } else {
        requestWriteSettingsThenSet(2, position);
      }
      break;
    case 3: 
      if (!alarmSoundEnabled) break;
      if (canWriteSettings()) {
        ensureStorageThenSet(3, position);
      } else {
        requestWriteSettingsThenSet(3, position);
      }
      break;
    // Sharing describes the selected row, not the playing track; the app-name fallback applies
    // only when the built text is empty.
    case 4: {
      if (!shareEnabled) break;
      Intent intent = null;
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          String nowPlaying = buildNowPlayingText(audioItem);
          
          if (nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, themeId) });
          }
          
          intent = new Intent("android.intent.action.SEND");
          intent.setType("text/plain");
          intent.putExtra("android.intent.extra.TEXT", nowPlaying);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
      
      if (intent != null) {
        startActivity(intent);
      }
      break;
    }
    // Only the item is recorded here; the lookup itself starts when dialog 3 is prepared and reads
    // pendingItem.
    case 6: {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      break;
    }
    // Download with autoplay: a PendingIntent wrapping a PLAY intent for this row, with playlist
    // id, manager prefix, title and a second PendingIntent that reloads the saved playlist, goes
    // to the cache service, directly when bound or inside a DOWNLOAD intent otherwise. Live
    // streams and items that are not downloadable are skipped.
    case 11: {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
        {
          // Each PendingIntent gets its own request code from RequestCodes.next(), so two pending
          // downloads are not matched to one another, since extras do not make PendingIntents
          // distinct.
          int nextId = RequestCodes.next();
          Playlist list = playlist;
          String title = audioItem.title;
          Intent action = new Intent("net.ixlerel.dev28822.app708857.audio.action.PLAY", null, this, AudioService.class);
          action.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
          action.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
          if (list != null) {
            action.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID", list.id);
          }
          action.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588165255_0842c706f0_PlaylistManager.getPrefix());
          if ((title != null) && (!title.isEmpty())) {
            action.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE", title);
          }
          
          Intent loadIntent = Audioplayer_1588165255_0842c706f0_PlaylistManager.createLoadIntent(this, "Audioplayer_1588165255_0842c706f0_playlist.json");
          action.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          
          PendingIntent pi = PendingIntent.getService(this, nextId, action, 0);
          if (pi != null) {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false, true, pi);
            }
            else
            {
              Intent intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              
              intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
              intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", true);
              intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT", pi);
              
              startService(intent);
            }
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
          }
        }
      }
      break;
    }
    // Download only: the file is fetched with AUTOPLAY false, through the bound service or a
    // DOWNLOAD intent.
    case 12: {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
        {
          if (audioCacheService != null) {
            audioCacheService.downloadFile(audioItem.uri);
          }
          else {
            Intent intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            
            intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
            intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
            
            startService(intent);
          }
        }
      }
      break;
    }
    case 13: {
      // Cancelling needs the bound cache service; while it is unbound nothing happens.
      if ((playlist != null) && (audioCacheService != null)) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    }
    case 14: case 15: 
      playTrackAt(position);
      
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    case 16: 
      // Pause and stop act only when the row is the current item of the list the service is
      // playing; other rows are ignored.
      if ((audioService != null) && (playlist != null) && (
        (playlist.isSamePlaylist(audioService.getPlaylist())) && 
        (playlist.isCurrentIndex(position)))) {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
      break;
    case 17: 
      if ((audioService != null) && (playlist != null) && (
        (playlist.isSamePlaylist(audioService.getPlaylist())) && 
        (playlist.isCurrentIndex(position)))) {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
      break;
    case 18: 
      // Restart: the playing row is sought to 0; for any row, with the cache service bound, its
      // stored size is reset to 0 and the rows are redrawn.
      if ((audioService != null) && (playlist != null)) {
        boolean refreshList = false;
        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && 
          (playlist.isCurrentIndex(position))) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setItemSize(playlist.getUri(position), 0);
          }
          refreshList = true;
        }
        else if (audioCacheService != null) {
          audioCacheService.setItemSize(playlist.getUri(position), 0);
          refreshList = true;
        }
        
        if (refreshList) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19: {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          // Deletion goes through the bound cache service, or through a DELETE intent that starts
          // it when unbound.
          if (audioCacheService != null) {
            audioCacheService.deleteCachedFile(audioItem.uri);
          }
          else {
            Intent intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            
            intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
            
            startService(intent);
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
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // handled stays false for the shuffle items and for repeat items with no playlist, so those
    // also reach the superclass.
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = true;
      break;
    case R.id.refresh: 
      // The scroll position is saved before expanding so the rebuilt list returns to it in
      // refreshPlaylistView.
      saveListPosition();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null) {
        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null) {
        applyRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null) {
        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.share: {
      String nowPlaying = "";
      
      // With a prepared service the text is its now-playing text, skipped when it equals no_track,
      // plus the uri of a remote current item; otherwise the screen's current item is described by
      // buildNowPlayingText, and failing both the app name is shared.
      if ((audioService != null) && (audioService.isPrepared())) {
        String title = audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          nowPlaying = getString(R.string.listening_to, new Object[] { title });
        }
        
        AudioItem audioItem = audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.isRemote())) {
          if (nowPlaying.length() > 0) {
            nowPlaying = nowPlaying + " ";
          }
          nowPlaying = nowPlaying + audioItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
      }
      
      if (nowPlaying.length() == 0) {
        nowPlaying = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, themeId) });
      }
      
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", nowPlaying);
      startActivity(intent);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_off: 
      applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on: 
      applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.stop: 
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
      handled = true;
      break;
    default:
      break;
    }
    
    return (handled) || (super.onOptionsItemSelected(item));
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The share item is pinned to the toolbar with its icon (2 is always-show) or removed; the
    // refresh item is kept only when needRefreshAction, and a spin requested before the menu
    // existed starts now.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        int i = 2;
        item.setShowAsAction(i);
        if (item != null) {
          item.setShowAsAction(i);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshSpin();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Each time the menu opens, the submenu entry matching the current shuffle and repeat modes is
    // checked; any repeat mode besides ONE_TRACK and ALL_TRACKS shows as off.
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (mode) {
        case ONE_TRACK: 
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          itemId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        
        MenuItem item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    // Candidate parent screens come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isParentReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 is the write-settings screen: with access now granted the stored request resumes at
    // the storage step, without it the request is dropped. The outcome is read from
    // canWriteSettings, not from resultCode.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
          ensureStorageThenSet(pendingRequestCode, pendingPosition);
        }
      } else {
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Sets up views, restores dialog and refresh state, then obtains the playlist: expandable
    // lists go through the PlaylistManager unless a load is already running, and fixed lists are
    // built from the resource arrays at once. Binding to the services waits for onStart.
    super.onCreate(savedInstanceState);
    
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audioplayer_1588165255_0842c706f0_activity_title);
    
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of taking
      // one from the stub.
      viewStub.setInflatedId(-1);
      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(8);
      }
    }
    
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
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
    
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // The resource is resolved once; a value already set is kept.
    if (themeId == -1) {
      themeId = AppInfo.getAppNameResId(this);
    }
    
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A restored pendingItem means a lookup was interrupted, so it is treated like an open info
      // dialog when choosing the load age below.
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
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
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }
    
    Intent intent = getIntent();
    // The auto-play extra is honoured only on a fresh start, so recreation does not restart a
    // track.
    if ((intent != null) && (savedInstanceState == null)) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    
    autoPlayFirst = false;
    
    // While the manager is already loading, no second request is sent; a fresh start only
    // recomputes the refresh flags, and the spin resumes if the manager is expanding.
    if (!Audioplayer_1588165255_0842c706f0_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588165255_0842c706f0_track_types, R.array.Audioplayer_1588165255_0842c706f0_track_files);
      
      if (playlistExpandable) {
        needRefreshAction = true;
        // A saved list up to one day old (86400000 ms) is accepted normally; with the info dialog
        // open or being restored, 0 is passed.
        loadPlaylist((!showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // Fixed lists are built directly from the title, file, description and type arrays, taking
        // the current modes and this class as owner.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1588165255_0842c706f0/playlist_4";
        Playlist.PlaylistExpander list = expander.fromResources(this, R.array.Audioplayer_1588165255_0842c706f0_track_files, R.array.Audioplayer_1588165255_0842c706f0_track_titles, R.array.Audioplayer_1588165255_0842c706f0_track_descriptions, R.array.Audioplayer_1588165255_0842c706f0_track_types);
        
        list.source = Playlist.PlaylistSource.AUTOMATIC;
        
        list.shuffleMode = getShuffleMode();
        list.repeatMode = getRepeatMode();
        list.ownerClassName = getClass().getName();
        
        playlist = list.build();
        
        refreshPlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588165255_0842c706f0_track_types, R.array.Audioplayer_1588165255_0842c706f0_track_files);
        
        needRefreshAction = playlistExpandable;
      }
      
      if (Audioplayer_1588165255_0842c706f0_PlaylistManager.isExpanding(this)) {
        startRefreshSpin();
      }
    }
    // 3 is the music stream, so the hardware volume keys adjust playback volume on this screen.
    setVolumeControlStream(3);
    
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, contentAdLayout);
    
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 asks applyThemeColors to derive the tint from the toolbar theme until
    // onToolbarSwatchReady supplies a colour.
    applyThemeColors(-1);
  }
  
  /**
   * Preferences come first; the playlist, then the service, then SEQUENTIAL are used only when no
   * preferences object is returned. With preferences present the stored value, defaulting to
   * SEQUENTIAL, always wins.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = loadShuffleMode();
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
   * Same order as getShuffleMode: stored preference first, defaulting to OFF, with the playlist
   * and service consulted only without preferences.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadRepeatMode();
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
   * Private preferences file shared by name, holding the shuffle and repeat modes.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("net.ixlerel.dev28822.app708857.AudioActivity", 0);
  }
  
  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences settings = getPrefs();
    // A stored name that is not a ShuffleMode constant would make valueOf throw.
    return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }
  
  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences settings = getPrefs();
    return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }
  
  /**
   * Creates the adapter on first use and otherwise swaps the list in, restores the saved scroll
   * row, then performs a queued auto-play under the same rule as the service connection: only when
   * the player is stopped or paused on another list. autoPlayTrack is consumed even when playback
   * was not allowed, and both flags are cleared once either path is taken.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1588165255_0842c706f0));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayFirst) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
          playTrackAt(0);
        }
      }
      else {
        return;
      }
      autoPlayFirst = false;
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs: 2 is the track info dialog, whose view is kept in trackInfoView for
    // onPrepareDialog to fill, and 3 is the indeterminate progress shown while info loads. Closing
    // dialog 2 clears showingTrackInfo; cancelling dialog 3 cancels the running task and removes
    // the dialog so it is rebuilt next time.
    switch (id) {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog pd = new ProgressDialog(this);
      pd.setMessage(getString(R.string.getting_track_info));
      pd.setIndeterminate(true);
      
      pd.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return pd;
    default:
      return super.onCreateDialog(id);
    }
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public void onDestroy()
  {
    // A running lookup is cancelled so its callback does not open dialogs on a destroyed activity.
    if (pendingInfoTask != null) {
      pendingInfoTask.cancel(true);
      pendingInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // The first visible row is saved whenever the screen leaves the foreground, for
    // restoreListPosition to use later.
    saveListPosition();
    retainedInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // For dialog 2, each optional section (artist, album, year, stream status, description) shows
    // heading, divider and text only for a non-empty value and hides all three with GONE
    // otherwise. For dialog 3, preparing the dialog starts the lookup for pendingItem: a metadata
    // task for live streams, an asset task for bundled files, a file task otherwise.
    super.onPrepareDialog(id, dialog);
    
    if (id == 2) {
      // Nothing is filled unless the dialog is meant to be open and its view exists.
      if ((!showingTrackInfo) || (trackInfoView == null)) {
        return;
      }
      TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
      }
      
      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
      
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(0);
        }
        if (artistLine != null)
          artistLine.setVisibility(0);
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(0);
        }
      }
      else {
        if (heading != null) {
          heading.setVisibility(8);
        }
        if (artistLine != null)
          artistLine.setVisibility(8);
        if (textView != null) {
          textView.setVisibility(8);
        }
      }
      heading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)trackInfoView.findViewById(R.id.album_text);
      
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(0);
        }
        if (albumLine != null)
          albumLine.setVisibility(0);
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(0);
        }
      }
      else {
        if (heading != null) {
          heading.setVisibility(8);
        }
        if (albumLine != null)
          albumLine.setVisibility(8);
        if (textView != null) {
          textView.setVisibility(8);
        }
      }
      heading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)trackInfoView.findViewById(R.id.year_text);
      
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(0);
        }
        if (yearLine != null)
          yearLine.setVisibility(0);
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(0);
        }
      }
      else {
        if (heading != null) {
          heading.setVisibility(8);
        }
        if (yearLine != null)
          yearLine.setVisibility(8);
        if (textView != null) {
          textView.setVisibility(8);
        }
      }
      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(0);
        }
        if (shoutcastLine != null)
          shoutcastLine.setVisibility(0);
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(0);
        }
      }
      else {
        if (heading != null) {
          heading.setVisibility(8);
        }
        if (shoutcastLine != null)
          shoutcastLine.setVisibility(8);
        if (textView != null) {
          textView.setVisibility(8);
        }
      }
      heading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)trackInfoView.findViewById(R.id.description_text);
      
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(0);
        }
        if (descriptionLine != null)
          descriptionLine.setVisibility(0);
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(0);
          
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posted so the scroll runs after layout, when the restored offset can take effect.
            scrollView.post(new Runnable()
            {
              @Override
              public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(8);
        }
        if (descriptionLine != null)
          descriptionLine.setVisibility(8);
        if (textView != null) {
          textView.setVisibility(8);
        }
      }
    }
    else if (id == 3) {
      final AudioItem item = pendingItem;
      if (item == null) {
        // With nothing to look up, the progress dialog is removed on a later pass of the message
        // loop rather than during its own preparation.
        if (handler != null) {
          handler.post(new Runnable()
          {
            @Override
            public final void run() {
              removeDialog(3);
            }
          });
        }
        return;
      }
      
      if (item.type.isLiveStream()) {
        // A live stream whose uri equals lastBadHtml skips the network lookup and shows the basic
        // info at once.
        if (isHtmlChanged(item.uri)) {
          pendingItem = item;
          MetadataTask task = new MetadataTask(new Audioplayer_1588165255_0842c706f0$16(this, item));
          pendingInfoTask = task;
          task.execute(new String[] { item.uri });
        }
        else {
          showTrackInfo(item, LookupResult.empty());
        }
      }
      else
      {
        pendingItem = item;
        TrackInfoCallback listener = new Audioplayer_1588165255_0842c706f0$17(this, item);
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(listener);
          pendingInfoTask = task;
          
          try
          {
            String path = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Asset paths are relative to the playlist folder when one is set; example: folder
            // tracks and uri a.mp3 open tracks/a.mp3.
            if ((folder != null) && (!"".equals(folder))) {
              path = folder + "/" + path;
            }
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
          } catch (IOException e) {
            e.printStackTrace();
            pendingInfoTask = null;
            pendingItem = null;
            
            if (handler != null) {
              handler.post(new Audioplayer_1588165255_0842c706f0$19(this));
            }
          }
        }
        else {
          FileInfoTask task = new FileInfoTask(listener);
          pendingInfoTask = task;
          task.execute(new String[] { item.uri });
        }
      }
    }
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Completes the storage step: codes 1 to 3 set the sound at the stored row when the first
    // result is granted (0), while an empty result does nothing. The pending pair is cleared for
    // every request code.
    switch (requestCode) {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(pendingPosition, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(pendingPosition, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(pendingPosition, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingPosition = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For expandable playlists the manager's saved status picks the follow-up: EXPANDED runs
    // expansion again, SAVED reloads with the one-day limit, anything else does nothing.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audioplayer_1588165255_0842c706f0_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    
    // The player type is read again on each start, since preferences may change while the screen
    // is away.
    playbackSource = PodcastPreferences.getPlayerType(this);
    
    // Binding uses BIND_AUTO_CREATE (1); serviceBinding stops a second bind while the first
    // connection is still pending.
    if ((!serviceBound) && (!serviceBinding)) {
      serviceBinding = true;
      Intent intent = new Intent("net.ixlerel.dev28822.app708857.audio.action.START", null, this, AudioService.class);
      
      intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
      
      bindService(intent, audioServiceConnection, 1);
    }
    if (!cacheBound) {
      bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, 1);
    }
    
    // Each receiver is registered only if not already present, and onStop unregisters and nulls
    // it, so start and stop stay paired.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED");
      filter.addAction("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED");
      filter.addAction("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED");
      filter.addAction("net.ixlerel.dev28822.app708857.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    
    // Refreshes the transport bar from whatever is already known; the service connection refreshes
    // it again once bound.
    updateNowPlayingUi();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving, so two saves
    // do not run together.
    if (playlistExpandable) {
      if (!Audioplayer_1588165255_0842c706f0_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // Mirrors onStart: each binding and receiver is released only if it was taken, and the flags
    // are reset for the next start.
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }
    
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    // Clearing seekBar makes a pending progress runnable find no bar and stop re-posting.
    seekBar = null;
    
    stopRefreshSpin();
  }
  
  /**
   * When the service plays this screen's list and its track is prepared, the bar's maximum becomes
   * the duration, position and both time labels are set, the title is pulled from the service if
   * none is shown, and the one-second updater runs while playing. Otherwise the bar is disabled
   * and reset, both labels read 0:00, the title becomes no_track, blinking stops and the rows are
   * redrawn.
   */
  private void updateNowPlayingUi()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null) {
      if ((audioService != null) && 
        (isPlayingCurrentPlaylist())) {
        seekBar.setEnabled(true);
        
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The service's title is taken only when no title view is cached or the shown text is
          // missing or no_track, so an error or custom text already shown is kept.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getCurrentPosition();
          String posInfo;
          if (pos != -1) {
            seekBar.setProgress(pos);
            posInfo = TimeFormatter.format(pos);
          }
          else {
            seekBar.setProgress(0);
            posInfo = "0:00";
          }
          setCurrentTime(posInfo);
          
          int duration = audioService.getDuration();
          String durationInfo = "0:00";
          // -1 means the player has no duration yet, so 0:00 is shown.
          if (duration != -1) {
            durationInfo = TimeFormatter.format(duration);
          }
          setTotalTime(durationInfo);
          
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only within this list; setProgress calls from the updater
            // reach this listener with fromUser false and are ignored.
            if ((fromUser) && (audioService != null)) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  private void stopBlinking()
  {
    // The label is left visible after stopping, whatever phase the blink was in.
    if ((blinker != null) && (currentTimeView != null)) {
      blinker.stop();
      currentTimeView.setVisibility(0);
    }
  }
  
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
      // One Toast is reused, so quick toggles replace the message instead of queueing several.
      if (toast == null) {
        toast = Toast.makeText(this, "", 0);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks the hand-over of state for a configuration change before delegating.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  protected void onToolbarSwatchReady(int color, int titleColor)
  {
    // -1 means no swatch colour; the controls bar is recoloured only for a real colour, while the
    // tint is updated in every case.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(titleColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    
    // Transport buttons. Play hands the screen's list to the service and plays its current index;
    // previous and next go to the service only when it is on this list, otherwise they just move
    // the screen's current index and redraw. Shuffle flips between sequential and shuffle, and
    // repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
    switch (view.getId()) {
    case R.id.play: 
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
        startService(intent);
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
      break;
    case R.id.pause: 
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    case R.id.stop: 
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    case R.id.prev: 
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
      break;
    case R.id.next: 
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
      break;
    case R.id.indicator_shuffle: 
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      break;
    case R.id.indicator_repeat: 
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
      case OFF: 
        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Stores what onCreate reads back: the pending lookup item, dialog texts, the live scroll
    // offset of an open info dialog, refresh flags and the title text. The key strings must match
    // those read in onCreate.
    if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml); outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  private boolean isPlayingCurrentPlaylist() {
    // Compares by content through isSamePlaylist, so a reloaded list with the same tracks still
    // counts as the one being played.
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  private void expandPlaylist()
  {
    // Registers a playlist carrying this screen's name, source, modes and owner as the manager's
    // current list, then asks the manager service to expand the resource arrays and save the
    // result. The spin starts at once and stops on the EXPANDED broadcast or an ERROR_EXPANDING
    // error.
    Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588165255_0842c706f0_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audioplayer_1588165255_0842c706f0/playlist_4";
    
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audioplayer_1588165255_0842c706f0_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588165255_0842c706f0_track_files);
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588165255_0842c706f0_track_titles);
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588165255_0842c706f0_track_descriptions);
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588165255_0842c706f0_track_types);
    
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588165255_0842c706f0_playlist.json");
    
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(intent);
    
    startRefreshSpin();
  }
  
  private void savePlaylist()
  {
    Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588165255_0842c706f0.PlaylistManager.action.SAVE", null, this, Audioplayer_1588165255_0842c706f0_PlaylistManager.class);
    intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588165255_0842c706f0_playlist.json");
    // The manager reads the list from its static current slot, so the slot is set before the
    // service is started.
    Audioplayer_1588165255_0842c706f0_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  // Spins the refresh action now, or once the menu item exists.
  private void startRefreshSpin()
  {
    boolean pending = true;
    if (refreshMenuItem != null) {
      pending = false;
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
    startProgressWhenReady = pending;
  }
  
  /**
   * Collapses the spin if the menu item exists and drops any spin still waiting for the menu.
   */
  private void stopRefreshSpin() { if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }
  
  private void restoreListPosition() {
    // Scrolls to the first-visible row stored by saveListPosition in this activity's own
    // preferences, or to the top when none is stored.
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }
  
  private void saveListPosition() { if (layoutManager != null) {
      // Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
      // playback state name and current index.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  // Reconciles the cached state of every playlist item with the cache files and the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Activity whose playlist and services the task reads and updates from its background thread.
     */
    Audioplayer_1588165255_0842c706f0 owner;
    
    @Override
    protected final void onCancelled()
    {
    }
    
    @Override
    protected final Object doInBackground(Object... params) {
      // The result says whether any cache entry changed, so onPostExecute redraws the rows only
      // when needed.
      boolean changed = false;
      
      if ((owner.playlist != null) && (owner.audioCacheService != null))
      {
        boolean offlineCachingActive = CacheSettings.isCacheEnabled();
        boolean cacheOnPlayQueue = CacheSettings.isAutoDownloadEnabled();
        
        if (owner.audioService != null) {
          boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the service is on another list, AudioItem.empty() is compared instead, so no row
          // is treated as the current one.
          AudioItem item = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int size = owner.playlist.size();
          
          // isCancelled is checked before each row, so the cancel from onStop ends the loop
          // between rows.
          for (int i = 0; (i < size) && (!isCancelled()); i++) {
            AudioItem track = owner.playlist.getItem(i);
            if (track != null)
            {
              String trackUri = track.uri;
              boolean currentTrack = track.isSameAs(item);
              if (owner.audioCacheService.isItemLoaded(trackUri))
              {
                CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);
                // A cached flag survives only with offline caching on, a non-empty file name and
                // the file on disk; a DOWNLOADED entry becomes cached under those same conditions
                // and otherwise falls back to NONE.
                if (cacheItem.cached)
                {
                  if ((!offlineCachingActive) || (owner.audioCacheService == null) || 
                    (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || 
                    (!new File(owner.audioCacheService.getItemPath(trackUri)).exists())) {
                    owner.audioCacheService.setItemFlag(trackUri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if ((offlineCachingActive) && (owner.audioCacheService != null) && 
                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && 
                    (new File(owner.audioCacheService.getItemPath(trackUri)).exists())) {
                    owner.audioCacheService.setItemFlag(trackUri, true);
                  }
                  else
                  {
                    owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                  }
                  
                  changed = true;
                }
                
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are downloaded now when auto-download is on; PLAYING or STREAMING
                // marks left on rows that are not the service's current track become STOPPED.
                if ((cacheOnPlayQueue) && (state == CacheItem.CacheState.QUEUED)) {
                  if ((track.isDownloadable()) && (!track.type.isLiveStream())) {
                    owner.audioCacheService.downloadFile(track.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (
                  (!isCurrentPlaylist) || (!currentTrack))) {
                  owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              
              // The current row then follows the player: STREAMING or PLAYING while it plays,
              // PAUSED while paused.
              if ((isCurrentPlaylist) && (currentTrack)) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.PLAYING);
                  }
                  
                  changed = true;
                } else if (owner.audioService.isPaused()) {
                  owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without the player only the cached-file checks run, and play states are left as they
          // are.
          int size = owner.playlist.size();
          
          for (int i = 0; (i < size) && (!isCancelled()); i++) {
            AudioItem track = owner.playlist.getItem(i);
            if (track != null)
            {
              String trackUri = track.uri;
              if (owner.audioCacheService.isItemLoaded(trackUri))
              {
                CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);
                if (cacheItem.cached)
                {
                  if ((!offlineCachingActive) || (owner.audioCacheService == null) || 
                    (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || 
                    (!new File(owner.audioCacheService.getItemPath(trackUri)).exists()))
                  {
                    owner.audioCacheService.setItemFlag(trackUri, false);
                    changed = true;
                  }
                  
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if ((offlineCachingActive) && (owner.audioCacheService != null) && 
                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && 
                    (new File(owner.audioCacheService.getItemPath(trackUri)).exists())) {
                    owner.audioCacheService.setItemFlag(trackUri, true);
                  }
                  else
                  {
                    owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                  }
                  
                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (owner.playlist != null) {
        AudioCacheService cache = owner.audioCacheService;
      }
      
      return Boolean.valueOf(changed);
    }
    
    @Override
    protected final void onPostExecute(Object data) {
      // Skipped after cancellation, so a stopped screen is not redrawn.
      Boolean changed = (Boolean)data;
      if ((!isCancelled()) && (changed.booleanValue()) && (owner.recyclerView != null)) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  private boolean canWriteSettings()
  {
    // Before API 23 writing system settings needs no runtime grant, so true is returned.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }
  
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // 0 is PHONE_TYPE_NONE; a missing TelephonyManager counts as having a phone.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  private static boolean isStorageMounted()
  {
    // Only the fully mounted state counts; read-only media do not.
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Mirrors player broadcasts into the transport bar and ignores all of them while the service
      // plays a different list. STATE_CHANGED sets buttons, blinking and progress for each state
      // and redraws the rows, POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED updates the
      // title, and ERROR shows the message as the title.
      String action = intent.getAction();
      
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      
      if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
        intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
        // The state extra is an enum name; a missing or unknown name makes valueOf throw.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        switch (state) {
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          
          updatePlayButtons(true);
          stopBlinking();
          
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped: 
          resetProgress();
          
          updatePlayButtons(false);
          stopBlinking();
          
          // After a stop a real title is blanked, while the no_track text is kept.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          updateNowPlayingUi();
          updatePlayButtons(true);
          stopBlinking();
          break;
        case Paused: 
          updatePlayButtons(false);
          if (blinker != null) {
            blinker.start();
          }
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int pos = intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
      }
      else if ("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
        if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
          // Text arriving while stopped blanks a real title instead of showing it, and an empty or
          // missing text shows no_track.
          if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            nowPlaying = "";
          }
        }
        else {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
      }
      else if (!"net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED".equals(action)) {
        if ("net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
          String error = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
          
          if (error != null)
            setTrackTitle(error);
        }
      }
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) { String action = intent.getAction();
      
      if (!"net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
