/*
 * Runs the audio player screen: it lists a playlist in a RecyclerView, drives a separately bound
 * AudioService through intents and direct calls, and mirrors that service's state in the
 * play/pause buttons, seek bar, time labels and title. The playlist is either built here from
 * resource arrays or comes from a playlist manager service that loads, expands and saves it.
 * Results from that service arrive as local broadcasts that swap in a new Playlist and hand it to
 * the audio service. Binding and receiver registration happen in onStart and are undone in onStop,
 * so the service fields can be null outside that window. Context menu actions set a track as
 * ringtone, notification or alarm sound after write-settings and storage permission steps, share
 * text, open a track info dialog and drive an offline cache service.
 */
package net.ixlerel.dev28822.app708857;

import android.Manifest;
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
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Audioplayer_1588187378_e0c40cad9a extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and the share
   * actions pass it to AppInfo.getAppName for their fallback text.
   */
  int appVariant = -1;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, -1 none. It is
   * kept together with pendingTrackIndex so onActivityResult and onRequestPermissionsResult can
   * finish the request when the user returns; every cancel or finish path resets both to -1.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
   * StatusText and compared with the no_track string to decide whether the title may be
   * overwritten or blanked.
   */
  private String statusText;
  private TextView titleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * One Toast reused by showToast, so rapid mode changes replace the visible message rather than
   * queueing new toasts.
   */
  private Toast toast = null;
  private int toolbarSwatchColor;
  /**
   * Tints for enabled controls and for inactive shuffle/repeat indicators; applyThemeColors
   * replaces both defaults from the toolbar theme or from the swatch face color.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * playerBound turns true in onServiceConnected; playerBindPending is set whenever bindService is
   * called so onStart does not bind a second time before the connection arrives. onStop clears
   * both after unbinding.
   */
  private boolean playerBound = false;
  private boolean playerBindPending = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareOnActionBar = true;
  /**
   * Cancelled and dropped in onStop; its doInBackground reads the activity's playlist and both
   * services.
   */
  private CacheSyncTask cacheTask;
  private View infoView;
  /**
   * Phase of the paused-time blink; each blinker tick applies it to the time label and then flips
   * it.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so it posts onto the thread that built the activity; used to run
   * dialog changes from task callbacks there.
   */
  private final Handler handler = new Handler();
  /**
   * Track info dialog state, filled by showTrackMetadata and the info callbacks, read by
   * onPrepareDialog for dialog 2 and saved across recreation under the TrackInfo keys.
   */
  int infoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * URL that isNewHtml compares against; when a live stream's URL equals it, onPrepareDialog skips
   * the metadata fetch. volatile makes a write from one thread visible to readers on another.
   */
  volatile String lastBadHtml;
  /**
   * Item whose info is being fetched and the task doing it. Both are set when the progress dialog
   * starts work and cleared when it finishes, is cancelled or fails; pendingItem is also saved so
   * a recreated activity can restart the fetch.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * True when the resource arrays describe a playlist that must go through the manager service; it
   * enables saving in onStop, reloading in onRestart and the refresh menu item.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or playlist refresh starts playback from index 0 if the
   * service can take over; onCreate resets it to false.
   */
  private boolean resumePending;
  private boolean retaining;
  /**
   * actionProgressPending records a spinner request made before the menu existed; refreshNeeded
   * decides whether the refresh item stays in the menu.
   */
  private boolean actionProgressPending;
  private boolean refreshNeeded;
  boolean showingTrackInfo;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * The playlist shown in the list. It can be the very object the audio service holds, because
   * onServiceConnected adopts the service's copy when they match, so changing its index or modes
   * here can affect playback.
   */
  private Playlist playlist;
  private CacheSession cacheSession;
  private MenuItem refreshItem;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Builds the screen in a set order: inflate the controls stub, wire the buttons and the list,
   * restore saved dialog and menu state, read a one-time autoplay row from the launching intent,
   * then obtain the playlist from the manager service or straight from resources. Binding waits
   * for onStart, so audioService is still null here and any autoplay is deferred to
   * onServiceConnected or refreshPlaylistView.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audioplayer_1588187378_e0c40cad9a_activity_title);

    // NO_ID leaves the inflated root with whatever id the music_controls layout gives it; if
    // inflation returns nothing, the stub is hidden so it takes no space.
    final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // The null checks let these button fields be found once and reused; updatePlayPauseButtons
    // uses the same lazy lookup.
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

    // Prev, next, shuffle and repeat are optional in the layout; each is wired only if present,
    // and all share onClick.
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

    // recyclerView is not null-checked, so the audio_main layout must contain R.id.recycler; later
    // code calls recyclerView.getAdapter() without checks.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appVariant == -1) {
      appVariant = AppInfo.getAppNameResId(this);
    }

    boolean askInBackground = false;
    // Restores what onSaveInstanceState wrote; the key strings must match exactly, including
    // LastBad7Html. A saved pendingItem means an info fetch was interrupted, which also forces a
    // zero max age for the playlist load below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      askInBackground = pendingItem != null;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The last title is reapplied only when one was saved; setTrackTitle also looks up the title
      // view.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent intent = getIntent();
    // Autoplay is read only on a fresh start so a rotation does not restart a track; -1 means
    // none. The row is consumed by onServiceConnected or refreshPlaylistView.
    if (intent != null && savedInstanceState == null) {
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    resumePending = false;

    // If the manager service is already loading or expanding, no new request is sent. Otherwise
    // expandable playlists are loaded through the service and fixed ones are built here from the
    // four resource arrays.
    if (!Audioplayer_1588187378_e0c40cad9a_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588187378_e0c40cad9a_track_types, R.array.Audioplayer_1588187378_e0c40cad9a_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // Max age sent with the load: 0 while a track info dialog is showing or an info fetch is
        // pending, otherwise 86400000 ms (24 hours). Example: after rotation with pendingItem
        // restored, askInBackground is true, so 0 is sent.
        loadPlaylist(showingTrackInfo || askInBackground ? 0L : 86400000L);
      } else {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audioplayer_1588187378_e0c40cad9a/playlist_31";
        // The fixed playlist takes the current shuffle and repeat modes, which come from saved
        // preferences first, and records this class name as owner before refreshPlaylistView
        // attaches it to the adapter.
        final Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(
            this,
            R.array.Audioplayer_1588187378_e0c40cad9a_track_files,
            R.array.Audioplayer_1588187378_e0c40cad9a_track_titles,
            R.array.Audioplayer_1588187378_e0c40cad9a_track_descriptions,
            R.array.Audioplayer_1588187378_e0c40cad9a_track_types
        );
        trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.ownerClassName = getClass().getName();
        this.playlist = trackExpander.build();
        refreshPlaylistView();
      }
    } else {
      // Only on a fresh start are the expandable flags recomputed; after recreation they come from
      // the bundle. A running expand starts the refresh spinner, which is deferred until the menu
      // exists.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588187378_e0c40cad9a_track_types, R.array.Audioplayer_1588187378_e0c40cad9a_track_files);
      }

      if (Audioplayer_1588187378_e0c40cad9a_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Records the display rotation at creation in lastRotation.
    final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    final Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to derive colors from the toolbar theme; onToolbarSwatchReady may
    // call it again with a concrete face color.
    applyThemeColors(-1);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Starts the playlist manager service with the LOAD action, the playlist JSON file name and
   * acceptableAgeMillis as the MAX_AGE_MILLISECS extra. Nothing is returned here;
   * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, the latter by expanding
   * the playlist.
   */
  private void loadPlaylist(long acceptableAgeMillis) {
    Intent loadIntent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a.PlaylistManager.action.LOAD", null, this, Audioplayer_1588187378_e0c40cad9a_PlaylistManager.class);
    loadIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588187378_e0c40cad9a_playlist.json");
    loadIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableAgeMillis);
    startService(loadIntent);
  }

  /**
   * Both buttons share okListener, so that listener must branch on the which argument; back or an
   * outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String prompt, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(prompt)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener);
    final AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Creates the two managed dialogs: 2 holds the track info view with an OK button, 3 is an
   * indeterminate progress dialog. Dismissing dialog 2 by OK or cancel clears showingTrackInfo so
   * it is not saved as open.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    final Dialog dialog;
    final AlertDialog.Builder builder;
    switch (id) {
      case 2: // track info dialog
        // infoView is kept in a field because onPrepareDialog fills its text views and
        // onSaveInstanceState reads its scroll offset.
        infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
        dialog = builder.create();
        break;
      case 3: // progress dialog
        dialog = new ProgressDialog(this);
        ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog)dialog).setIndeterminate(true);
        ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Runs each time a managed dialog is shown. For 2, every section (artist, album, year, stream
   * stats, description) is shown with its heading and divider only when its text is non-empty,
   * otherwise all three views are hidden; a missing title falls back to track_has_no_title. For 3
   * it starts the fetch that later replaces it with dialog 2.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (showingTrackInfo && infoView != null) {
        TextView textView = (TextView)infoView.findViewById(R.id.title_text);
        if (textView != null) {
          String text;
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            text = trackInfoTitle;
          } else {
            text = getString(R.string.track_has_no_title);
          }
          textView.setText(text);
        }

        final View artistHeading = infoView.findViewById(R.id.artist_heading);
        final View artistLine = infoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        final View albumHeading = infoView.findViewById(R.id.album_heading);
        final View albumLine = infoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        final View yearHeading = infoView.findViewById(R.id.year_heading);
        final View yearLine = infoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        final View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        final View descriptionHeading = infoView.findViewById(R.id.description_heading);
        final View descriptionLine = infoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Scrolling is posted so it runs after the new text is laid out; an immediate scrollTo
            // could be clamped to the old content height. infoScrollY is the saved offset, or 0
            // for newly fetched info.
            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, infoScrollY);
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
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Chooses the fetch by item type: live streams get a MetadataTask on their URL unless
      // isNewHtml rejects it, in which case the dialog opens with an empty result. Other items
      // read their tags through an AssetInfoTask for bundled assets or a FileInfoTask for anything
      // else. Each task is kept in pendingTask so cancel and onDestroy can stop it.
      final AudioItem rememberedItem = pendingItem;
      if (rememberedItem != null) {
        if (rememberedItem.type.isLiveStream()) {
          if (isNewHtml(rememberedItem.uri)) {
            pendingItem = rememberedItem;
            MetadataTask task = new MetadataTask(new Audioplayer_1588187378_e0c40cad9a$16(this, rememberedItem));
            pendingTask = task;
            task.execute(rememberedItem.uri);
          } else {
            showTrackMetadata(rememberedItem, LookupResult.empty());
          }
        } else {
          pendingItem = rememberedItem;
          TrackInfoCallback listener = new Audioplayer_1588187378_e0c40cad9a$17(this, rememberedItem);

          if (rememberedItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            pendingTask = task;
            try {
              // Asset paths are relative to the playlist folder when one is set: folder music and
              // uri a.mp3 open music/a.mp3; a null or empty folder leaves the uri as it is.
              String itemPath = rememberedItem.uri;
              final String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                itemPath = folder + "/" + itemPath;
              }
              AssetFileDescriptor assetDescriptor = getAssets().openFd(itemPath);
              task.execute(assetDescriptor);
            } catch (IOException ex) {
              ex.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audioplayer_1588187378_e0c40cad9a$18(this, rememberedItem));
              }
            }
          } else {
            FileInfoTask task = new FileInfoTask(listener);
            pendingTask = task;
            task.execute(rememberedItem.uri);
          }
        }
      } else {
        // With no item to fetch, a posted runnable handles the follow-up instead of acting inside
        // onPrepareDialog.
        if (handler != null) {
          handler.post(new Audioplayer_1588187378_e0c40cad9a$19(this));
        }
      }
    }
  }

  /**
   * Clears the pending fetch at once, then on the handler's thread removes the progress dialog and
   * fills the info fields. With a real result the title gets the song title after two line breaks,
   * and the stats block lists online status, current and unique listeners, peak, maximum and
   * bitrate; an empty or null result leaves only the item title. Artist, album and year are
   * blanked so no earlier track's values show.
   */
  void showTrackMetadata(final AudioItem rememberedItem, final LookupResult lookupResult) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3); // progress dialog

          final String message;
          // LookupResult.empty() is compared by reference, so only that shared instance counts as
          // no data.
          if (lookupResult != null && lookupResult != LookupResult.empty()) {
            final String separator = System.getProperty("line.separator");
            if (lookupResult.getSongTitle().length() > 0) {
              trackInfoTitle = rememberedItem.title + separator + separator + lookupResult.getSongTitle();
            } else {
              trackInfoTitle = rememberedItem.title;
            }
            // status 0 selects the offline string; any other value selects online.
            int stringRes = R.string.metadata_status_offline;
            if (lookupResult.status != 0) {
              stringRes = R.string.metadata_status_online;
            }
            message = getString(stringRes) + separator +
                getString(R.string.metadata_current_listeners, lookupResult.currentListeners, lookupResult.uniqueListeners) + separator +
                getString(R.string.metadata_peak_listeners, lookupResult.peakListeners) + separator +
                getString(R.string.metadata_max_listeners, lookupResult.maxListeners) + separator +
                getString(R.string.metadata_bitrate, lookupResult.bitrate);
          } else {
            trackInfoTitle = rememberedItem.title;
            message = "";
          }
          trackInfoShoutcast = message;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = rememberedItem.description;
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2); // track info dialog

          isNewHtml(rememberedItem.uri);
        }
      });
    }
  }

  /**
   * True for any non-null URL that differs from lastBadHtml; null is never new, so a stream
   * without a URL opens the dialog with an empty result.
   */
  private boolean isNewHtml(String src) {
    if (src != null && !src.equals(lastBadHtml)) {
        return true;
    }
    return false;
  }

  /**
   * Ignores null or empty text; creates the toast lazily with an empty message and then reuses it.
   */
  private void showToast(String txt) {
    if (txt != null && txt.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(txt);
        toast.show();
      }
    }
  }

  /**
   * Request code 50 comes from the write-settings screen opened by requestWriteSettingsPermission.
   * The permission is checked again rather than trusting resultCode; if now granted, the stored
   * request continues into the storage permission step, otherwise it is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the control bar buttons. Play, pause and stop need the bound service and do nothing
   * without it. Prev and next talk to the service only when it plays this playlist; otherwise they
   * move this playlist's cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF,
   * ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      final int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the whole playlist to the service and starts at this playlist's current
          // index (0 without a playlist), with player type 0 as in the other play intents.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
        }
      }
    }
  }

  /**
   * Negative positions are ignored; any other row becomes the current track and plays.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) return;

    playTrack(position);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  /**
   * Group ids name the action and item ids carry the row position, which onContextItemSelected
   * decodes. Track info appears only when the item loads; ringtone needs ringtoneEnabled and a
   * telephony device; the others follow their flags. An invalid row or no playlist leaves the menu
   * empty.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasTelephony()) {
        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Reads the row back from the item id; -1 goes to the base class. Groups 1 to 3 start the sound
   * setting flow, 4 shares, 6 opens info, and 11 to 19 drive the cache and playback. Handled
   * groups return true, unknown ones fall through to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int position = item.getItemId();

    if (position == -1) return super.onContextItemSelected(item);

    Intent intent;
    switch (item.getGroupId()) {
      case 1: // set as ringtone
        if (ringtoneEnabled) {
          // Two permission gates in order: system write-settings first
          // (requestWriteSettingsPermission returns through onActivityResult), then storage inside
          // setSoundWithPermission.
          if (canWriteSettings()) {
            setSoundWithPermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case 2: // set as notification sound
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case 3: // set as alarm sound
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      case 4: // share URL
        if (shareEnabled) {
          intent = null;
          if (playlist != null) {
            final AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              // describeNowPlaying already wraps its text in the listening_to string; the app name
              // text is used only when the result is empty.
              String txt = describeNowPlaying(selectedItem);
              if (txt.length() == 0) {
                txt = getString(R.string.listening_to, AppInfo.getAppName(this, appVariant));
              }
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, txt);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 6: { // show track info
        if (playlist != null) {
          AudioItem rememberedItem = playlist.getItem(position);
          if (rememberedItem != null) {
            // The item is parked in pendingItem and dialog 3 is shown; onPrepareDialog starts the
            // actual fetch from it.
            pendingItem = rememberedItem;
            showDialog(3); // progress dialog
          }
        }
        break;
      }
      case 11: { // save to offline cache
        if (playlist != null) {
          AudioItem rememberedItem = playlist.getItem(position);
          if (rememberedItem != null && rememberedItem.isDownloadable() && !rememberedItem.type.isLiveStream()) {
            // Builds a PendingIntent that plays this row once the download completes and passes it
            // to the cache service. Each RequestCodes.next call gives a separate request code, so
            // the load and play PendingIntents do not collapse into one another. Without a bound
            // cache service the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
            final int reqCode = RequestCodes.next();
            final Playlist currentPlaylist = playlist;
            final String songTitle = rememberedItem.title;
            final Intent intent2 = new Intent("net.ixlerel.dev28822.app708857.audio.action.PLAY", null, this, AudioService.class);
            intent2.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
            intent2.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              intent2.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            // The play intent carries the playlist id, the manager's action prefix, the title when
            // non-empty and a PendingIntent that loads this screen's playlist JSON.
            intent2.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588187378_e0c40cad9a_PlaylistManager.getActionPrefix());
            if (songTitle != null && !songTitle.isEmpty()) {
              intent2.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE", songTitle);
            }
            final Intent loadIntent = Audioplayer_1588187378_e0c40cad9a_PlaylistManager.createLoadIntent(this, "Audioplayer_1588187378_e0c40cad9a_playlist.json");
            final PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
            intent2.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
            final PendingIntent pendingPlayIntent = PendingIntent.getService(this, reqCode, intent2, 0);
            if (pendingPlayIntent != null) {
              if (cacheService != null) {
                cacheService.download(rememberedItem.uri, false, true, pendingPlayIntent);
              } else {
                final Intent downloadIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", rememberedItem.uri);
                downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", true);
                downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                startService(downloadIntent);
              }
              getAnalyticsEvent();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: { // leave in offline cache
        // Same download without autoplay; with no bound cache service it falls back to a DOWNLOAD
        // intent with AUTOPLAY false.
        if (playlist != null) {
          AudioItem rememberedItem = playlist.getItem(position);
          if (rememberedItem != null && rememberedItem.isDownloadable() && !rememberedItem.type.isLiveStream()) {
            final Intent downloadIntent;
            if (cacheService != null) {
              cacheService.downloadFile(rememberedItem.uri);
            } else {
              downloadIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", rememberedItem.uri);
              downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      }
      case 13: { // cancel download
        // Cancel works only through a bound cache service; without one nothing happens.
        if (playlist != null && cacheService != null) {
          final AudioItem rememberedItem = playlist.getItem(position);
          if (rememberedItem != null) {
            cacheService.cancelDownload(rememberedItem.uri);
          }
        }
        break;
      }
      case 14: // play item
      case 15: { // download and play
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;
      }
      case 16: { // pause
        // Pause acts only when the service plays this playlist and the row is its current track;
        // startIndex and autoplay are reset on the service before the pause action is sent.
        if (audioService != null && playlist != null) {
          boolean needUpdate = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);

              needUpdate = true;
            }
          }
          if (needUpdate) {
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }
      case 17: { // stop
        // Stop follows the same rule as pause: only the current track of the list the service is
        // playing can be stopped from a row.
        if (audioService != null && playlist != null) {
          boolean needUpdate = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);

              needUpdate = true;
            }
          }
          if (needUpdate) {
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }
      case 18: { // remove from offline cache
        // Resets the cached size of the row's uri to 0. For the current track of the playing list
        // it also rewinds playback to 0; for other rows the reset needs the cache service. The
        // rows are redrawn only when something changed.
        if (audioService != null && playlist != null) {
          boolean needUpdate = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(position), 0);
            }

            needUpdate = true;
          } else {
            if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(position), 0);

              needUpdate = true;
            }
          }
          if (needUpdate) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: { // delete from offline cache
        // Deletes the cached file, directly when bound or through a DELETE intent to the cache
        // service otherwise.
        if (playlist != null) {
          AudioItem rememberedItem = playlist.getItem(position);
          if (rememberedItem != null) {
            final Intent deleteIntent;
            if (cacheService != null) {
              cacheService.deleteCachedFile(rememberedItem.uri);
            } else {
              deleteIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", rememberedItem.uri);
              startService(deleteIntent);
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

  /**
   * Write-settings is a runtime grant only from API 23 (M); earlier versions are treated as
   * allowed.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Records the pending request, then: without storage permission either shows the rationale
   * dialog or asks directly, using the sound type 1, 2 or 3 as request code so
   * onRequestPermissionsResult knows which sound to set. With permission it maps the type to a
   * RingtoneManager type, calls setAsSound and clears the pending pair. Example: type 2 at row 5
   * with permission held calls setAsSound(5, TYPE_NOTIFICATION).
   */
  private void setSoundWithPermission(int ringtoneType, int position) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRingtoneType still equals ringtoneType here, so the request code matches
                // the direct-request branch below.
                ActivityCompat.requestPermissions(Audioplayer_1588187378_e0c40cad9a.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRingtoneType);
                break;
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneType);
      }
    } else {
      // request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
      switch (ringtoneType) {
        case 1:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Stores the request and asks the user to open the system write-settings screen for this
   * package. OK starts it with request code 50; cancel or back clears the pending pair, so
   * onActivityResult then has nothing to resume.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int position) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:net.ixlerel.dev28822.app708857"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Codes 1, 2 and 3 come from setSoundWithPermission; a granted first result sets the stored row
   * as ringtone, notification or alarm sound. The pending pair is cleared afterwards for every
   * code, including those passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Title and type names reported to the base class for analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1588187378_e0c40cad9a_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Lowercases the type name and appends a suffix, giving audio_event.
   */
  private static String getAnalyticsEvent() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  /**
   * Static helper shared by every instance of this screen, used to decide whether the parent
   * screen is reachable.
   */
  private static AndromoActivity.ActivityHelper platformChecker = new AndromoActivity.ActivityHelper();
  @Override
  protected boolean isParentReachable() {
    return platformChecker.isParentReachable(this, "material");
  }
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Sets retaining before the base class returns its retained object; onPause clears it again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Reloads the content ad whenever the base class signals a delayed ad load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Connects the screen each time it becomes visible: reads the player type, binds the audio and
   * cache services, registers three local receivers, then refreshes the controls. Each step is
   * guarded by its field so a repeated onStart does not bind or register twice; onStop undoes all
   * of them.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!playerBound && !playerBindPending) {
      playerBindPending = true;
      // BIND_AUTO_CREATE creates the audio service if needed; the bind intent carries the START
      // action and player type 0.
      Intent playIntent = new Intent("net.ixlerel.dev28822.app708857.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
      bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // The receivers use LocalBroadcastManager, so they hear only broadcasts sent through it within
    // this process; the null checks keep one registration per start.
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

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Refreshes from whatever is known now; onServiceConnected refreshes again once the audio
    // service is bound.
    refreshPlaybackUi();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Saves the list scroll position and current track each time the screen leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveListPosition();

    retaining = false;
  }

  /**
   * Order matters: the expandable playlist is saved while the manager is idle, background work is
   * cancelled before the services it reads are unbound, then the receivers are removed. The held
   * title and seek bar views are dropped so the next refresh looks them up again.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Audioplayer_1588187378_e0c40cad9a_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (playerBound) {
      unbindService(playerConnection);
      playerBound = false;
      playerBindPending = false;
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

    stopRefreshSpinner();
  }

  /**
   * Stops any info fetch so its callback does not act on a destroyed screen, and drops the service
   * reference before the base class tears down.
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
   * Returning from the background with an expandable playlist resumes ads and checks the manager's
   * last status: EXPANDED triggers a new expand, SAVED reloads the saved JSON with a 24 hour max
   * age, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      final PlaylistStatus status = Audioplayer_1588187378_e0c40cad9a_PlaylistManager.readStatus(this);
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
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Row to play once the service is available, from the AutoPlayTrack extra; -1 means none, and it
   * is reset after one use.
   */
  private int autoPlayIndex = -1;
  /**
   * On connect the screen reconciles playlists: if the service holds a non-empty list equal to
   * this one, the screen adopts the service's object so both share state; if the service has none,
   * it receives this screen's list. Autoplay then runs only when the service is stopped, or paused
   * on another list, so a paused track of this list is not restarted.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      playerBound = true;

      refreshPlaybackUi();
      if (audioService != null && isPlayingCurrentPlaylist()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
          blinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            int playIndex = 0;
            audioService.startIndex = playIndex;
            audioService.setAutoPlay(false);
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          int playIndex = 0;
          audioService.startIndex = playIndex;
          audioService.setAutoPlay(false);
        }

        boolean sameServiceList = playlist.isSamePlaylist(audioService.getPlaylist());
        // Example: service paused on this same list gives false; paused on a different list gives
        // true; stopped always gives true.
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameServiceList);
        if (autoPlayIndex >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayIndex);
          }
          autoPlayIndex = -1;
          resumePending = false;
        } else if (resumePending) {
          int playIndex = 0;
          if (canAutoPlay) {
            playTrack(playIndex);
          }
          resumePending = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      playerBound = false;
    }
  };

  /**
   * True only when both exist and the service's playlist equals this screen's; most control
   * updates and the service receiver depend on it.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Rebuilds the control bar from the service. When it plays this list the seek bar is enabled,
   * and if the player is prepared the max becomes the duration, the times are set (-1 shows 0:00)
   * and progressUpdater is scheduled while playing. Otherwise everything resets to 0:00, the
   * no_track title and the play button, and the blink stops.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          final int itemSize = audioService.getDuration();
          seekBar.setMax(itemSize);
          // The title is overwritten only when none has been shown yet or it still reads no_track,
          // so a title set by a broadcast is kept.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int progress = audioService.getCurrentPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          progress = audioService.getDuration();
          if (progress != -1) {
            setTotalTime(TimeFormatter.format(progress));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Only user drags seek, and only while the service plays this list; the time label follows
        // the thumb whenever the service is bound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopBlinking();

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Setting a sound needs mounted external storage; any other state counts as unavailable.
   */
  private static boolean isExternalStorageMounted() {
    final String externalStorageState = android.os.Environment.getExternalStorageState();
    return android.os.Environment.MEDIA_MOUNTED.equals(externalStorageState);
  }

  /**
   * Reports telephony unless the manager says PHONE_TYPE_NONE; a missing TelephonyManager is
   * treated as telephony present.
   */
  private boolean hasTelephony() {
    TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telMgr == null) {
      return true;
    }
    int simState = telMgr.getPhoneType();
    switch (simState) {
      case TelephonyManager.PHONE_TYPE_NONE:
        return false;
    }
    return true;
  }

  /**
   * Share is pinned to the action bar when shareOnActionBar is set and removed otherwise. The
   * refresh item is kept only when refreshNeeded; a spinner requested before the menu existed is
   * started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareOnActionBar) {
      final MenuItem shareItem = menu.findItem(R.id.share);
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

    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (actionProgressPending) {
        startRefreshSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu entries matching the current modes; the repeat submenu checks the off entry
   * for any mode other than ONE_TRACK or ALL_TRACKS.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      final SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      final SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        final MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Shows refresh progress by expanding the refresh item's action view. If the menu has not been
   * built yet, the request waits in actionProgressPending for onCreateOptionsMenu.
   */
  private void startRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      actionProgressPending = false;
    } else {
      actionProgressPending = true;
    }
  }

  /**
   * Clears the pending request even when there is no item to collapse.
   */
  private void stopRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    actionProgressPending = false;
  }

  /**
   * color -1 takes the text color of the toolbar theme when that attribute resolves; any other
   * value is used directly. The inactive tint is derived from the active one through the theme, or
   * equals it when no toolbar theme is set. Playback controls and time labels get the active tint;
   * shuffle and repeat get the inactive one here.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        activeColor = color;
      }
    } else {
      activeColor = color;
    }

    inactiveColor = activeColor;

    final int colorToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (colorToolbarTheme != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, colorToolbarTheme), activeColor);
    }

    ImageView iconPlay = (ImageView)findViewById(R.id.play);
    if (iconPlay != null) {
      iconPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView iconPause = (ImageView)findViewById(R.id.pause);
    if (iconPause != null) {
      iconPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }

    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }

    ImageView iconPrev = (ImageView)findViewById(R.id.prev);
    if (iconPrev != null) {
      iconPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView iconNext = (ImageView)findViewById(R.id.next);
    if (iconNext != null) {
      iconNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  /**
   * A swatch of -1 leaves the controls background as it is; the face color always goes to
   * applyThemeColors, where -1 again means the theme default.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int faceColor) {
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;

      final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(toolbarSwatchColor);
      }
    }

    applyThemeColors(faceColor);
  }

  /**
   * Share prefers the service's now-playing title plus a remote URI; without a prepared service it
   * describes this list's current item, and with no text it names the app. Repeat items report
   * handled only with a playlist; the shuffle items leave result false, so the base class also
   * sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        result = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        result = true;
        break;
      case R.id.share:
        String txt = "";
        // Example: title Song on a remote item with uri U yields the listening_to text for Song,
        // then a space and U.
        if (audioService != null && audioService.isPrepared()) {
          final String itemTitle = audioService.getNowPlayingText();
          if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
            txt = getString(R.string.listening_to, itemTitle);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null) {
            if (item2.isRemote()) {
              if (txt.length() > 0) {
                txt += " ";
              }
              txt += item2.uri;
            }
          }
        } else {
          if (playlist != null) {
            final int trackIndex = playlist.getCurrentIndex();
            if (trackIndex != -1) {
              final AudioItem item2 = playlist.getCurrentItem();
              txt = describeNowPlaying(item2);
            }
          }
        }
        if (txt.length() == 0) {
          txt = getString(R.string.listening_to, AppInfo.getAppName(this, appVariant));
        }
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
        startActivity(shareIntent);
        result = true;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
    }
    return result || super.onOptionsItemSelected(item);
  }

  /**
   * The playlist reaches the manager through its static setCurrentPlaylist holder, not through the
   * intent, so it is set before the SAVE service starts.
   */
  private void savePlaylist() {
    final Intent saveIntent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a.PlaylistManager.action.SAVE", null, this, Audioplayer_1588187378_e0c40cad9a_PlaylistManager.class);
    saveIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588187378_e0c40cad9a_playlist.json");
    Audioplayer_1588187378_e0c40cad9a_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * The saved preference wins; readShufflePref returns SEQUENTIAL when nothing is stored, so the
   * playlist and service fallbacks apply only when preferences are unavailable.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = readShufflePref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          mode = audioService.getShuffleMode();
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return mode;
  }

  /**
   * Applies the mode to both playlists, which may be the same object. The service's list is
   * reshuffled only when its order differs from this screen's, so a shared list already shuffled
   * above is not shuffled twice. The mode is stored under PLAYLIST_MODE with commit, which writes
   * synchronously, and a toast appears only for non-empty text.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String noticeText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          if (!servicePlaylist.hasSameOrder(playlist)) {
            servicePlaylist.shuffle();
          }
        } else {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    final SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (noticeText != null && noticeText.length() > 0) {
      showToast(noticeText);
    }
  }

  /**
   * Same lookup as getShuffleMode: stored preference first (default OFF), then the playlist, then
   * the service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = readRepeatPref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          mode = audioService.getRepeatMode();
        } else {
          mode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return mode;
  }

  /**
   * Pushes the mode to the service and this playlist, recolors the icon, stores the mode under
   * REPEAT_MODE and shows msg when non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    final SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Shuffle on keeps the current drawable with the active tint; sequential or any other mode
   * resets the shuffle drawable with the inactive tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int activeColor;
      switch (mode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          activeColor = this.inactiveColor;
          break;
        case SHUFFLE:
          activeColor = this.activeColor;
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          activeColor = this.inactiveColor;
          break;
      }
      shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Off shows the plain repeat icon inactive, one-track the repeat-one icon active, and all-tracks
   * the plain icon active; the final SRC_IN filter decides the tint shown.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int repeatColor;
      switch (mode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatColor = this.inactiveColor;
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatColor = this.activeColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatColor = this.activeColor;
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatColor = this.inactiveColor;
          break;
      }
      repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Writes what onCreate restores. The info dialog's scroll offset is read from the live scroll
   * view only while the dialog shows; otherwise TrackInfoScrollY is not written and onCreate reads
   * 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && infoView != null) {
      final View scrollView = infoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        infoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", actionProgressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Starts a fresh build of the playlist: an expander-built playlist with the current modes and
   * this class as owner goes into the manager's static holder, then the service gets the four
   * resource array ids, the file name and a flag to save after expanding. The spinner runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    final Intent expandIntent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588187378_e0c40cad9a_PlaylistManager.class);
    final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.name = "Audioplayer_1588187378_e0c40cad9a/playlist_31";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.ownerClassName = getClass().getName();
    Audioplayer_1588187378_e0c40cad9a_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    expandIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588187378_e0c40cad9a_track_files);
    expandIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588187378_e0c40cad9a_track_titles);
    expandIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588187378_e0c40cad9a_track_descriptions);
    expandIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588187378_e0c40cad9a_track_types);
    expandIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588187378_e0c40cad9a_playlist.json");
    expandIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    startRefreshSpinner();
  }

  /**
   * Creates the adapter on first use with this activity as click and context menu listener,
   * otherwise swaps in the current playlist, then restores the scroll position. With a bound
   * service it may start a pending autoplay row or resume at 0, under the same
   * stopped-or-paused-elsewhere rule as onServiceConnected.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) return;

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1588187378_e0c40cad9a);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayIndex >= 0) {
        boolean sameServiceList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameServiceList)) {
          playTrack(autoPlayIndex);
        }
        autoPlayIndex = -1;
      } else if (resumePending) {
        boolean sameServiceList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameServiceList)) {
          playTrack(0);
        }
      } else {
        // Nothing pending: return before resumePending is touched.
        return;
      }
      resumePending = false;
    }
  }

  /**
   * Scrolls to the first row saved under listIndex in this activity's private preferences, or 0
   * when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      final int firstPos = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstPos);
      }
    }
  }

  /**
   * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
   * playback state name and current index.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstPos == RecyclerView.NO_POSITION) {
        firstPos = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstPos);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Marks the row current, then starts playback only when the adapter yields an item and the
   * service is bound. startIndex 0 and autoplay off are set before the play intent, which names
   * the row. titleView is reset so the next title lookup is fresh; if the binding dropped, the
   * same intent rebinds and the UI refreshes on connect, otherwise it refreshes now.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
      item = (AudioItem)playlistAdapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      final int playIndex = 0;
      audioService.startIndex = playIndex;
      audioService.setAutoPlay(false);
      final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", index);
      startService(playIntent);
      titleView = null;
      if (!playerBound) {
        playerBindPending = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Shared preferences file for shuffle and repeat modes, separate from the per-activity file used
   * for the list position.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("net.ixlerel.dev28822.app708857.AudioActivity", MODE_PRIVATE);
  }

  /**
   * A missing key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant makes valueOf
   * throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode readShufflePref() {
    Playlist.ShuffleMode mode = null;
    final SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      final String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(value);
    }
    return mode;
  }

  /**
   * A missing key gives OFF; an unknown stored name makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode readRepeatPref() {
    Playlist.RepeatMode mode = null;
    final SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      final String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(value);
    }
    return mode;
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // A playing report only counts when the service plays this list; one of the two buttons is
    // shown and the other hidden.
    boolean isOurPlaying = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isOurPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isOurPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Maps the three RingtoneManager types to display names; any other type throws
   * IllegalArgumentException, so callers pass only those three.
   */
  private String getSoundTypeName(int type) {
    int resId = -1;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(resId);
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid row, not a live stream,
   * and for ringtones a telephony device; each failure shows its own toast. On success
   * SetRingtoneService receives the item, the playlist folder and the type, and its result
   * broadcasts reach SetRingtoneReceiver.
   */
  private void setAsSound(int trackIndex, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = null;

        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        }

        if (audioItem != null) {
          if (!audioItem.type.isLiveStream()) {
            if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            final String errorStr = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, errorStr, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      final String errorStr = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
      Toast.makeText(this, errorStr, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * With a title: the title, then in parentheses the non-empty ones of artist, year and album
   * joined by commas, then a space and the uri for remote items. Without a title, the uri alone.
   * Example: title T, artist A, empty year, album B, remote uri U gives T (A, B) U. The result is
   * always formatted through listening_to, even when empty.
   */
  private String describeNowPlaying(AudioItem audioItem) {
    String txt = "";
    if (audioItem != null) {
      final String songTitle = audioItem.title;
      if (songTitle != null && songTitle.length() > 0) {
        txt = songTitle;
        final String songArtist = audioItem.artist;
        final String songYear = audioItem.year;
        final String songLength = audioItem.album;
        final boolean hasArtist = songArtist != null && songArtist.length() > 0;
        final boolean hasYear = songYear != null && songYear.length() > 0;
        final boolean hasLength = songLength != null && songLength.length() > 0;
        if (hasArtist || hasYear || hasLength) {
          txt += " (";
          if (hasArtist) {
            txt += songArtist;
            if (hasYear) {
              txt += ", " + songYear;
              if (hasLength) {
                txt += ", " + songLength;
              }
            } else {
              if (hasLength) {
                txt += ", " + songLength;
              }
            }
          } else {
            if (hasYear) {
              txt += songYear;
              if (hasLength) {
                txt += ", " + songLength;
              }
            } else {
              if (hasLength) {
                txt += songLength;
              }
            }
          }
          txt += ")";
        }
        if (audioItem.isRemote()) {
          if (txt.length() > 0) {
            txt += " ";
          }
          txt += audioItem.uri;
        }
      } else {
        final String itemTitle = audioItem.uri;
        if (itemTitle != null && itemTitle.length() > 0) {
          txt += audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, txt);
  }

  /**
   * statusText is set first, so the text is kept and saved even when the title view does not exist
   * yet.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(trackTitle);
    }
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * Runs on the seek bar's queue once a second while the service plays, rescheduling itself only
   * while isPlaying is true; after onStop clears seekBar it does nothing.
   */
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getCurrentPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            final String currPos = TimeFormatter.format(progress);
            setCurrentTime(currPos);
          } else {
            seekBar.setProgress(progress);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Stops the blink and forces the time visible so a stop during the hidden phase does not leave
   * it hidden; skipped while the time view has not been found.
   */
  private void stopBlinking() {
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  // toggles the visibility of the current time while playback is paused
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Reacts only while the service plays this screen's list. STATE_CHANGED expects a PlaybackState
   * name in its STATE extra and updates the controls per state; POSITION_CHANGED moves the seek
   * bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) return;

      if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
        final String stateStr = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
        intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        switch (state) {
          // Stopped resets position and buttons and blanks the title unless it already reads
          // no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Paused keeps the position and starts blinking the current time.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          // Preparing shows the pause button and a zero position before playback begins.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText()); // display the song title
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
        }
        // Rows are redrawn after every state change.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String txt = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While stopped, a title other than no_track is blanked
        // instead of replaced, matching the Stopped branch.
        if (txt == null || txt.length() == 0) {
          txt = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            txt = "";
          }
        }
        setTrackTitle(txt);
      } else if ("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED".equals(action)) {
        // no action needed
      } else if ("net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
        final String msg = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  // hands the loaded playlist over to the audio service, keeping the service's current track
  private void attachPlaylistToService(Playlist pl) {
    // Finds the service's current track in pl: first by the old list's current index if that slot
    // still holds the service's current item, else by looking up the item and then its uri in pl.
    // Example: old index 3 still matches, so index 3 becomes current in pl if valid. The playback
    // state is copied over, then pl replaces the service's list with startIndex 0.
    if (audioService != null && pl != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // If the service holds a list other than this screen's, it must still be the same list
        // as pl; the current track is then carried over either way.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(pl)) {
            return;
          }
        }
        int trackIndexOldPl = servicePlaylist.getCurrentIndex();
        if (trackIndexOldPl == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndexOldPl), audioService.getCurrentItem())) {
          AudioItem item = audioService.getCurrentItem();
          if (item != null) {
            trackIndexOldPl = pl.indexOf(item);
            if (trackIndexOldPl == -1) {
              trackIndexOldPl = pl.indexOfUri(item.uri);
            }
          } else {
            trackIndexOldPl = -1;
          }
        }
        if (pl.isValidIndex(trackIndexOldPl)) {
          pl.setCurrentIndex(trackIndexOldPl);
        }
        pl.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(pl);
      final int playIndex = 0;
      audioService.startIndex = playIndex;
    }
  }

  /**
   * LOADED and EXPANDED replace the screen's playlist with the manager's static current one, keep
   * the current modes, hand it to the service and redraw; LOADED also saves it. NOT_LOADED starts
   * an expand, and an ERROR carrying ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Playback may continue on the new list only if the service is bound and holds no list or
        // one equal to the old screen list.
        boolean resumePlayback = true;
        if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          resumePlayback = false;
        }
        // Modes are read before playlist is replaced, since getShuffleMode and getRepeatMode can
        // fall back to the playlist's own modes.
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

        final Playlist pl = Audioplayer_1588187378_e0c40cad9a_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;

          attachPlaylistToService(playlist);

          refreshPlaylistView();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Saving goes through the manager's static holder, which savePlaylist points at this
          // list.
          savePlaylist();
          if (resumePlayback) {
            audioService.setPlaylist(playlist);
            final int playIndex = 0;
            audioService.startIndex = playIndex;
          }

          refreshPlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // no action needed
      } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean resumePlayback = true;
        if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          resumePlayback = false;
        }
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

        final Playlist pl = Audioplayer_1588187378_e0c40cad9a_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;

          attachPlaylistToService(playlist);

          refreshPlaylistView();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (resumePlayback) {
            audioService.setPlaylist(playlist);
            final int playIndex = 0;
            audioService.startIndex = playIndex;
          }
        }

        // The spinner stops even when no playlist arrived.
        stopRefreshSpinner();
      } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusExtra = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          // valueOf throws for a status name that is not a PlaylistStatus constant.
          final PlaylistStatus lastStatus = PlaylistStatus.valueOf(statusExtra);
          switch (lastStatus) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's result broadcasts; both outcomes are ignored.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // no action needed
      } else if ("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR".equals(action)) {
        // no action needed
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Background pass that brings cache records in line with files on disk and with the player. It
   * reads the playlist and services through its activity field, returns whether any record
   * changed, and onPostExecute redraws only then. The loops check isCancelled for each item, so
   * onStop can end the pass early.
   */
  final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {
    Audioplayer_1588187378_e0c40cad9a activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean needsNotify = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean cacheAvailable = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        AudioItem playingItem = null;
        // With a bound player the current item is looked up only when it plays this list;
        // otherwise an empty item stands in so no row matches as playing.
        if (activity.audioService != null) {
          boolean isPlayingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          if (isPlayingThisList) {
            playingItem = activity.audioService.getCurrentItem();
          } else {
            playingItem = AudioItem.empty();
          }

          final int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) break;

            final AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              final String uri = audioItem.uri;
              boolean isPlayingThisItem = audioItem.isSameAs(playingItem);
              if (activity.cacheService.isItemLoaded(uri)) {
                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                // A saved item whose file is gone, or whose cache is disabled or has no file name,
                // loses its saved flag.
                if (cacheItem.cached) { // is saved item
                  boolean hasCacheFile = false;
                  if (cacheAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    File file = new File(activity.cacheService.getItemPath(uri));
                    hasCacheFile = file.exists();
                  }
                  if (!hasCacheFile) {
                    activity.cacheService.setItemFlag(uri, false);

                    needsNotify = true;
                  }
                } else {
                  CacheItem.CacheState cacheState = cacheItem.state;
                  // A downloaded item is marked saved when its file exists and reset to NONE when
                  // it does not; either way the list needs a redraw.
                  if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                    boolean hasCacheFile = false;
                    if (cacheAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File file = new File(activity.cacheService.getItemPath(uri));
                      hasCacheFile = file.exists();
                    }
                    if (hasCacheFile) {
                      activity.cacheService.setItemFlag(uri, true);
                    } else {
                      activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                    }

                    needsNotify = true;
                  }
                }

                // cacheState is the state read before the updates above. Queued items download
                // when auto-download is on and the item allows it; items marked PLAYING or
                // STREAMING that are not this list's current track become STOPPED.
                CacheItem.CacheState cacheState = cacheItem.state;
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.downloadFile(audioItem.uri);
                  }
                } else {
                  if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                    if (!isPlayingThisList || !isPlayingThisItem) {
                      activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);

                      needsNotify = true;
                    }
                  }
                }
              }

              // This list's current track gets STREAMING or PLAYING while playing and PAUSED while
              // paused; other states leave it unchanged.
              if (isPlayingThisList) {
                if (isPlayingThisItem) {
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                    } else {
                      activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                    }
                    needsNotify = true;
                  } else if (activity.audioService.isPaused()) {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);

                    needsNotify = true;
                  }
                }
              }
            }
          }
        } else {
          // Without a player only the file checks run.
          final int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) break;

            final AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              final String uri = audioItem.uri;
              if (activity.cacheService.isItemLoaded(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);

                if (cacheItem.cached) { // is saved item
                  boolean hasCacheFile = false;
                  if (cacheAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    File file = new File(activity.cacheService.getItemPath(uri));
                    hasCacheFile = file.exists();
                  }
                  if (!hasCacheFile) {
                    activity.cacheService.setItemFlag(uri, false);

                    needsNotify = true;
                  }
                } else {
                  CacheItem.CacheState cacheState = cacheItem.state;
                  if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                    boolean hasCacheFile = false;
                    if (cacheAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File file = new File(activity.cacheService.getItemPath(uri));
                      hasCacheFile = file.exists();
                    }
                    if (hasCacheFile) {
                      activity.cacheService.setItemFlag(uri, true);
                    } else {
                      activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                    }

                    needsNotify = true;
                  }
                }
              }
            }
          }
        }
      }
      return needsNotify;
    }

    /**
     * Runs on the main thread; redraws only when a record changed and the task was not cancelled.
     */
    @Override
    protected void onPostExecute(Boolean needsNotify) {
      if (!isCancelled()) {
        if (needsNotify) {
          if (activity.recyclerView != null) {
            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * On connect it stores the cache service, then calls switchCache with the shared audio_cache.dat
   * name and mergeAndDelete with this screen's own cache file name. Disconnect clears the bound
   * flag and the session.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;

      cacheService.switchCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audioplayer_1588187378_e0c40cad9a_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheSession = null;
    }
  };

  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int lastRotation = -1;
}
