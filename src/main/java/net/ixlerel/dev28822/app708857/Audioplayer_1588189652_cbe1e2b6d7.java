/*
 * Hosts an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a separately bound AudioService with play, pause, stop, previous and next intents while
 * mirroring the service's state in a seek bar, time labels, a title and play/pause buttons.
 * onStart binds the audio and cache services and registers three local broadcast receivers, and
 * onStop unbinds and unregisters them again. The playlist comes either at once from resource
 * arrays in onCreate or later from the playlist manager service, whose PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast swaps in the new list and reconciles it with whatever the audio
 * service is playing. Shuffle and repeat modes are kept in shared preferences. The per-track
 * context menu sends ringtone, notification and alarm requests through storage and system-settings
 * permission steps, which park the request code and track index until the asynchronous answer
 * returns.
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

/**
 * Acts as its own click listener for the transport and mode buttons and as the playlist adapter's
 * item-click and context-menu listener, so taps on rows, buttons and menu entries all land in
 * methods of this class and are routed by view id or by menu group id.
 */
public class Audioplayer_1588189652_cbe1e2b6d7
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * File name handed to the playlist manager service in the load, save and expand intents and to
     * createLoadIntent, so all of these work on the same stored playlist file.
     */
    protected static final String PLAYLIST_FILENAME =
            "Audioplayer_1588189652_cbe1e2b6d7_playlist.json";
    /**
     * Name given to every playlist this screen builds through PlaylistExpander, both for
     * resource-only lists in onCreate and for the template in expandPlaylist.
     */
    protected static final String PLAYLIST_NAME =
            "Audioplayer_1588189652_cbe1e2b6d7/playlist_54";
    /**
     * Returned by getActivityTypeForAnalytics and lowercased by getEventName, which turns it into
     * the event name audio_event.
     */
    protected static final String ANALYTICS_ACTIVITY_TYPE =
            "Audio";

    /**
     * Permission request codes that also record which sound slot the user picked:
     * setRingtoneWithPermission and onRequestPermissionsResult both map 1, 2 and 3 to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and the same value waits in
     * pendingRequestCode while a system prompt or the settings screen is open.
     */
    private final static int PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE = 1;
    private final static int PERMISSION_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to decide
     * whether to continue the parked ringtone request.
     */
    private final static int REQUEST_CODE_CAN_WRITE_SETTINGS1 = 50;

    /**
     * Managed dialog ids: showing DIALOG_ID_GET_TRACK_INFO opens a progress dialog whose
     * onPrepareDialog pass starts the metadata lookup, and the result is then presented under
     * DIALOG_ID_TRACK_INFO.
     */
    private final static int DIALOG_ID_TRACK_INFO = 2;
    private final static int DIALOG_ID_GET_TRACK_INFO = 3;

    /**
     * Group ids for the per-track context menu; each entry is added with its group id and with the
     * track position as item id, and onContextItemSelected switches on the group and reads the
     * position back from the item id.
     */
    private final static int MENU_GROUP_ID_SET_RINGTONE = 1;
    private final static int MENU_GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private final static int MENU_GROUP_ID_SET_ALARM_SOUND = 3;
    private final static int MENU_GROUP_ID_SHARE = 4;
    private final static int MENU_GROUP_ID_SHOW_TRACK_INFO = 6;
    private final static int MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_GROUP_ID_DOWNLOAD = 12;
    private final static int MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_ID_PLAY_CACHED_SONG = 14;
    private final static int MENU_GROUP_ID_PLAY_SELECTED = 15;
    private final static int MENU_GROUP_ID_PAUSE_CACHED_ITEM = 16;
    private final static int MENU_GROUP_ID_STOP_CACHED_ITEM = 17;
    private final static int MENU_GROUP_ID_SET_ITEM_SIZE_TO_ZERO = 18;
    private final static int MENU_GROUP_ID_DELETE_CACHE_ITEM = 19;

    //region ActivityHelper
    private static AndromoActivity.ActivityHelper featureChecker = new AndromoActivity.ActivityHelper();
    //endregion

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered with localBroadcastManager in onStart only while its
     * field is null, and unregistered and nulled in onStop, so a non-null field means that
     * receiver is currently registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate and used for every registration in onStart and every unregistration in
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; it is saved as
     * StatusText, and several places compare it with the no_track string to decide whether the
     * title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy, so it can still hold
     * the last connected service after onStop unbinds.
     */
    private AudioService audioService;
    /**
     * View references filled lazily on first use; onStop drops trackTitleView and seekBar so they
     * are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, -1 until onCreate resolves it; both share paths pass it to
     * AppInfo.getAppName for the fallback text.
     */
    int appTitleRes = -1;

    /**
     * Ringtone request parked across an asynchronous permission prompt or settings round trip; -1
     * in either field means nothing is pending, and the dialog, settings and permission-result
     * paths put both back to -1 once the request is applied or abandoned.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The screen's current playlist: null until onCreate builds it from resources or a playlist
     * manager broadcast delivers one, and replaceable by the service's own instance in
     * onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and reused, so a new message replaces the text of the one on screen
     * instead of queueing a second toast.
     */
    private Toast toast = null;

    /**
     * Foreground tint for the control bar; applyThemeColors replaces this initial value with the
     * caller's color or the toolbar theme's text color and tints the controls with it.
     */
    private int toolbarColor = -536870913;
    /**
     * Background color of the control bar, taken from onToolbarSwatchReady whenever it receives a
     * value other than -1.
     */
    private int toolbarColorBase;
    /**
     * Dimmed tint used by the shuffle and repeat indicators for their inactive state, derived from
     * toolbarColor in applyThemeColors.
     */
    private int accentColor = -536870913;

    /**
     * Feature switches deciding which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareActionEnabled separately controls the toolbar share
     * action in onCreateOptionsMenu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    //region CacheHelper
    private CacheSession adTask;

    /**
     * True from onServiceConnected of the cache connection until its onServiceDisconnected or
     * onStop; the download and delete menu actions fall back to sending intents when
     * audioCacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    //endregion

    private boolean titleBlinkVisible = false;

    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it from
     * lookup callbacks run on the thread where dialogs may be shown and removed.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and queried by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; onSaveInstanceState captures it while the dialog is
     * up and onPrepareDialog posts a scroll back to it.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog, held in fields rather than only in the views so
     * onSaveInstanceState can store it and onPrepareDialog can refill a recreated dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is up; its OK button and cancel clear it, and onCreate also
     * uses the restored value to ask the playlist manager for a fresh load.
     */
    boolean showingTrackInfo;
    /**
     * Track whose details are being looked up; saved as GettingTrackInfo so a lookup that was
     * running starts again after recreation, and cleared when the lookup finishes, fails or is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so lookup threads and the UI thread read the same value; a live-stream uri equal to
     * it skips the metadata fetch and goes straight to an empty result.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist goes through the playlist manager service instead of coming straight
     * from resources; it makes onStop save the list and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point that has both a playlist and a service starts track 0; onCreate
     * clears it.
     */
    private boolean playlistLoadPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation captured in onCreate, -1 if no display was returned.
     */
    private int lastRotation = -1;

    // -1: no track to auto-play
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only while onCreateOptionsMenu leaves it in the menu; its expanded
     * action view serves as the busy indicator during playlist expansion.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the busy indicator made before the menu existed;
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action belongs in the menu at all; set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Binding callback for the audio service; connecting is where the screen first learns what the
     * service already holds and reconciles that with its own playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its reference resolved; the checks below
            // allow the result to be null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redrawn right away so the seek bar, times and title reflect the service before any
            // playlist reconciliation happens.
            refreshPlayerUi();
            // Blink the current time while playback is paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Without both a playlist and a service nothing can be reconciled; the mode indicators
            // below are still updated.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A non-empty service list may be playing, so it is only adopted when it is the
                // same list as ours; an empty or missing one means the service takes this screen's
                // list instead.
                if (serviceList != null && serviceList.size() != 0) {

                    // Take over the service's playlist when it is the same one
                    if (playlist.isSamePlaylist(serviceList)) {
                        // After the swap the activity, the adapter and the service all use the
                        // playlist object the service returned, so its current index and order are
                        // the ones displayed.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                } else {
                    // The service had no usable list, so it receives this screen's playlist
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // canAutoPlay holds when the service is stopped, or paused on some other playlist;
                // a track paused on this very list is left alone. Example: service paused on this
                // list and autoPlayTrack 2, so nothing starts and autoPlayTrack still resets to
                // -1.
                boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Consumed whether or not playback started, so a later reconnect never replays
                    // the launch request.
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    playlistLoadPending = false;
                }
            }

            // Indicators follow getShuffleMode and getRepeatMode, which prefer the stored
            // preferences over the playlist's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };
    /**
     * Binding callback for the cache service used by the download, cancel, delete and cache-sync
     * paths.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on every bind, so both cache calls repeat each time onStart binds the cache
            // service again.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1588189652_cbe1e2b6d7_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // adTask is dropped together with the connection.
            adTask = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible; stopTitleBlink halts
     * the controller and forces the label back to visible so it cannot be left hidden.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and reschedules itself on the seek bar while the service is
     * playing; once isPlaying turns false the chain ends until refreshPlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable () {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // -1 means the service has no position yet, so the label shows 0:00 instead of a
                // formatted -1.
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
    };

    /**
     * Builds share text from an item's tags. Example: title Song, empty album, artist Band, year
     * 1999 gives Song (Band, 1999); a remote item also gets a space and its uri appended. An item
     * without a title falls back to its uri, and the result is always wrapped in the listening_to
     * string, even for a null item.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (null != item) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean displayAlbum = album != null && album.length() > 0;
                boolean displayArtist = artist != null && artist.length() > 0;
                boolean displayYear = year != null && year.length() > 0;

                // Only non-empty tags go inside the parentheses, comma-separated in album, artist,
                // year order, and the parentheses are left out when all three are empty.
                if (displayAlbum || displayArtist || displayYear) {
                    title += " (";
                    if (displayAlbum) {
                        title += album;
                        if (displayArtist) {
                            title += ", " + artist;
                        }
                        if (displayYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (displayArtist) {
                            title += artist;
                            if (displayYear) {
                                title += ", " + year;
                            }
                        } else if (displayYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningText = title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    /**
     * Applies a ringtone-type request once WRITE_EXTERNAL_STORAGE is held. The code and position
     * are parked first because the rationale dialog and the system prompt answer asynchronously;
     * the prompt's answer reaches onRequestPermissionsResult, which reads pendingTrackIndex to
     * finish the job.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the app explains first and only asks
            // after the user taps OK; otherwise it asks straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        // Asks with the parked request code, which
                                        // onRequestPermissionsResult later maps back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1588189652_cbe1e2b6d7.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    // Declining the rationale abandons the request and clears the
                                    // parked values.
                                    case Dialog.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The parked values stay set here because onRequestPermissionsResult needs them
                // and clears them itself.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
        } else {
            // Permission already held: the request code is mapped to a RingtoneManager type and
            // applied now. A code outside 1 to 3 matches no case and only clears the parked
            // values.
            int ringtoneType;
            switch (requestCode) {
                case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE: {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(position, ringtoneType);
                    break;
                }
                case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND: {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(position, ringtoneType);
                    break;
                }
                case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND: {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(position, ringtoneType);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * From API 23, assigning a system sound needs the write-settings grant, which the user can
     * only give on a system settings screen; after the rationale's OK that screen is opened for a
     * result, and onActivityResult resumes with the parked code and position.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // Opens the system screen that manages the write-settings grant
                                // for this app's package; the answer returns through
                                // REQUEST_CODE_CAN_WRITE_SETTINGS1.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.ixlerel.dev28822.app708857"));
                                startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS1);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the oldest age
     * the caller accepts; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes the receiver expand the playlist from resources.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent i = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588189652_cbe1e2b6d7.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager.class);
        i.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Presents a finished lookup. The task and pending item are cleared first so state saved from
     * now on does not restart the lookup, and the dialog work is posted to uiHandler so it runs on
     * the UI thread whatever thread delivered the result.
     */
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast = "";
                    String separator = System.getProperty("line.separator");
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds it again.
                    removeDialog(DIALOG_ID_GET_TRACK_INFO);
                    // A null result, or the object LookupResult.empty() returns (compared by
                    // reference), yields a dialog with just the item title.
                    if (result == null
                            || result == LookupResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String tmpTitle;
                        // A non-empty stream song title is placed under the item title after two
                        // line separators; otherwise the item title stands alone.
                        tmpTitle = (result.getSongTitle().length() > 0)
                                ? (item.title + separator + separator + result.getSongTitle())
                                : item.title;
                        trackInfoTitle = tmpTitle;

                        // Builds the stream status block one line per value: online or offline
                        // from a non-zero status, then current and unique listeners, peak, maximum
                        // and bitrate.
                        tmpTitle = getString(
                                result.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        tmpTitle += separator
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        tmpTitle += separator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        tmpTitle += separator
                                + getString(R.string.metadata_max_listeners, result.maxListeners);
                        tmpTitle += separator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                        shoutcast = tmpTitle;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Album, artist and year are blanked, so onPrepareDialog hides their rows for
                    // every result shown through this method.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly fetched result starts scrolled to the top; only a recreated dialog
                    // reuses a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: shuffle on uses the full toolbarColor, sequential and any other
     * mode use the dimmed accentColor, and only the non-shuffle paths reset the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE: {
                    color = toolbarColor;
                    break;
                }
                case SEQUENTIAL: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                }
                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's, stores it and
     * optionally toasts. When the service's list already has the same order as ours, for instance
     * because it is the very object shuffled just above, the hasSameOrder check keeps it from
     * being shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist clone = null;
        if (audioService != null) {
            clone = audioService.getPlaylist();
        }
        if (clone != null) {
            clone.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !clone.hasSameOrder(playlist) : true)) {
                clone.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        //noinspection ConstantConditions
        SharedPreferences p = getPrefs();
        // Stored under PLAYLIST_MODE with a synchronous commit; getShuffleMode reads this value
        // before any playlist or service value.
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        // Menu-driven changes pass null and stay silent; the toolbar toggle passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the repeat button: both active modes use toolbarColor, OFF and unknown modes use
     * accentColor, and ONE_TRACK gets the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (repeatMode) {
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = toolbarColor;
                    break;
                }
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = toolbarColor;
                    break;
                }
                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                }
                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the indicator and
     * stores it under REPEAT_MODE; a missing service or playlist is simply skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        //noinspection ConstantConditions
        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Ignores null or empty text; creates the shared toast once with empty text and afterwards
     * only swaps its text before showing it.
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
     * Shows exactly one of play and pause: pause only when the caller reports playing and the
     * service is on this screen's playlist, so playback of another list leaves the play button
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying
                && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri always yields false.
     */
    private boolean differsFromLastBadHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the current track.
     * If the service holds a list that matches neither the screen's previous playlist nor the new
     * one, the method returns without touching the service, so playback of that other list is not
     * replaced.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                }
                // Carry the service's current track over to the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's own index is kept while it still points at the item the service is
                // playing; otherwise the current item is searched in the new list, first as an
                // item and then by uri. Example: service index -1 and current uri b.mp3 at
                // position 5 of the new list; if indexOf finds nothing, indexOfUri yields 5.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index outside the new list, including -1, leaves the new list's current index
                // unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                // The new list also takes over the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached both after a carry-over and when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Validates a ringtone request before handing the work to SetRingtoneService: storage must be
     * mounted, a playlist must exist, the position must hold an item, live streams are refused,
     * and TYPE_RINGTONE is refused on a device without telephony. Each refusal shows a long toast,
     * most of them naming the sound slot.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!isTelephonyAvailable()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type as extras; its RINGTONE_SET or ERROR broadcast is delivered to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily and does nothing when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Recolours the control bar. -1 means no explicit color: the toolbar theme's text color is
     * used if that theme exists, otherwise the previous toolbarColor stays. Play, pause, prev,
     * next, the title and both time labels take toolbarColor; both indicators take accentColor.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int appToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (appToolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, appToolbarTheme));
                this.toolbarColor = toolbarColor;
            }
        } else {
            this.toolbarColor = toolbarColor;
        }
        // The accent starts equal to toolbarColor and becomes the theme's inactive variant
        // whenever a toolbar theme exists, so it is recomputed even when an explicit color was
        // passed.
        accentColor = this.toolbarColor;
        int appToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (appToolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, appToolbarTheme), this.toolbarColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
    }

    /**
     * Same lazy lookup as the other label setters; progressUpdater calls it once a second while
     * playing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts a track through the service. The local index is set even when no service is bound,
     * but playback needs both an adapter item at that position and a service. recyclerView must
     * already exist, since it is used without a check.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackPosition);
        }

        if (item != null && audioService != null) {
            // The service gets this screen's playlist before the play intent, so the TRACK_INDEX
            // extra refers to the right list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            i.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", trackPosition);
            startService(i);
            // Dropping the cached title view makes refreshPlayerUi treat the title as unset and
            // replace it with the service's now-playing text.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // then does the UI refresh.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Yields audio_event from the analytics type.
     */
    private static String getEventName() {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string; any other type throws
     * IllegalArgumentException, so callers pass only the three supported types.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelResourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelResourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelResourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelResourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(labelResourceId);
    }

    /**
     * statusText is set before the view lookup so the text reaches saved state even while no title
     * view exists.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager service.
     * The manager's current playlist is set to a template carrying this screen's name and modes
     * before the EXPAND intent is sent, so it is in place when the service runs;
     * SAVE_AFTER_EXPANDING asks for the result to be written to PLAYLIST_FILENAME.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588189652_cbe1e2b6d7.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = PLAYLIST_NAME;
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588189652_cbe1e2b6d7_track_files);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588189652_cbe1e2b6d7_track_titles);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588189652_cbe1e2b6d7_track_descriptions);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588189652_cbe1e2b6d7_track_types);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the busy indicator; a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // hides it again.
        showRefreshAction();
    }

    /**
     * Puts the current playlist into the list view, creating the adapter the first time and
     * swapping its playlist afterwards, restores the saved scroll position and, like
     * onServiceConnected, consumes a pending autoplay request once the service is known.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            // Safety
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1588189652_cbe1e2b6d7));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();


        if (playlist != null && audioService != null) {

            // Same rule as in onServiceConnected: playback starts only if the service is stopped,
            // or paused on another list.
            if (autoPlayTrack >= 0) {
                boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playlistLoadPending) {
                boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so the flags are left as they are.
                return;
            }
            playlistLoadPending = false;
        }
    }

    /**
     * Preferences under a fixed name for the stored shuffle and repeat modes, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.ixlerel.dev28822.app708857.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored preference first, then the playlist, then the service, then OFF. Because the stored
     * lookup supplies OFF as its default, the later fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode with SEQUENTIAL as the default, so a missing PLAYLIST_MODE key
     * reads as SEQUENTIAL rather than the playlist's own mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the exact name of a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences p = getPrefs();
        if (p != null) {
            return Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same parsing rule as loadRepeatModePref, for the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences p = getPrefs();
        if (p != null) {
            return Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the index saved by saveListPosition, defaulting to 0; without a layout manager
     * nothing happens.
     */
    private void restoreListPosition() {
        // Restore position of list
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int fvp = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(fvp);
            }
        }
    }

    /**
     * Saves the first fully visible row in activity-private preferences together with the
     * playlist's playback state and current index; it runs on every pause and before a manual
     * refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0; // position does not matter for empty list
            }

            // Save position of list
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * The common gate for driving the service from this screen: the service must exist and its
     * playlist must be the same list as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant to check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A device reporting PHONE_TYPE_NONE, such as a tablet without a modem, cannot take a
     * ringtone; a missing TelephonyManager is treated as available.
     */
    private boolean isTelephonyAvailable() {
        boolean isAvailable;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        isAvailable = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isAvailable;
    }

    /**
     * Only the fully mounted state counts; a read-only mount fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action now if the menu exists; otherwise progressWhenReady makes
     * onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        progressWhenReady = progress;
    }

    /**
     * Collapses the indicator and clears the deferred request, so a menu built later does not show
     * it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Resyncs every player widget with the service. While the service is on this screen's
     * playlist, the seek bar is enabled and, once prepared, filled with duration, position and
     * times; otherwise every widget is reset to the no-track state and the list redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached or the title is unset or still no_track, so an error message or a
                    // fresher title set by a broadcast survives.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int pos = audioService.getCurrentPosition();
                    // -1 from the service means the position, or below the duration, is unknown,
                    // and is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        timeText = TimeFormatter.format(pos);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // Restarts the once-a-second progress poll, which ends by itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh; a user drag seeks only while the
                // service still plays this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist as the manager's static current playlist and then sends SAVE
     * with PLAYLIST_FILENAME; the static is set first so it is in place when the service handles
     * the request.
     */
    private void savePlaylist() {
        Intent i = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588189652_cbe1e2b6d7.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager.class);
        i.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Needs the label to exist, because the blink is stopped and the label made visible together
     * so it is never left hidden mid-blink.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tapped row
     * starts playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu with the position as every entry's item id. The track-info
     * entry needs an actual item, and the ringtone entry also needs telephony, the same check
     * setRingtone repeats later.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_ID_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isTelephonyAvailable()) {
                    menu.add(MENU_GROUP_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(MENU_GROUP_ID_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(MENU_GROUP_ID_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Screen title string reported to analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588189652_cbe1e2b6d7_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Return string array of parent activities for navigation
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Specify if this is a detail activity or an overview activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegated to the shared helper with the material style key.
        return featureChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings round trip is handled here. If the grant now exists and a request is
     * parked, setRingtoneWithPermission continues with the storage permission step; otherwise the
     * parked request is dropped. Every code still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS1) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
     * Routes control taps by view id. Play, pause and stop go to the service as start intents;
     * prev and next use the service only while it plays this list, and otherwise just move the
     * local cursor and redraw without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int resId = v.getId();
        if (resId == R.id.play) {
            if (audioService != null) {
                // Play resumes at the playlist's current index, or 0 without a playlist, after
                // handing the playlist to the service.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent i = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                i.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                i.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (resId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (resId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (resId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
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
        } else if (resId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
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
        } else if (resId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (resId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                }
            }
        }
    }

    /**
     * The item id carries the track position; -1 marks an entry that is not per-track, which goes
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Below API 23 only the storage permission is needed; from API 23 the write-settings
            // grant is obtained first and the storage step follows from onActivityResult. The
            // notification and alarm groups repeat this pattern with their own codes.
            case MENU_GROUP_ID_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, trackPosition);
                    } else {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, trackPosition);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, trackPosition);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_ID_SET_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND, trackPosition);
                    } else {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND, trackPosition);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND, trackPosition);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_ID_SET_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND, trackPosition);
                    } else {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND, trackPosition);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND, trackPosition);
                        }
                    }
                }
                break;
            }
            // The item is parked before showDialog because the progress dialog's onPrepareDialog
            // reads pendingTrackItem to start the lookup.
            case MENU_GROUP_ID_SHOW_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackPosition);
                    if (item1 != null) {
                        pendingTrackItem = item1;
                        showDialog(DIALOG_ID_GET_TRACK_INFO);
                    }
                }
                break;
            }
            // Shares the track's listening text as plain text, falling back to the app name when
            // the text is empty; a missing item or playlist only shows a toast.
            case MENU_GROUP_ID_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    String subject;
                    if (playlist != null) {
                        subject = null;
                        AudioItem item1 = playlist.getItem(trackPosition);
                        if (item1 != null) {
                            subject = buildListeningText(item1);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (subject != null) {
                            // Share.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Downloads a track and plays it afterwards. The play request is wrapped in a
            // PendingIntent carrying the track index, this playlist's id, the manager's action
            // prefix, the title and a nested PendingIntent that loads the saved playlist file.
            // Each PendingIntent gets its own fresh value from RequestCodes.next().
            case MENU_GROUP_ID_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackPosition);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        int startRequestCode = RequestCodes.next();
                        Playlist extractedPlaylist = playlist;
                        String title = item1.title;

                        Intent autoPlayIntent = new Intent("net.ixlerel.dev28822.app708857.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        autoPlayIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", trackPosition);
                        autoPlayIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                        if (extractedPlaylist != null) {
                            autoPlayIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID", extractedPlaylist.id);
                        }
                        autoPlayIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE", title);
                        }

                        Intent loadIntent = Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        autoPlayIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent startPending = PendingIntent.getService(this, startRequestCode, autoPlayIntent, 0);
                        if (startPending != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent to
                            // it.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true, startPending);
                            } else {
                                Intent prefetchIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                prefetchIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", item1.uri);
                                prefetchIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", true);
                                prefetchIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT", startPending);
                                startService(prefetchIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download without autoplay, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false; live streams and items that are not downloadable are skipped.
            case MENU_GROUP_ID_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackPosition);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent prefetchIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            prefetchIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", item1.uri);
                            prefetchIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
                            startService(prefetchIntent);
                        } else {
                            audioCacheService.downloadFile(item1.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the selection has no effect.
            case MENU_GROUP_ID_CANCEL_DOWNLOAD: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(trackPosition);
                        if (item1 != null) {
                            String url = item1.uri;
                            audioCacheService.cancelDownload(url);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_ID_PLAY_CACHED_SONG: {
                playTrack(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_ID_PLAY_SELECTED: {
                playTrack(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the row the service is currently playing from this
            // screen's list.
            case MENU_GROUP_ID_PAUSE_CACHED_ITEM: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case MENU_GROUP_ID_STOP_CACHED_ITEM: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Zeroes the cached size of a track. For the playing track the service first seeks to
            // 0; either way the size only changes with a bound cache service, and the list is
            // redrawn when either branch ran.
            case MENU_GROUP_ID_SET_ITEM_SIZE_TO_ZERO: {
                if (audioService != null && playlist != null) {
                    boolean requiresUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackPosition)) {
                        // stop playback and set size of current file
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackPosition), 0);
                        }
                        requiresUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackPosition), 0);
                        requiresUpdate = true;
                    }
                    if (requiresUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent that starts it.
            case MENU_GROUP_ID_DELETE_CACHE_ITEM: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackPosition);
                    if (item1 != null) {
                        if (audioCacheService == null) {
                            Intent i = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", item1.uri);
                            startService(i);
                        } else {
                            audioCacheService.deleteCachedFile(item1.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every group handled above reports the selection as consumed.
        return true;
    }

    /**
     * Sets up the screen: inflates the control bar into its stub, wires the buttons, prepares the
     * list, restores track-info and refresh state, then obtains a playlist either from resources
     * at once or from the playlist manager service, whose answer arrives through the receiver
     * registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Audioplayer_1588189652_cbe1e2b6d7_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps its own id instead of taking one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            // An inflate that returns null leaves the stub hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need a listener.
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
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Init recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in later methods, so the layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1) {
            appTitleRes = AppInfo.getAppNameResId(this);
        }

        boolean playlistExpanded = false;
        if (savedInstanceState != null) {
            // Despite its name, playlistExpanded is true when the track-info dialog was showing or
            // a lookup was running, and it later lowers the accepted playlist age to 0.
            playlistExpanded = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = playlistExpanded;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                playlistExpanded = true;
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

            // Restoring these keeps the refresh action and its busy indicator consistent after
            // recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Launch extras are read only on a fresh start, so recreation does not repeat an autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playlistLoadPending = false;
        // Check if playlist is currently loading
        if (!Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager.isLoading(this)) {
            // When Playlist.isExpandable reports true for the type and file arrays, the list goes
            // through the manager service: the saved file is loaded with a maximum age of
            // 86,400,000 ms, one day, or 0 when the track-info dialog was showing or loading.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588189652_cbe1e2b6d7_track_types, R.array.Audioplayer_1588189652_cbe1e2b6d7_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = playlistExpanded || showingTrackInfo ? 0 : 86400000L;
                loadPlaylistService(maxAge);
            } else {
                // Otherwise the list is built synchronously from the four resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = PLAYLIST_NAME;
                pe = pe.fromResources(this, R.array.Audioplayer_1588189652_cbe1e2b6d7_track_files, R.array.Audioplayer_1588189652_cbe1e2b6d7_track_titles, R.array.Audioplayer_1588189652_cbe1e2b6d7_track_descriptions, R.array.Audioplayer_1588189652_cbe1e2b6d7_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, so nothing new is requested; a fresh start recomputes
            // expandability so the refresh action appears, and the result arrives through the
            // receiver registered in onStart.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588189652_cbe1e2b6d7_track_types, R.array.Audioplayer_1588189652_cbe1e2b6d7_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Check if playlist is currently being expanded
            if (Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is stored only when a display was returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tint from the toolbar theme; onToolbarSwatchReady
        // may recolour later.
        applyThemeColors(-1);
    }

    /**
     * serviceBound mirrors the audio connection; serviceBindRequested blocks a second bindService
     * while the first is still connecting, and onStop resets both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;

    /**
     * Builds the managed dialogs once per id; the activity reuses them on later showDialog calls
     * until removeDialog discards them, and onPrepareDialog refreshes their content on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                // Inflated with a null parent, as the AlertDialog's content view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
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
            }
            case DIALOG_ID_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup, forgets the item and removes
                // the dialog so the next request builds it anew; with no running task nothing
                // happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                d = super.onCreateDialog(id);
            }
        }
        return d;
    }

    /**
     * Shows share as an action when enabled, and keeps the refresh item only when a refresh action
     * is needed, showing its busy indicator at once if a request came in before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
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
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup still running and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar actions. Refresh saves the list position before re-expanding, since
     * refreshPlaylistView restores it when the expanded list arrives. Share prefers the service's
     * now-playing text plus a remote uri, then the local current item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String listening = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title. Example: now-playing
                    // text T and a remote current item with uri U give listening_to(T), a space,
                    // then U.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (listening.length() > 0) {
                            listening += " ";
                        }
                        listening += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    listening = buildListeningText(item1);
                }
                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
                }

                // Share.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Repeat entries take effect only with a playlist; otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is stored on every pause, so restoreListPosition sees the latest scroll
     * when the adapter is next filled.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills managed dialogs each time they are shown. The track-info dialog copies the held
     * strings into its views, showing a row with its heading and divider only when the text is
     * non-empty; the progress dialog starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title falls back to track_has_no_title instead of
                        // leaving the first row blank.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog content is laid out;
                                // before layout the scroll view has no content height to scroll
                                // through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_ID_GET_TRACK_INFO: {
                // Lookup by item kind: live streams use MetadataTask unless their uri equals
                // lastBadHtml, assets use AssetInfoTask on an opened file descriptor, and
                // everything else uses FileInfoTask on the uri. Each task gets a listener built
                // for this item.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            final MetadataTask.LoadListener listener = new Audioplayer_1588189652_cbe1e2b6d7$16(this, item);
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            // Known-bad stream uri: the dialog is shown straight away with an
                            // empty result.
                            showTrackInfo(item, LookupResult.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final TrackInfoCallback listener = new Audioplayer_1588189652_cbe1e2b6d7$17(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String path = item.uri;
                                // A non-empty playlist folder is prefixed to the asset path.
                                // Example: folder tracks and uri a.mp3 open tracks/a.mp3.
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && (!"".equals(playlistFolder))) {
                                    path = playlistFolder + "/" + path;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_ID_GET_TRACK_INFO);
                                            Toast.makeText(Audioplayer_1588189652_cbe1e2b6d7.this,
                                                    getString(R.string.track_not_found, item.uri),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item is parked, so the progress dialog is removed and an error toast
                    // shown, again posted to run after this pass.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_ID_GET_TRACK_INFO);
                                Toast.makeText(Audioplayer_1588189652_cbe1e2b6d7.this,
                                        R.string.error_find_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio entries to match the current modes each time the menu
     * opens; OFF and any unknown repeat mode check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF:
                    default: {
                        resId = R.id.repeat_mode_off;
                    }
                }
                MenuItem repeatItem = subMenu.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission prompt started by setRingtoneWithPermission: when granted, the
     * request code picks the RingtoneManager type and setRingtone runs on the parked position. The
     * parked values are cleared afterwards for every request code, including codes handed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
            case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND:
            case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType;
                    switch (requestCode) {
                        case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE: {
                            ringtoneType = RingtoneManager.TYPE_RINGTONE;
                            break;
                        }
                        case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND: {
                            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        }
                        case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND: {
                            ringtoneType = RingtoneManager.TYPE_ALARM;
                            break;
                        }
                        default: {
                            ringtoneType = -1;
                        }
                    }
                    if (ringtoneType != -1) {
                        setRingtone(pendingTrackIndex, ringtoneType);
                    }
                }
                break;

            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the background with an expandable playlist: re-expand if the manager's status is
     * EXPANDED, reload if it is SAVED, accepting a saved file up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylistService(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track-info and refresh state that onCreate reads back under the same keys. The
     * dialog scroll offset is captured only while the dialog is up; otherwise the key is left out
     * and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Connects to the services and broadcasts each time the screen becomes visible: binds the
     * audio service unless bound or already requested, binds the cache service, registers the
     * three local receivers, then refreshes the player, which shows the no-track state while no
     * service reference exists.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action with PLAYER_TYPE 0 is used here only to bind; the play paths send
            // their own intents.
            Intent i = new Intent("net.ixlerel.dev28822.app708857.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            i.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588189652_cbe1e2b6d7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189652_cbe1e2b6d7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189652_cbe1e2b6d7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189652_cbe1e2b6d7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189652_cbe1e2b6d7.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Releases what onStart acquired: saves an expandable playlist unless a save is already
     * running, cancels cache syncing, unbinds both services, unregisters the receivers, forgets
     * the cached views and hides the busy indicator.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * bgColor -1 means no background color and leaves the control bar as it is; gridIconColor goes
     * to applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int gridIconColor) {
        if (bgColor != -1) {
            toolbarColorBase = bgColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColorBase);
            }
        }
        applyThemeColors(gridIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Callback method to use when content view for this instance can be set
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Reacts to the playlist manager. A loaded or expanded list replaces this screen's playlist,
     * keeps the stored shuffle and repeat modes, is reconciled with the service through
     * syncServicePlaylist and redrawn; a missing saved list triggers expansion, and an expansion
     * error hides the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189652_cbe1e2b6d7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, because afterwards it would
                // compare the service with the new list: true when a service exists and either has
                // no playlist or holds the old one.
                boolean sameAsCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(Audioplayer_1588189652_cbe1e2b6d7.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audioplayer_1588189652_cbe1e2b6d7.this.playlist = playlist;
                    // The stored modes override whatever the loaded file carried.
                    Audioplayer_1588189652_cbe1e2b6d7.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1588189652_cbe1e2b6d7.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audioplayer_1588189652_cbe1e2b6d7.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager with the modes just applied.
                    savePlaylist();
                    // sameAsCurrent can only be true with a non-null service, so the service gets
                    // the new list when it was idle or on the old one, even if syncServicePlaylist
                    // returned early.
                    if (sameAsCurrent) {
                        audioService.setPlaylist(Audioplayer_1588189652_cbe1e2b6d7.this.playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // Blink the current time while playback is paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189652_cbe1e2b6d7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand current playlist
                expandPlaylist();
            } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189652_cbe1e2b6d7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for a loaded list but without the save, since the expand
                // request already asked the manager to save; the busy indicator is hidden even
                // when no list came back.
                boolean sameAsCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(Audioplayer_1588189652_cbe1e2b6d7.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audioplayer_1588189652_cbe1e2b6d7_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audioplayer_1588189652_cbe1e2b6d7.this.playlist = playlist;
                    Audioplayer_1588189652_cbe1e2b6d7.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1588189652_cbe1e2b6d7.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audioplayer_1588189652_cbe1e2b6d7.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameAsCurrent) {
                        audioService.setPlaylist(Audioplayer_1588189652_cbe1e2b6d7.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189652_cbe1e2b6d7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189652_cbe1e2b6d7.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on; valueOf throws if the status string is not a
                // PlaylistStatus constant name.
                String s = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation of cache records with files on disk and with playback.
     * doInBackground walks the activity's playlist and returns whether any row changed;
     * onPostExecute redraws the list unless the task was cancelled, and cancel(true) in onStop
     * routes completion to onCancelled instead.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1588189652_cbe1e2b6d7 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateRequired;
            // Check if caches have been deleted in the meantime or if cache item has actually been downloaded
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Read once per run; with caching off every cached-file check fails. Example:
                // cacheEnabled false and an item flagged cached, so setItemFlag(uri, false) runs
                // and a redraw is needed.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean fastDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    updateRequired = false;
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the current playlist the comparison item is AudioItem.empty()
                    // instead of the service's item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item so a cancel from onStop ends the
                    // walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            boolean isCurrentTrack;
                            isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isItemLoaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A record flagged as cached keeps its flag only if caching is on,
                                // it names a file and that file exists.
                                if (cacheItem.cached) {
                                    boolean cachedFileExists = cacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(fromUri))).exists();
                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        updateRequired = true;
                                    }
                                } else {
                                    // A finished download without the flag gains it when the file
                                    // exists, or drops back to NONE when it does not; either way a
                                    // redraw is needed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = cacheEnabled
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getItemPath(fromUri))).exists();
                                        if (cachedFileExists) {
                                            activity.audioCacheService.setItemFlag(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        updateRequired = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started here; a PLAYING or STREAMING mark on any row other than
                                // the service's current track is demoted to STOPPED.
                                if (fastDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                        updateRequired = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // from the live service state, overriding whatever the cache record
                            // held.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateRequired = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    updateRequired = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and playback marks are
                    // left as they are.
                    updateRequired = false;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isItemLoaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean cachedFileExists = cacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(fromUri))).exists();
                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = cacheEnabled
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getItemPath(fromUri))).exists();
                                        if (cachedFileExists) {
                                            activity.audioCacheService.setItemFlag(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        updateRequired = true;
                                    } else {
                                        continue;
                                    }
                                }
                                // Reached only when a record changed, since unchanged cached
                                // records and records that are neither cached nor downloaded
                                // continue past it.
                                updateRequired = true;
                            }
                        }
                    }
                }
            } else {
                updateRequired = false;
            }
            return updateRequired;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a redraw also needs a live
            // recyclerView.
            boolean updateRequired = (Boolean) result;
            if (!isCancelled() && updateRequired && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Mirrors service broadcasts in the controls, ignoring every one of them while the service
     * plays a list other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
                int playerType = intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState constant
                // name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing runs a full refresh, which restarts the progress poll, then stops
                    // the blink.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused only swaps the buttons and starts blinking the time; the progress
                    // poll stops by itself.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    // Stopped resets seek bar and time and blanks the title unless it already
                    // shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the new title and the pause button before playback begins,
                    // with the time at 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                }

                // Every state change ends with a list redraw.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the bar and label only while the seek bar is cached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; a non-empty one while the service is
                // stopped and a real title is up is blanked, matching the Stopped handling.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title until a later title update.
                String title = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }
}
