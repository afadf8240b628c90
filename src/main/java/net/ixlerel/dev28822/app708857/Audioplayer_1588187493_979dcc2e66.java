/*
 * Shows one audio playlist as a list with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService and cache state through a bound
 * AudioCacheService. The playlist either is built at once from array resources in onCreate or
 * arrives later from the playlist manager service, which answers through local broadcasts handled
 * by PlaylistManagerReceiver; each new list is then pushed into the playback service by
 * applyPlaylistToService. Services are bound and broadcast receivers registered in onStart and
 * released in onStop, with serviceBound and cacheServiceBound tracking the bindings. Playback
 * broadcasts and a one-second progress runnable keep the controls current. Ringtone, notification
 * and alarm actions pass through write-settings and storage permission steps that park the request
 * code and item index in fields until the system answers.
 */
package net.ixlerel.dev28822.app708857;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Acts as the click listener for the control buttons and for the PlaylistAdapter rows and their
 * context menus, so every user action on the list or controls lands in a method of this class.
 */
@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public class Audioplayer_1588187493_979dcc2e66 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Request code for the system write-settings screen; onActivityResult matches it. It must stay
    // apart from 1, 2 and 3, which double as runtime-permission request codes.
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;
    // Ids for the managed dialogs: showDialog with these values leads to onCreateDialog the first
    // time and to onPrepareDialog on every showing.
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Ringtone, notification and alarm group ids also serve as request codes for
    // requestPermissions, so onRequestPermissionsResult and applyAudioWithPermission switch on the
    // same values; they must stay distinct from each other and from the other groups.
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_STREAM = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_START = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;
    // Track-info group; onCreateItemContextMenu adds it only when the item at the position exists.
    private static final int MENU_GROUP_TRACK_INFO = 6;
    // One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), sent as the maximum age when
    // asking the playlist manager to load the saved playlist.
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    private static boolean enabled = true;
    // Shared helper that isParentReachable asks about the "material" parent.
    private static AndromoActivity.ActivityHelper materialChecker = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh action item, set by onCreateOptionsMenu only when needRefreshAction holds; while it
    // is null, showRefreshAction records startProgressWhenReady instead of expanding anything.
    private MenuItem refreshMenuItem;
    // Local playlist; replaced by the service's own instance when both name the same playlist
    // (onServiceConnected) and by the manager's current playlist on loaded or expanded broadcasts.
    private Playlist playlist;
    // Cleared when the cache service disconnects.
    private CacheSession cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    // String resource id of the app name used in share text; onCreate fills it when still -1.
    int shareTarget = -1;

    // Permission round-trip state: the group code and list position awaiting an answer, or -1 for
    // none. Every exit path of the permission flow resets both to -1.
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    // Reloaded from PodcastPreferences on every onStart.
    private PlayerType playerType = PlayerType.STREAM;

    // Single toast reused by showToast, so each new message replaces the text of the same toast.
    private Toast toast = null;
    private int defaultTint = -536870913;
    private int themeTint = -536870913;

    // serviceBound turns true in onServiceConnected; serviceBinding stops onStart from issuing a
    // second bindService while one is pending. onStop resets both.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInToolbar = false;

    // Blinks the current time while playback is paused
    private boolean blinkOn = false;
    // Handler created with the activity, so runnables posted from lookup callbacks run on its
    // thread, where dialogs may be shown and removed.
    private final Handler handler = new Handler();
    // Last text passed to setTrackTitle. Compared against the no_track string to decide whether a
    // title may be overwritten, and saved in instance state.
    private String statusText;
    private int lastRotation = -1;
    // Track index from the launching intent's "AutoPlayTrack" extra, or -1. Consumed once by
    // whichever of onServiceConnected or refreshPlaylistView first finds both a playlist and a
    // service.
    private int autoPlayTrack = -1;
    // When set, the same consumers start track 0 instead.
    private boolean pendingAutoPlay;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    // True when the track resources need expanding by the playlist manager; governs loading,
    // saving in onStop and reloading in onRestart.
    private boolean playlistExpandable;
    private boolean retainingConfig;
    // Inflated track-info layout, kept so onPrepareDialog and onSaveInstanceState can reach its
    // children.
    private View trackInfoView;
    // Text and scroll offset shown in the track-info dialog; all are written to and read from
    // instance state so the dialog survives recreation.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item whose info lookup is in progress; non-null means a lookup is pending, and
    // onSaveInstanceState stores it so onCreate can tell.
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    // Uri compared by differsFromLastBadHtml; a live stream whose uri equals it skips the metadata
    // task. Restored from the "LastBad7Html" state key.
    volatile String lastBadHtml;
    // True from showTrackInfoDialog until the dialog's OK or cancel; onPrepareDialog fills the
    // view only while it holds.
    boolean showingTrackInfo;
    // Set when a refresh was requested before the menu existed; onCreateOptionsMenu replays
    // showRefreshAction for it.
    private boolean startProgressWhenReady;
    // Whether the refresh menu item is kept; true only for expandable playlists.
    private boolean needRefreshAction;

    // Playback service connection; on connect it reconciles the local playlist with the service's
    // and consumes any pending autoplay request.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            // The service comes out of the binder's serviceRef; the null checks on audioService
            // that follow allow for get() yielding null.
            audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A track paused on this playlist resumes the blinking time display at once.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list for the same playlist, the local
                // field adopts the service's instance so current index and state are shared, and
                // the adapter is pointed at it. A service holding a different non-empty list is
                // left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, receives the local playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                boolean sameSource = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND other playlist).
                // Example: paused on this same playlist gives false, so a paused track is not
                // restarted by autoplay.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !sameSource;
                // The autoplay request is cleared even when canAutoPlay is false, so it fires at
                // most once per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                }
            }
            // Indicators are refreshed after the playlist swap because the mode getters fall back
            // to the playlist or service when no preferences are available.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Cache service connection. On connect it switches to the "audio_cache.dat" cache and then
    // passes the activity-named cache file to mergeAndDelete.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1588187493_979dcc2e66_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    // Each tick toggles the current-time label between visible and invisible; the timing is owned
    // by BlinkController.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Progress loop: copies the service position to the seek bar and time label, and posts itself
    // again after 1000 ms only while the service is playing, so pausing or stopping ends the loop
    // without explicit removal.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means unknown, shown as "0:00".
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Gate used throughout: true only when the service exists, a local playlist exists, and the
    // service's list is the same playlist.
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // From API 23 (M) the write-settings grant must be checked with Settings.System.canWrite;
    // earlier releases grant it with the manifest, so the method returns true.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Counts the device as having a phone radio unless TelephonyManager reports PHONE_TYPE_NONE;
    // if the service is absent the answer stays true.
    private boolean hasPhoneRadio() {
        boolean hasRadio = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasRadio = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasRadio;
    }

    private static boolean isExternalStorageMounted() {
        boolean status = false;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            status = true;
        }
        return status;
    }

    // Returns "audio_event".
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Maps a RingtoneManager type to its label for messages. Java matches cases regardless of
    // where default is written; any type other than the three throws IllegalArgumentException.
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
        }
        return label;
    }

    // Checks, in order, mounted external storage, a playlist, a valid index, that the item is not
    // a live stream, and a phone radio for the ringtone type; each failure shows its own toast and
    // stops. On success SetRingtoneService receives the item, playlist folder and type, and
    // reports back through SetRingtoneReceiver.
    private void setAsRingtoneOrSound(int pos, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final int msgRes = R.string.unable_to_set_live_stream;
                        Toast.makeText(this, getString(msgRes, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are allowed without one.
                    boolean noPhone = !hasPhoneRadio();
                    boolean setRingtone = ringtoneType == RingtoneManager.TYPE_RINGTONE;
                    if (noPhone && setRingtone) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final int msgRes = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this, getString(msgRes, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Second step of the sound-setting flow, after write settings. The code and index go into
    // fields first because the rationale dialog and the system permission answer finish later and
    // read them. Example: Alarm on row 4 stores 3 and 4; once granted,
    // onRequestPermissionsResult(3) calls setAsRingtoneOrSound(4, TYPE_ALARM). If the permission
    // is already held the action runs here and the fields are cleared.
    private void applyAudioWithPermission(int requestCode, int pos) {
        permissionRequestCode = requestCode;
        pendingItemIndex = pos;

        boolean shouldRequest = false;
        boolean showExplanation = false;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            shouldRequest = true;
            // A rationale is shown only when the system says one is due; otherwise the permission
            // request goes straight out.
            boolean shouldShowRequestRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestRationale) {
                showExplanation = true;
            }
        }

        if (shouldRequest) {
            if (showExplanation) {
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK asks for the permission using the stored code; Cancel and any other
                        // button drop the pending action so a later callback cannot act on a stale
                        // index.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1588187493_979dcc2e66.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returns with the fields still set; onRequestPermissionsResult finishes the action
            // and clears them.
            return;
        }

        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                setAsRingtoneOrSound(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                setAsRingtoneOrSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM_SOUND:
                setAsRingtoneOrSound(pos, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    // First step of the sound-setting flow on devices that need the write-settings grant. OK opens
    // the system screen for this package with a request code; onActivityResult resumes through
    // applyAudioWithPermission, which still checks storage permission. Cancel, back or any other
    // button clears the pending fields.
    private void requestWriteSettingsPermission(int requestCode, int pos) {
        permissionRequestCode = requestCode;
        pendingItemIndex = pos;

        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.ixlerel.dev28822.app708857"));
                        startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;

                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    // One listener serves both buttons and tells them apart by the which argument; dismissing with
    // back or outside touch goes to the cancel listener instead.
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // Ignores null or empty messages; the toast is created lazily and then reused.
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

    // Rebuilds the control panel from the service. The seek bar is looked up again on every call
    // because onStop clears the field. When the service plays this playlist, prepared tracks get
    // duration, position, title and the progress loop; otherwise everything is reset to "0:00" and
    // no_track. The seek listener is installed afresh each time.
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached yet, no text was set, or
                    // the no_track placeholder is showing, so text set by playback broadcasts is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the progress loop one second from now; the loop keeps itself
                        // going while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from the progress loop
                        // also reach here with fromUser false, so they do not feed back into
                        // seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    // The time label follows the drag even when the service plays
                                    // another playlist, but only this playlist's playback is
                                    // moved.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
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
                stopTimeBlink();
                // Rows are rebound so the list stops showing playback state that no longer
                // applies.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Play state counts only for this playlist; exactly one of the play and pause buttons is
    // visible, pause while playing.
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Sequential mode shows the shuffle icon in the dimmer themeTint, shuffle mode in the full
    // defaultTint; the default branch returns early after applying the dim filter itself.
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int imageTint;
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageTint = themeTint;
                    break;
                case SHUFFLE:
                    imageTint = defaultTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(imageTint, PorterDuff.Mode.SRC_IN);
        }
    }

    // Applies a shuffle mode to the local list and, if present, to the service's list, then
    // updates the icon, saves the choice under "PLAYLIST_MODE" and shows the optional message.
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // Set the mode for the the local playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Set the mode for the service playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When the service holds a list in the same order as the local one (for example the
            // same instance, just shuffled above), it is not shuffled again, so both stay in step;
            // with no local list it is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // Update the UI
        updateShuffleIndicator(shuffleMode);
        // Save the shuffle mode
        @SuppressLint("CommitPrefEdits")
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value at once.
                editor.commit();
            }
        }
        // Show a toast indicating the result
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    // Off shows the plain repeat icon dimmed, one-track the repeat-one icon in full tint,
    // all-tracks the plain icon in full tint; the default branch matches Off.
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Pushes the repeat mode to the service and the local list, updates the icon, saves it under
    // "REPEAT_MODE" and shows the optional message.
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMsg) {
        // Set the mode for the player service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Set the mode for the the local playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update the UI
        updateRepeatIndicator(repeatMode);
        // Save the repeat mode
        @SuppressLint("CommitPrefEdits")
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Show a toast indicating the result
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Reads the saved shuffle mode, SEQUENTIAL when none is saved; valueOf throws on a name that
    // is not a ShuffleMode. Returns null only when no preferences object is obtained.
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    // Same as getSavedShuffleMode for repeat mode, defaulting to OFF.
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    // The saved preference takes precedence; the local playlist, then the service, then SEQUENTIAL
    // are consulted only when no saved mode is returned.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Same precedence as getShuffleMode, ending in OFF.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // Mode 0 is MODE_PRIVATE; the fixed file name holds both mode keys.
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("net.ixlerel.dev28822.app708857.AudioActivity", 0);
        return prefs;
    }

    // Hands a newly expanded list to the service while keeping the service's current track and
    // playback state. If the service holds no list it simply receives the new one.
    private void applyPlaylistToService(Playlist expandedPlaylist) {
        if (audioService != null && expandedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service list that is not the local list's object must have the same sources,
                // or the service is left alone.
                boolean sameSources = servicePlaylist.matches((Object) playlist);
                if (!sameSources) {
                    sameSources = servicePlaylist.isSamePlaylist(expandedPlaylist);
                    if (!sameSources) {
                        return;
                    }
                }
                // The service's own index is kept when the item there is still what the service is
                // playing. Otherwise the playing item is searched in the expanded list, first by
                // equality and then by uri. Example: index 2 no longer matches, the item is found
                // at 5, so the expanded list's current index becomes 5; if nothing matches, the
                // index is left as is.
                int targetIndex = servicePlaylist.getCurrentIndex();
                if (targetIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(targetIndex), audioService.getCurrentItem())) {
                    AudioItem actualItem = audioService.getCurrentItem();
                    if (actualItem != null) {
                        targetIndex = expandedPlaylist.indexOf(actualItem);
                        if (targetIndex == -1) {
                            targetIndex = expandedPlaylist.indexOfUri(actualItem.uri);
                        }
                    } else {
                        targetIndex = -1;
                    }
                }
                if (expandedPlaylist.isValidIndex(targetIndex)) {
                    expandedPlaylist.setCurrentIndex(targetIndex);
                }
                // Copying the playback state keeps the list's recorded state consistent with the
                // running service.
                expandedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(expandedPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Creates the list adapter on first use and afterwards only swaps its playlist, restores the
    // saved scroll position, then consumes a pending autoplay request with the same
    // stopped-or-paused-elsewhere rule as onServiceConnected.
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1588187493_979dcc2e66));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameSource = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameSource) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request it returns before clearing anything; the request stays
                // for onServiceConnected.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean sameSource = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameSource) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    // Saves the first fully visible row (NO_POSITION, -1, becomes 0), and when a playlist exists
    // its playback state name and current index, in the activity's private preferences.
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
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

    // Scrolls back to the row saved by saveListState, 0 when none.
    private void restoreListScroll() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int savedIndex = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    // Resets the seek bar to 0 and the time label to "0:00", looking the bar up again if onStop
    // cleared it.
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // After stopping the blinker the label is forced visible so it is never left hidden mid-blink;
    // nothing happens while the label is unknown.
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // statusText is recorded even when the view cannot be found, so later checks and saved state
    // see the latest title.
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // Expands the refresh action view when the menu item exists; otherwise remembers the request
    // so onCreateOptionsMenu can show it later.
    private void showRefreshAction() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // The manager reads the playlist from its static current-playlist slot, so setCurrentPlaylist
    // must come before startService.
    private void savePlaylist() {
        Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1588187493_979dcc2e66_PlaylistManager.class);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588187493_979dcc2e66_playlist.json");
        Audioplayer_1588187493_979dcc2e66_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Asks the manager to load the saved playlist no older than maxAge; the answer is a
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1588187493_979dcc2e66_PlaylistManager.class);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588187493_979dcc2e66_playlist.json");
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Seeds the manager with a list built from the expander settings alone (name, source, modes,
    // owner), then sends the track resource ids so it can expand them and save the result. The
    // answer comes back as PLAYLIST_EXPANDED or an error broadcast, either of which hides the
    // refresh progress shown here.
    private void expandPlaylist () {
        Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1588187493_979dcc2e66_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1588187493_979dcc2e66/playlist_34";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1588187493_979dcc2e66_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1588187493_979dcc2e66_track_files);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1588187493_979dcc2e66_track_titles);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1588187493_979dcc2e66_track_descriptions);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1588187493_979dcc2e66_track_types);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588187493_979dcc2e66_playlist.json");
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Each entry uses the row position as its item id and the action as its group, which
    // onContextItemSelected reads back. The ringtone entry needs both its flag and a phone radio.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Dispatches on the group id with the position taken from the item id; handled groups return
    // true, while an id of -1 or an unknown group goes to the superclass.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        int group = item.getGroupId();
        if (position != -1) {
            switch (group) {
              // Only records the item and shows the progress dialog; onPrepareDialog starts the
              // lookup.
              case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                  AudioItem selected = playlist.getItem(position);
                  if (selected != null) {
                      // The track info is fetched when the progress dialog is prepared.
                      trackInfoItem = selected;
                      showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                }
                break;
              // Only downloadable items that are not live streams qualify. A PLAY intent for this
              // track, carrying the playlist id, manager prefix, title and a PendingIntent that
              // reloads the saved playlist, is wrapped in a PendingIntent and handed to the cache
              // service, directly when bound or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent.
              case MENU_GROUP_DOWNLOAD:
                  if (playlist != null) {
                      final AudioItem selected = playlist.getItem(position);
                      if (selected != null &&
                              selected.isDownloadable() &&
                              !selected.type.isLiveStream()) {
                          final int requestCode = RequestCodes.next();
                          final Playlist currentPlaylist = playlist;
                          final String title = selected.title;
                          Intent intent = new Intent("net.ixlerel.dev28822.app708857.audio.action.PLAY", null, this, AudioService.class);
                          intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
                          intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                          if (currentPlaylist != null) {
                              intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID", currentPlaylist.id);
                          }
                          intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX",
                                  Audioplayer_1588187493_979dcc2e66_PlaylistManager.getActionPrefix());
                          if (title != null && !title.isEmpty()) {
                              intent.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE", title);
                          }
                          Intent loadIntent = Audioplayer_1588187493_979dcc2e66_PlaylistManager.createLoadIntent(this,
                                  "Audioplayer_1588187493_979dcc2e66_playlist.json");
                          // Each PendingIntent gets its own RequestCodes.next() value, so the two
                          // are not treated as one.
                          intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT",
                                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                          if (pendingIntent != null) {
                              if (audioCacheService != null) {
                                  audioCacheService.download(selected.uri, false, true, pendingIntent);
                              } else {
                                  Intent downloadIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
                                          null, getApplicationContext(), AudioCacheService.class);
                                  downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", selected.uri);
                                  downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", true);
                                  downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT", pendingIntent);
                                  startService(downloadIntent);
                              }
                              // Fire event.
                              getEventName();
                              getActivityTitleForAnalytics();
                          } else {
                              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                          }
                      }
                  }
                  break;
              // Downloads the file without playing it, through the bound cache service or a
              // DOWNLOAD intent with AUTOPLAY false.
              case MENU_GROUP_STREAM:
                  if (playlist != null) {
                      AudioItem selected = playlist.getItem(position);
                      if (selected != null &&
                              selected.isDownloadable() &&
                              !selected.type.isLiveStream()) {
                          if (audioCacheService != null) {
                              audioCacheService.downloadFile(selected.uri);
                          } else {
                              Intent intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
                                      null, getApplicationContext(), AudioCacheService.class);
                              intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", selected.uri);
                              intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
                              startService(intent);
                          }
                      }
                  }
                  break;
              // Cancelling needs the bound cache service; without it nothing happens.
              case MENU_GROUP_CANCEL:
                  if (playlist != null && audioCacheService != null) {
                      AudioItem selected = playlist.getItem(position);
                      if (selected != null) {
                          audioCacheService.cancelDownload(selected.uri);
                      }
                  }
                  break;
              case MENU_GROUP_START:
              case MENU_GROUP_RESUME:
                  playTrackAt(position);
                  getEventName();
                  getActivityTitleForAnalytics();
                  break;
              // Pause and stop act only when the service plays this playlist and the row is its
              // current track; the command goes to the service as an action intent.
              case MENU_GROUP_PAUSE:
                  if (audioService != null && playlist != null) {
                      boolean sameSource = playlist.isSamePlaylist(audioService.getPlaylist());
                      boolean validPosition = sameSource && playlist.isCurrentIndex(position);
                      if (validPosition) {
                          Intent intent;
                          audioService.startIndex = 0;
                          audioService.setAutoPlay(false);
                          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                          startService(intent);
                      }
                  }
                  break;
              case MENU_GROUP_STOP:
                  if (audioService != null && playlist != null) {
                      boolean sameSource = playlist.isSamePlaylist(audioService.getPlaylist());
                      boolean validPosition = sameSource && playlist.isCurrentIndex(position);
                      if (validPosition) {
                          Intent intent;
                          audioService.startIndex = 0;
                          audioService.setAutoPlay(false);
                          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                          startService(intent);
                      }
                  }
                  break;
              // For the current track of this playlist the service seeks to 0 and the cached size
              // is reset; for any other row only the size is reset, and only when the cache
              // service is bound. Rows are rebound when anything changed.
              case MENU_GROUP_RESTART:
                  if (audioService != null && playlist != null) {
                      boolean changed = false;
                      boolean sameSource = playlist.isSamePlaylist(audioService.getPlaylist());
                      if (sameSource && playlist.isCurrentIndex(position)) {
                          audioService.startIndex = 0;
                          audioService.setAutoPlay(false);
                          audioService.seekTo(0);
                          if (audioCacheService != null) {
                              audioCacheService.setItemSize(playlist.getUri(position), 0);
                          }
                          changed = true;
                      } else if (audioCacheService != null) {
                          audioCacheService.setItemSize(playlist.getUri(position), 0);
                          changed = true;
                      }
                      if (changed) {
                          RecyclerView.Adapter adapter = recyclerView.getAdapter();
                          if (adapter != null) {
                              adapter.notifyDataSetChanged();
                          }
                      }
                  }
                  break;
              // Deletes the cached file through the bound service, or through a DELETE intent when
              // unbound.
              case MENU_GROUP_DELETE:
                  if (playlist != null) {
                      AudioItem selected = playlist.getItem(position);
                      if (selected != null) {
                          if (audioCacheService == null) {
                              Intent intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DELETE",
                                      null, getApplicationContext(), AudioCacheService.class);
                              intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", selected.uri);
                              startService(intent);
                          } else {
                              audioCacheService.deleteCachedFile(selected.uri);
                          }
                      }
                  }
                  break;
              // Each sound type checks its flag, then the write-settings grant: granted goes
              // straight to the storage-permission step, otherwise the write-settings dialog comes
              // first.
              case MENU_GROUP_RINGTONE:
                  if (ringtoneEnabled) {
                      if (canWriteSettings()) {
                          applyAudioWithPermission(MENU_GROUP_RINGTONE, position);
                      }
                      else {
                          requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                      }
                  }
                  break;
              case MENU_GROUP_NOTIFICATION_SOUND:
                  if (notificationEnabled) {
                      if (canWriteSettings()) {
                          applyAudioWithPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
                      }
                      else {
                          requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
                      }
                  }
                  break;
              case MENU_GROUP_ALARM_SOUND:
                  if (alarmEnabled) {
                      if (canWriteSettings()) {
                          applyAudioWithPermission(MENU_GROUP_ALARM_SOUND, position);
                      }
                      else {
                          requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, position);
                      }
                  }
                  break;
              // Shares a plain-text description of the row; when the built text is empty the app
              // name is used in the listening_to message.
              case MENU_GROUP_SHARE:
                  if (shareEnabled) {
                      Intent intent = null;
                      if (playlist != null) {
                          AudioItem selected = playlist.getItem(position);
                          if (selected != null) {
                              String text = buildNowPlayingText(selected);
                              if (text.length() == 0) {
                                  text = getString(R.string.listening_to, AppInfo.getAppName(this, shareTarget));
                              }
                              intent = new Intent(Intent.ACTION_SEND);
                              intent.setType("text/plain");
                              intent.putExtra(Intent.EXTRA_TEXT, text);
                          }
                          else {
                              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                          }
                      }
                      else {
                          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                      }
                      if (intent != null) {
                          startActivity(intent);
                      }
                  }
                  break;
              default:
                  return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Audioplayer_1588187493_979dcc2e66_activity_title);
        return activityTitle;
    }

    // Finishes a lookup: the task and item fields are cleared at once so state saving no longer
    // reports a lookup, and the dialog work is posted to the handler so it runs on the activity's
    // thread.
    void showTrackInfoDialog(final AudioItem item, final LookupResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // No result, or the shared empty result, leaves only the item title.
                    if (result == null || result == LookupResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // Song details follow the item title after a blank line, e.g. "Title", two
                        // separators, then the details.
                        String lineSeparator = System.getProperty("line.separator");
                        String details = result.getSongTitle();
                        if (details.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + details;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline (status non-zero means online), current
                        // and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    // True when the uri is non-null and differs from lastBadHtml; a null uri gives false.
    private boolean differsFromLastBadHtml(String resourceIdentifier) {
        boolean different = (resourceIdentifier != null
                && !resourceIdentifier.equals(lastBadHtml));
        return different;
    }

    // Managed dialogs are built here once per id and reused until removeDialog; the progress
    // dialog is always removed rather than dismissed, so it is rebuilt next time.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        Context context;
        LayoutInflater inflater;
        switch(id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case DIALOG_TRACK_INFO:
                context = this;
                inflater = LayoutInflater.from(context);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear showingTrackInfo, so the saved state no longer
                    // reopens the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and clears the pending
                // item, so a later showing does not resume it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    // Fills the track-info view from the trackInfo fields, or starts the lookup before the
    // progress dialog shows.
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
        case DIALOG_TRACK_INFO:
            // Each of the artist, album, year, stream and description sections appears, heading
            // and divider included, only when its text is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = trackInfoTitle;
                    // An empty or missing title shows track_has_no_title.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the pending layout pass,
                            // restoring the offset saved before recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Picks the lookup by item kind: live streams get a MetadataTask unless their uri
            // equals lastBadHtml, which shows an empty result at once; assets read an
            // AssetFileDescriptor; other items go to FileInfoTask with the uri.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audioplayer_1588187493_979dcc2e66$16(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfoDialog(item, LookupResult.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new Audioplayer_1588187493_979dcc2e66$17(this, item);
                    final boolean isAsset = item.isAsset();
                    if (isAsset) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // Asset names are prefixed with the playlist folder when one is set,
                            // e.g. folder "music" and uri "a.mp3" open "music/a.mp3".
                            String fileName = item.uri;
                            String filePath = playlist != null ? playlist.folder : null;
                            if (filePath != null && !"".equals(filePath)) {
                                fileName = filePath + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1588187493_979dcc2e66$18(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // No pending item, e.g. after recreation without a lookup, so the progress dialog
                // is removed on the next pass of the message loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean detail = false;
        return detail;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return materialChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Checks the submenu entries that match the current modes: any shuffle mode other than
    // SEQUENTIAL checks "on", and unknown repeat modes fall to "off".
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItemMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleItemMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleItemMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleModeSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItemMenu = menu.findItem(R.id.repeat_mode);
        if (repeatItemMenu != null) {
            SubMenu repeatModeSubMenu = repeatItemMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatModeSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // The share item is pinned to the toolbar only when shareInToolbar is set and removed
    // otherwise; the refresh item is kept only for expandable playlists, and a refresh requested
    // earlier is shown now.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Returns true for handled items; the shuffle entries return false on purpose so the
    // superclass also sees them.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean modeChanged;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            modeChanged = true;
            break;
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            modeChanged = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                modeChanged = true;
            } else {
                modeChanged = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                modeChanged = true;
            } else {
                modeChanged = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                modeChanged = true;
            } else {
                modeChanged = false;
            }
            break;
        case R.id.share:
            String shareText = "";
            // With a prepared service the text is the listening_to message for the now-playing
            // title, followed by a space and the uri when the item is remote; otherwise it is
            // built from the local current item, and the app name fills in when still empty.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, shareTarget));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            modeChanged = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            modeChanged = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            modeChanged = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            modeChanged = true;
            break;
        default:
            modeChanged = false;
            break;
        }
        return modeChanged || super.onOptionsItemSelected(item);
    }

    // Finishes the storage-permission step with the index stored earlier; only the first result is
    // checked because one permission was requested. The pending fields are cleared whatever the
    // code.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        // Play hands the local list to the service and starts at its current index, 0 without a
        // list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", index);
                intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Fire event.
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist; otherwise only
            // the local cursor moves and the rows are rebound.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles Off → One track → All tracks → Off, showing a message each time.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                // Repeat just the current track
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                // Repeat all tracks
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                // No repeat
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Returning from the write-settings screen resumes the pending action if the grant now holds
    // and both fields are set, or clears them if it does not.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTION_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        applyAudioWithPermission(permissionRequestCode, pendingItemIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Builds "title (album, artist, year)" with only present parts, e.g. title "Song", album "A",
    // artist "B", no year gives "Song (A, B)". With no metadata the bare title is used. Remote
    // items get a space and the uri appended; with no title the uri alone is used. The result is
    // always wrapped in listening_to, even when empty.
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasADA = hasAlbum || hasArtist || hasYear;
                String metata = title + " (";
                if (hasADA) {
                    if (hasAlbum) {
                        metata += album;
                        if (hasArtist) {
                            metata += ", " + artist;
                        }
                        if (hasYear) {
                            metata += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            metata += artist;
                            if (hasYear) {
                                metata += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                metata += year;
                            }
                        }
                    }
                    metata += ")";
                    title = metata;
                }
                nowPlayingText = title;
                if (item.isRemote()) {
                    String uri = item.uri;
                    if (title.length() > 0) {
                        uri = " " + uri;
                    }
                    nowPlayingText += uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    // For expandable playlists the manager's status decides the reload: expanded lists are
    // expanded again, saved ones reloaded with the one-day limit.
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1588187493_979dcc2e66_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    // Sets up controls and list, restores the track-info and refresh state, then obtains the
    // playlist. When the manager is idle, expandable playlists are loaded from the save and others
    // are built directly from the track resources; when it is already busy, only the expandable
    // flag and the refresh progress are restored.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1588187493_979dcc2e66_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With no inflated id set, the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton indicatorShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setOnClickListener(this);
        }
        ImageButton indicatorRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareTarget == -1) {
            shareTarget = AppInfo.getAppNameResId(this);
        }

        boolean showingInfo;
        if (savedInstanceState != null) {
            // A saved pending item also counts as showing info, which changes the maximum age
            // passed to loadPlaylist below.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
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
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreation does not replay the same request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        if (!Audioplayer_1588187493_979dcc2e66_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1588187493_979dcc2e66_track_types,
                    R.array.Audioplayer_1588187493_979dcc2e66_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: no info dialog open or pending gives the one-day limit; otherwise 0 is
                // passed as the maximum age.
                loadPlaylist(!showingTrackInfo && !showingInfo ? MAX_PLAYLIST_AGE_MILLISECS : 0L);
            }
            else {
                // Non-expandable tracks are built synchronously from the four resource arrays and
                // shown without a manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audioplayer_1588187493_979dcc2e66/playlist_34";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audioplayer_1588187493_979dcc2e66_track_files,
                        R.array.Audioplayer_1588187493_979dcc2e66_track_titles,
                        R.array.Audioplayer_1588187493_979dcc2e66_track_descriptions,
                        R.array.Audioplayer_1588187493_979dcc2e66_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags; after recreation they come from saved
                // state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1588187493_979dcc2e66_track_types,
                        R.array.Audioplayer_1588187493_979dcc2e66_track_files);
            }
            if (Audioplayer_1588187493_979dcc2e66_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Receives SetRingtoneService results; both actions are accepted and need no further handling
    // here.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was successfully set
            }
            else if ("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receives playlist manager results and installs each new list as the local playlist, keeping
    // the current shuffle and repeat modes.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: true when the service is bound and
                // either has no list or holds the same playlist as the old local one. Example: a
                // service with no list gives true, one playing another playlist gives false.
                boolean serviceOwnsPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audioplayer_1588187493_979dcc2e66_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // After the swap the service is reconciled, the view and indicators are
                    // refreshed and the list is saved; a service that owned the old list is then
                    // pointed at the new one.
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (serviceOwnsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded from a saved playlist, expand it.
                expandPlaylist();
            }
            else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case except that nothing is saved here, since the expand
                // request asked the manager to save, and the refresh progress is hidden.
                boolean serviceOwnsPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the expanded playlist
                final Playlist expandedPlaylist = Audioplayer_1588187493_979dcc2e66_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (serviceOwnsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding error needs handling, to stop the refresh progress; valueOf
                // throws on a status name that is not a PlaylistStatus.
                String status = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus value = PlaylistStatus.valueOf(status);
                    switch (value) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Applies playback-service broadcasts to the controls, ignoring all of them while the service
    // plays another playlist.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Make sure the track is part of this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
                intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState value = AudioService.PlaybackState.valueOf(stateValue);
                switch (value) {
                    // Preparing already shows the pause button and resets progress, so the
                    // controls react before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped track clears the title unless the no_track placeholder is
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds the rows so their playback marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a stopped service with a real title showing blanks
                // it instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Binds both services, registers the three local receivers once each, then refreshes the
    // controls.
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // BIND_AUTO_CREATE creates the service when it is not running; the START action
                // and player type 0 go with the binding intent.
                Intent intent = new Intent("net.ixlerel.dev28822.app708857.audio.action.START", null, this, AudioService.class);
                intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588187493_979dcc2e66.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    // Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    // cache sync, unbinds, unregisters the receivers and drops cached views so they are looked up
    // again on return.
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1588187493_979dcc2e66_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so restoreListScroll finds it after any
        // return.
        saveListState();
        retainingConfig = false;
    }

    // Stores the pending lookup item, the live scroll offset of the info dialog and all dialog
    // text, so onCreate can rebuild the dialog or restart the lookup.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears it.
        retainingConfig = true;
        Object nonConfigInstance = super.onRetainCustomNonConfigurationInstance();
        return nonConfigInstance;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Cancels a running lookup so its callback does not reach a destroyed activity's dialogs.
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    // A background color of -1 means none; otherwise the music controls take the toolbar color.
    // The text color is passed on to applyToolbarTheme.
    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    // Sets defaultTint from the given color, or from the toolbar theme's text color when -1, and
    // themeTint to the theme's inactive variant of it. Buttons, title and times use defaultTint;
    // the shuffle and repeat indicators start in the dimmer themeTint and switch to full tint when
    // active.
    private void applyToolbarTheme(int newTextColor) {
        if (newTextColor == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                Context themeStyle = ThemeUtils.getThemedContext(this, themeAttr);
                newTextColor = ThemeUtils.getTextColor(themeStyle);
                defaultTint = newTextColor;
            }
        }
        else defaultTint = newTextColor;
        themeTint = defaultTint;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            Context themeStyle = ThemeUtils.getThemedContext(this, themeAttr);
            themeTint = ThemeUtils.getInactiveColor(themeStyle, defaultTint);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultTint);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(defaultTint);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(defaultTint);
        }
    }

    // True only when the cache service is bound, the name is non-empty and a file exists at the
    // path it reports.
    private boolean hasCachedFile(String filename) {
        boolean has = false;
        if (audioCacheService != null && filename != null && filename.length() > 0) {
            String filePath = audioCacheService.getItemPath(filename);
            File file = new File(filePath);
            has = file.exists();
        }
        return has;
    }

    // Moves the local cursor, then plays only when the adapter has an item there and a service
    // exists. A fresh title view is looked up afterwards. If the service is not bound, the play
    // intent is also used to bind, and onServiceConnected refreshes the controls.
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    // Reconciles cache entries with cache settings and the playback service in the background;
    // owner must be set before execute. The Boolean result tells onPostExecute whether any row
    // changed.
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1588187493_979dcc2e66 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean keepDownloaded = CacheSettings.isCacheEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another playlist, so
                    // isSameAs matches no row.
                    AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String itemPath = playlistItem.uri;
                        boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                        if (owner.audioCacheService.isItemLoaded(itemPath)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(itemPath);
                            // A cached flag is kept only when downloads are kept and the file
                            // still exists; otherwise it is cleared.
                            if (cacheItem.cached) {
                                boolean unflag = true;
                                if (keepDownloaded) {
                                    if (owner.hasCachedFile(itemPath)) {
                                        unflag = false;
                                    }
                                }
                                if (unflag) {
                                    owner.audioCacheService.setItemFlag(itemPath, false);
                                    changed = true;
                                }
                            }
                            else {
                                // A downloaded but unflagged entry is flagged when the file is
                                // kept, or reset to NONE otherwise.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloaded && owner.hasCachedFile(itemPath)) {
                                        owner.audioCacheService.setItemFlag(itemPath, true);
                                    } else {
                                        owner.audioCacheService.setItemState(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            // With auto-download on, queued downloadable non-stream items start
                            // downloading.
                            if (prefetchEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                // If the item is queued, start downloading it.
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(playlistItem.uri);
                                }
                            }
                            else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentItem)) {
                                owner.audioCacheService.setItemState(itemPath, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's state mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (playingThisPlaylist && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemState(itemPath, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemState(itemPath, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else {
                                if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(itemPath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the cached flags and downloaded states are
                    // reconciled; kept cached files are skipped without counting as a change.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String itemPath = audioItem.uri;
                        if (owner.audioCacheService.isItemLoaded(itemPath)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(itemPath);
                            if (cacheItem.cached) {
                                if (keepDownloaded && owner.hasCachedFile(itemPath)) {
                                    continue;
                                }
                                owner.audioCacheService.setItemFlag(itemPath, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepDownloaded && owner.hasCachedFile(itemPath)) {
                                    owner.audioCacheService.setItemFlag(itemPath, true);
                                }
                                else {
                                    owner.audioCacheService.setItemState(itemPath, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            Boolean result = Boolean.valueOf(changed);
            return result;
        }

        /**
         * Rows are rebound only when the task ran to completion and reported a change.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean isCancelled = isCancelled();
            Boolean changed = (Boolean) result;
            if (!isCancelled) {
                if (changed.booleanValue() && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
