/*
 * Runs an audio player screen. It builds or loads a playlist, shows it in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for cached files, and mirrors playback in the
 * seek bar, time labels, title and play/pause buttons. A playlist comes either straight from
 * resource arrays or, when expandable, from the playlist manager service; PlaylistManagerReceiver
 * applies that service's results and pushes them into the player through syncServicePlaylist.
 * AudioServiceReceiver reacts to player broadcasts only while the service plays this screen's
 * list. Bindings and receivers are set up in onStart and released in onStop, so the fields holding
 * them are meaningful only between those two calls.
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

public class Audioplayer_1588172662_8b81c169b4 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener{

    private static boolean initialized = true;
    /**
     * Shared by all instances of this screen; in the shown code it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Last text passed to setTrackTitle, kept even before the title view exists. It is saved in
     * the instance state, and it is compared with the no_track string to decide whether a Stopped
     * state or an empty now-playing text should blank the title.
     */
    private String statusText;
    /**
     * Asks for track 0 to start once both the list and the service are available. onCreate sets it
     * to false, and refreshList and onServiceConnected clear it after one attempt.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * Swatch colour received in onToolbarSwatchReady and used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * The list this screen shows. It can differ from the list the service plays, which is why most
     * playback actions first compare the two with isSamePlaylist.
     */
    private Playlist currentPlaylist;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy.
     * onServiceDisconnected only clears serviceBound, so a non-null value here does not prove the
     * binding is still live.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
     * share texts use it as a fallback.
     */
    int appNameRes = -1;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) waiting for a permission result, paired
     * with pendingItemIndex below. Both are -1 when nothing is pending, and every path that
     * finishes or drops a request resets them together.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Both receivers are null while unregistered. onStart creates one only when its field is null,
     * and onStop unregisters it and nulls the field, so a receiver is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Feature switches for context and options menu entries. All start true, and nothing in the
     * shown code changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Toggled by the blink runnable so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates the activity, which is
     * the UI thread, so runnables posted here can safely touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Becomes true in onServiceConnected and is cleared in onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    /**
     * Stops a second bindService call while a bind has been requested but not yet connected.
     * onStop clears it only when serviceBound was true.
     */
    private boolean bindPending = false;
    private SeekBar seekBar;
    /**
     * Display rotation captured at the end of onCreate. It stays -1 when no default display is
     * returned.
     */
    private int lastRotation = -1;
    /**
     * Set when startRefreshing runs before the options menu exists; onCreateOptionsMenu replays
     * the spinner when it sees this flag.
     */
    private boolean progressWhenReady;
    /**
     * True for expandable playlists. It decides whether onCreateOptionsMenu keeps or removes the
     * refresh item. It is saved and restored with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Whether the track arrays describe a playlist that the manager must expand; it selects
     * between the load path and the build-from-resources path in onCreate and gates saving in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Track info dialog state, kept both in these fields and in the saved bundle so dialog 2 can
     * be rebuilt with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the moment the lookup is requested
     * until applyTrackInfo or a cancel clears it. onCreate treats a restored non-null value as a
     * lookup still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Compared with a live stream's uri before a metadata lookup is started. Being volatile, a
     * value written on any thread is visible to the UI thread that reads it in
     * isDifferentFromLastBad.
     */
    volatile String lastBadHtml;
    /**
     * Set by cacheConnection. The service reference is used only while it is non-null, and
     * cacheSession is dropped when the cache service disconnects.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSession cacheSession;

    public Audioplayer_1588172662_8b81c169b4() {}

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audioplayer_1588172662_8b81c169b4_activity_title);
    }

    /**
     * Delegates to the shared helper, passing the fixed key "material".
     */
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names of screens that can act as this screen's parent, read from a string array
     * resource.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues or drops a ringtone-type request after the user returns from the system
     * write-settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one passed by requestWriteSettingsPermission. The result code is
        // ignored; canWriteSettings asks the system directly whether the permission is now held.
        // If it is held and a request is pending, the storage permission step runs next. If it is
        // not held, the pending request is dropped.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestType != -1 && pendingItemIndex != -1)
                    ensureStoragePermission(pendingRequestType, pendingItemIndex);
            }
            else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        // Reached for every request code, so the base class still receives the results it started
        // itself.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isPlayingCurrentList() {
        // True only when the service exists, a list is shown and the service's list is the same
        // playlist. Receivers, buttons and the seek bar use it so that playback of another list
        // does not drive this screen's UI.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Lowercases "Audio" and appends "_event", which always gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 the permission is granted at install time, so the result stays true. From API
     * 23 on, Settings.System.canWrite asks the system for this app.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= 23)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * Defaults to true when no TelephonyManager is returned. Otherwise a device reporting
     * PHONE_TYPE_NONE, such as a tablet without a cellular radio, counts as not a phone.
     */
    private boolean isPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(manager != null)
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Maps the sound types 1, 2 and 4 to display names. The request type 3 (alarm) is converted to
     * 4 before it reaches here, so passing a raw request type of 3 throws
     * IllegalArgumentException.
     */
    private String getSoundName(final int soundType) {
        String result;
        switch(soundType) {
            case 2:
            {
                result = this.getString(R.string.notification_sound);
                break;
            }
            case 4:
            {
                result = this.getString(R.string.alarm_sound);
                break;
            }
            case 1:
            {
                result = this.getString(R.string.ringtone);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // type is the request type (1 ringtone, 2 notification, 3 alarm); alarm maps to sound type 4
    private void ensureStoragePermission(final int type, final int itemIndex) {
        // Stored first because the permission callback receives only the request code;
        // onRequestPermissionsResult takes the item index from these fields.
        pendingRequestType = type;
        pendingItemIndex = itemIndex;
        // Without the storage permission the method returns early. The action then resumes in
        // onRequestPermissionsResult, which receives the request type as its request code.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // pending values are cleared when the rationale is declined or cancelled
                showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses pendingRequestType (1, 2 or 3) as the request code,
                                        // so the result can be mapped back to a sound type.
                                        ActivityCompat.requestPermissions(Audioplayer_1588172662_8b81c169b4.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // No rationale is needed here, so the permission is requested straight away with the
            // type as request code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }
        // Permission already held: the request type is mapped to a sound type and applied at once.
        // For example, type 3 (alarm) calls setSound with 4.
        switch(type) {
            case 1: {
                setSound(itemIndex, 1);
                break;
            }
            case 2: {
                setSound(itemIndex, 2);
                break;
            }
            case 3: {
                setSound(itemIndex, 4);
                break;
            }
            default:
                break;
        }
        // Cleared after acting, so a later write-settings result cannot repeat the request.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks in order: mounted external storage, a shown list, a valid index with an item, that
     * the item is not a live stream, and that a ringtone is set only on a phone. Each failed check
     * shows a toast naming the sound type. When every check passes, the item is handed to
     * SetRingtoneService, and no result is awaited here.
     */
    private void setSound(final int itemIndex, final int soundType) {
        if(isExternalStorageMounted()) {
            if(currentPlaylist != null) {
                AudioItem selectedItem = null;
                if(currentPlaylist.isValidIndex(itemIndex))
                    selectedItem = currentPlaylist.getItem(itemIndex);
                if(selectedItem != null) {
                    // Live streams have no file that could become a sound, so they are refused
                    // with the sound name in the message.
                    if(selectedItem.type.isLiveStream()) {
                        final Toast toast = Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundName(soundType)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        // Only the ringtone type (1) is blocked on devices without telephony;
                        // notification and alarm sounds are still allowed there.
                        if(!isPhone() && soundType == 1) {
                            final Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else {
                            // The service receives the item, the playlist's folder and the sound
                            // type as extras under these exact keys.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else {
                    final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                final Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            final Toast toast = Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Records the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50, and its result comes back through onActivityResult. Cancel,
     * back or an outside touch clears the pending values. Callers pass request types 1 to 3 as the
     * first argument.
     */
    private void requestWriteSettingsPermission(final int soundType, final int itemIndex) {
        pendingRequestType = soundType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.ixlerel.dev28822.app708857"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. A
     * dismissal that presses no button goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Handles results of the storage requests started by ensureStoragePermission. Request codes 1
     * to 3 map to sound types 1, 2 and 4; for example, code 3 (alarm) becomes 4. An empty result
     * array or a denial does nothing. All other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        int soundType;
        switch(requestCode) {
            case 1:
            case 2:
            case 3: {
                // Starts at -1 and is always overwritten, because only codes 1 to 3 reach this
                // inner switch.
                soundType = -1;
                switch(requestCode) {
                    case 3: {
                        soundType = 4;
                        break;
                    }
                    case 2: {
                        soundType = 2;
                        break;
                    }
                    case 1: {
                        soundType = 1;
                        break;
                    }
                }
                // if request is cancelled, the result arrays are empty
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingItemIndex, soundType);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset for every request code, including codes handed to the base class, so no stale
        // request survives any permission result.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the uri for
     * remote items, and wraps the result in the listening_to format. Example: title "Song", no
     * album, artist "Band", year "1999" gives "Song (Band, 1999)". Without a title the uri alone
     * is used. With neither, the format receives an empty string.
     */
    private String describeItem(final AudioItem selectedItem) {
        String desc = "";
        if(selectedItem != null && selectedItem.title != null && selectedItem.title.length() > 0) {
            desc = selectedItem.title;
            final String album = selectedItem.album;
            final String artist = selectedItem.artist;
            final String year = selectedItem.year;
            final boolean albumSet = album != null && album.length() > 0;
            final boolean artistSet = artist != null && artist.length() > 0;
            final boolean yearSet = year != null && year.length() > 0;
            // The parentheses are added only when at least one of album, artist or year is
            // present, so a bare title gets no empty "()".
            if(albumSet || artistSet || yearSet) {
                desc += " (";
                if(albumSet) {
                    desc += album;
                    if(artistSet) {
                        desc += ", " + artist;
                        if(yearSet)
                            desc += ", " + year;
                    }
                    else if(yearSet)
                        desc += ", " + year;
                }
                else if(artistSet) {
                    desc += artist;
                    if(yearSet)
                        desc += ", " + year;
                }
                else if(yearSet)
                    desc += year;
                desc += ")";
            }
            // Remote items also carry their uri, so the shared text points at where the track can
            // be found.
            if(selectedItem.isRemote())
                desc += (desc.length() > 0 ? " " : "") + selectedItem.uri;
        }
        else if(selectedItem != null && selectedItem.uri != null && selectedItem.uri.length() > 0)
            desc = selectedItem.uri;
        // Applied in every branch, including when desc is still empty.
        desc = this.getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * Uses the audio_main layout; onCreate depends on its music_controls stub, buttons and
     * recycler view.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views, restores saved dialog and menu state, then obtains the playlist. It loads a
     * saved file through the manager, builds the list from resources, or only refreshes the UI
     * while the manager is busy. It ends with the volume stream, ad bar, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True when a track info lookup was running before recreation; in that case the day-old
        // reload below is replaced by a reload with age 0.
        boolean inprogressTrackInfo = false;
        super.onCreate(savedInstanceState);
        // Fetched before onStart runs, because onStart registers every receiver through this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audioplayer_1588172662_8b81c169b4_activity_title);
        // The controls are inflated in place of the stub. NO_ID keeps the inflated view's own id,
        // so later lookups such as R.id.music_controls still find it.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View stubChild = stub.inflate();
            if(stubChild == null)
                stub.setVisibility(View.GONE);
        }
        // Buttons are looked up here and again lazily in updatePlayPauseButtons, so either may run
        // first.
        if(playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
        if(prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)this.findViewById(R.id.next);
        if(next != null)
            next.setOnClickListener(this);
        ImageButton indicatorShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);
        ImageButton indicatorRepeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);
        // The layout must contain the recycler view: it is used here and in later methods without
        // a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if(appNameRes == -1)
            appNameRes = AppInfo.getAppNameResId(this);
        // Keys must match those written in onSaveInstanceState. Missing keys fall back to false,
        // null or 0.
        if(savedInstanceState != null) {
            // restore from saved instance state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            inprogressTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplied at once, so the title shows the saved text before the service connects and
            // refreshPlayerUi runs.
            if(statusText != null)
                setTrackTitle(statusText);
            // These flags are restored here; when the manager is still loading, the branch below
            // keeps them.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        Intent intent = this.getIntent();
        // AutoPlayTrack is read only on first creation, so recreating the screen after rotation
        // does not restart a track.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // While the playlist manager is idle, an expandable list is loaded from its saved file;
        // otherwise the list is built directly from the four resource arrays.
        if (!Audioplayer_1588172662_8b81c169b4_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588172662_8b81c169b4_track_types, R.array.Audioplayer_1588172662_8b81c169b4_track_files);
            if(playlistExpandable) {
                // Expandable lists keep the refresh menu item.
                refreshNeeded = true;
                // a day-old playlist is reloaded, unless track info is being shown or fetched
                loadPlaylist(!showingTrackInfo && !inprogressTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
            }
            else {
                // Non-expandable list: built synchronously with the saved shuffle and repeat modes
                // and this class as owner, then shown through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1588172662_8b81c169b4/playlist_27";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audioplayer_1588172662_8b81c169b4_track_files, R.array.Audioplayer_1588172662_8b81c169b4_track_titles, R.array.Audioplayer_1588172662_8b81c169b4_track_descriptions, R.array.Audioplayer_1588172662_8b81c169b4_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                currentPlaylist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // playlist manager is working, only refresh UI
            if(savedInstanceState == null) {
                // Only a first creation recomputes these flags here; after recreation the restored
                // values stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588172662_8b81c169b4_track_types, R.array.Audioplayer_1588172662_8b81c169b4_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the manager is still expanding, the refresh spinner is shown again.
            if (Audioplayer_1588172662_8b81c169b4_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // Hardware volume keys change the music stream while this screen is in front.
        int streamType = AudioManager.STREAM_MUSIC;
        this.setVolumeControlStream(streamType);

        // The ad bar is loaded here and again in onDelayedAdLoad.
        LinearLayout contentAdBar = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdBar);

        // If getDefaultDisplay returns null, lastRotation keeps -1.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // -1 makes applyColors resolve the active colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Chooses the active colour (the given one, or with -1 the toolbar theme's text colour) and
     * derives an inactive colour from it when a toolbar theme exists; otherwise the inactive
     * colour equals the active one. Play, pause, prev, next and the three text views get the
     * active colour. The shuffle and repeat indicators start inactive, and updateShuffleIcon and
     * updateRepeatIcon recolour them later.
     */
    private void applyColors(int activeColor) {
        ImageView imageView;
        final int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // When -1 is passed and no toolbar theme resolves, the previous activeColor is kept, which
        // is the field's initial value until a real colour arrives.
        if(activeColor == -1) {
            if(toolbarThemeRes != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                this.activeColor = activeColor;
            }
        }
        else
            this.activeColor = activeColor;
        inactiveColor = this.activeColor;
        if(toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), this.activeColor);
        }
        imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Turns player broadcasts into UI updates. Each broadcast is ignored unless the service is
     * playing this screen's list, so another list's state, text, position or errors never reach
     * these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        AudioServiceReceiver() {}

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audioplayer_1588172662_8b81c169b4.this.isPlayingCurrentList())
                return;
            // The state extra is parsed with valueOf, so a missing or unknown name throws instead
            // of being skipped.
            if("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
                intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                RecyclerView.Adapter adapter;
                switch(state) {
                    // Preparing: the title is refreshed from the service, the pause button shows,
                    // blinking stops, and the position resets to 0:00.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Playing: refreshPlayerUi re-reads duration and position and starts the
                    // one-second progress loop, then the buttons and blink state are set.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Stopped: seekBar may have been nulled by onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)Audioplayer_1588172662_8b81c169b4.this.findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        Audioplayer_1588172662_8b81c169b4.this.stopBlinking();
                        // The title is blanked unless it already shows the no_track text.
                        if(Audioplayer_1588172662_8b81c169b4.this.statusText != null && !Audioplayer_1588172662_8b81c169b4.this.statusText.equals(Audioplayer_1588172662_8b81c169b4.this.getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Paused: the play button shows and the current-time label starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkController != null)
                            blinkController.start();
                        break;
                    default:
                        break;
                }
                // Rows reflect playback state, so the whole list is redrawn after any state
                // change, including ones without a branch.
                adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and the title is not already no_track, matching how the Stopped branch
                // clears the title.
                String newText = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
                if(newText == null || newText.length() == 0) {
                    newText = Audioplayer_1588172662_8b81c169b4.this.getString(R.string.no_track);
                }
                else {
                    if(Audioplayer_1588172662_8b81c169b4.this.audioService != null && Audioplayer_1588172662_8b81c169b4.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audioplayer_1588172662_8b81c169b4.this.statusText != null && !Audioplayer_1588172662_8b81c169b4.this.statusText.equals(Audioplayer_1588172662_8b81c169b4.this.getString(R.string.no_track)))
                        newText = "";
                }
                setTrackTitle(newText);
            }
            else if("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra is used directly as seek bar progress and formatted as the current
                // time; 0 is used when the extra is missing.
                if(seekBar != null) {
                    final int newMax = intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newMax);
                    setCurrentTime(TimeFormatter.format(newMax));
                }
            }
            else if("net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
                // A message, when present, replaces the title; the buttons and seek bar are left
                // as they are.
                String message = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
                if(message != null) {
                    Audioplayer_1588172662_8b81c169b4.this.setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        SetRingtoneReceiver() {}

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces currentPlaylist,
     * keeps the screen's shuffle and repeat modes, is handed to the service and shown. NOT_LOADED
     * starts an expansion from resources, and an expansion error stops the spinner. PLAYLIST_SAVED
     * is registered in onStart but has no branch here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        PlaylistManagerReceiver() {}

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if("net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean multiList;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;
                // True when the service has no list or is already playing the shown one. Only then
                // does the new list replace the service's list below, so playback of a different
                // list is left alone.
                multiList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // Read before currentPlaylist is replaced, because getShuffleMode and
                // getRepeatMode can fall back to the current list.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The result is taken from the manager's static getter, not from the intent
                // extras.
                newPlaylist = Audioplayer_1588172662_8b81c169b4_PlaylistManager.getLastPlaylist();
                if(newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list back through the manager, which also stores it as the
                    // manager's last playlist.
                    savePlaylist();
                    if(multiList) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // If the service is paused on this list, blinking restarts as it does after a
                    // fresh service connection.
                    if(audioService != null && isPlayingCurrentList() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if("net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if("net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the LOADED branch, except that the list is not saved here and
                // the refresh spinner stops afterwards.
                boolean multiList;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;
                multiList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audioplayer_1588172662_8b81c169b4_PlaylistManager.getLastPlaylist();
                if(newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(multiList) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a new list was returned.
                stopRefreshing();
            }
            else if("net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra does nothing. A present one is parsed with valueOf, so an
                // unknown name throws.
                String statusName = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    switch(PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            // only expanding errors are handled
                            stopRefreshing();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // hands the new playlist to the service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service there is nothing to sync; onServiceConnected hands the list over
        // instead when the binding arrives.
        if(audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if(audioPlaylist != null) {
                Playlist.prepare();
                // The service is left untouched when its list neither matches the shown list nor
                // is the same playlist as the new one, because it is then playing something
                // unrelated.
                if(!audioPlaylist.matches((Object)currentPlaylist)) {
                    if(!audioPlaylist.isSamePlaylist(newPlaylist))
                        return;
                }
                // The service's index is kept only if it still points at the item the service is
                // playing. Otherwise the item is searched in the new list with indexOf, then by
                // uri; for example, a reloaded list whose items are new objects but carry the same
                // uris is still matched.
                int newIndex = audioPlaylist.getCurrentIndex();
                if(newIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        newIndex = newPlaylist.indexOf(currentItem);
                        if(newIndex == -1)
                            newIndex = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        newIndex = -1;
                }
                // An index of -1 or one outside the new list leaves the new list's own current
                // index in place.
                if(newPlaylist.isValidIndex(newIndex))
                    newPlaylist.setCurrentIndex(newIndex);
                // The new list takes over the service's playback state, so its rows show the same
                // state as before the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all, which makes the new list its first
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Puts the shown list in the manager's static slot, then starts the SAVE action. The intent
     * carries only the file name, which must equal the one used by loadPlaylist and
     * expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1588172662_8b81c169b4_PlaylistManager.class);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588172662_8b81c169b4_playlist.json");
        Audioplayer_1588172662_8b81c169b4_PlaylistManager.setLastPlaylist(currentPlaylist);
        this.startService(intent);
    }

    /**
     * With no refresh item yet, progressWhenReady stays true and onCreateOptionsMenu replays this
     * call. With the item present, its action view expands at once and the flag is cleared.
     */
    private void startRefreshing() {
        this.progressWhenReady = true;
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            this.progressWhenReady = false;
        }
    }

    /**
     * Also clears progressWhenReady, so a spinner requested before the menu existed is not
     * replayed later.
     */
    private void stopRefreshing() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Exactly one of play and pause is visible when both buttons exist. A playing request counts
     * only when the service plays this screen's list, so playback of another list shows the play
     * button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && Audioplayer_1588172662_8b81c169b4.this.isPlayingCurrentList();
        if(playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        if(playButton != null) {
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if(pauseButton != null) {
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the label visible again, because the blinker may stop during an invisible phase. It
     * does nothing until currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if(blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time label; blinkVisible holds the visibility to apply on the
     * next tick.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(Audioplayer_1588172662_8b81c169b4.this.currentTimeView != null) {
                Audioplayer_1588172662_8b81c169b4.this.currentTimeView.setVisibility(Audioplayer_1588172662_8b81c169b4.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audioplayer_1588172662_8b81c169b4.this.blinkVisible = !Audioplayer_1588172662_8b81c169b4.this.blinkVisible;
            }
        }
    });

    /**
     * Shows the service's position and reposts itself on the seek bar every 1000 ms while the
     * service reports playing. A pause or stop ends the chain after the next tick. refreshPlayerUi
     * starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is available; the bar is given -1 and the label
                    // reads 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The view is looked up lazily and kept for later calls.
     */
    private void setCurrentTime(String timeMsg) {
        if(currentTimeView == null)
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(timeMsg);
    }

    /**
     * Looked up lazily like the current-time view.
     */
    private void setTotalTime(String timeMsg) {
        if(totalTimeView == null)
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(timeMsg);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text can still be saved and
     * compared.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * False for null; otherwise true unless the value equals lastBadHtml. In onPrepareDialog a
     * live stream whose uri equals lastBadHtml skips the network lookup.
     */
    private boolean isDifferentFromLastBad(final String html) {
        boolean differs = false;
        if(html != null)
            differs = !html.equals(lastBadHtml);
        return differs;
    }

    /**
     * Needs a connected cache service and a non-empty name. The path comes from the service, and
     * existence is then checked on disk.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * For a usable lookup result the title gains the current song after a blank line, and the
     * shoutcast text lists online status (status 0 means offline), current and unique listeners,
     * peak, max and bitrate, one per line. Otherwise only the item title is kept and shoutcast is
     * empty. Artist, album and year are cleared in both cases, so onPrepareDialog hides those
     * sections.
     */
    private void fillTrackInfo(final AudioItem item, final LookupResult result) {
        String shoutcast;
        if(result != null && result != LookupResult.empty()) {
            String br = System.getProperty("line.separator");
            if(result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + br + br + result.getSongTitle();
            else
                trackInfoTitle = item.title;
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br + getString(R.string.metadata_peak_listeners, result.peakListeners) + br + getString(R.string.metadata_max_listeners, result.maxListeners) + br + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task fields at once, then on the UI thread closes progress dialog 3, fills the
     * fields, resets the scroll offset to 0 and shows info dialog 2.
     */
    void applyTrackInfo(final AudioItem item, final LookupResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audioplayer_1588172662_8b81c169b4.this.removeDialog(3);
                    Audioplayer_1588172662_8b81c169b4.this.fillTrackInfo(item, result);
                    Audioplayer_1588172662_8b81c169b4.this.trackInfoScrollY = 0;
                    Audioplayer_1588172662_8b81c169b4.this.showingTrackInfo = true;
                    Audioplayer_1588172662_8b81c169b4.this.showDialog(2);
                    Audioplayer_1588172662_8b81c169b4.this.isDifferentFromLastBad(item.uri);

                }
            });
        }
    }

    /**
     * SHUFFLE tints with the active colour and keeps the current drawable. Every other mode tints
     * with the inactive colour and resets the plain shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            int colorResId;
            switch(shuffleMode) {
                case SHUFFLE: {
                    colorResId = this.activeColor;
                    break;
                }
                case SEQUENTIAL: {
                    colorResId = this.inactiveColor;
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                default: {
                    colorResId = this.inactiveColor;
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
            }
            imageButton.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the shown list and to the service's list, refreshes the icon, saves the
     * mode name under PLAYLIST_MODE, and toasts when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from the freshly
            // shuffled shown list, or when no list is shown. When both fields refer to the same
            // object, it is shuffled only once.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(currentPlaylist != null) {
                    if(!audioPlaylist.hasSameOrder(currentPlaylist))
                        audioPlaylist.shuffle();
                }
                else
                    audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // commit writes synchronously; getSavedShuffleMode reads this key back with
                // SEQUENTIAL as the default.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF gives the inactive colour with the plain repeat icon, ONE_TRACK the active colour with
     * the repeat-one icon, and ALL_TRACKS the active colour with the plain icon. The final
     * setColorFilter decides the tint in every case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            int colorResId;
            switch(repeatMode) {
                case OFF: {
                    colorResId = this.inactiveColor;
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    colorResId = this.activeColor;
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                case ALL_TRACKS: {
                    colorResId = this.activeColor;
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                }
                default: {
                    colorResId = this.inactiveColor;
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
            }
            imageView.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its own setter, unlike shuffle, which is written into
     * its list. The shown list and the REPEAT_MODE preference are updated too, followed by an
     * optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * One Toast is created on first use and reused, so a quick series of mode changes replaces the
     * text instead of queuing several toasts.
     */
    private Toast toast = null;

    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // marker for a colour not yet resolved from the theme
    protected int activeColor = -536870913;
    /**
     * Starts at the same initial value as activeColor until applyColors derives it.
     */
    protected int inactiveColor = -536870913;
    private ImageButton pauseButton;
    private ImageButton playButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and set back to null when the item is
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed by
     * the first refreshList or service connection that finds both a list and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it stores the service, refreshes the UI and restarts blinking if the service is
     * paused on this list. It then reconciles the two playlists, runs any pending auto-play, and
     * finally refreshes the shuffle and repeat icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, IBinder serviceBinder) {
            // The binder is cast to ServiceBinder, and the service is read from its serviceRef.
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if(audioService != null && Audioplayer_1588172662_8b81c169b4.this.isPlayingCurrentList() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinkController != null)
                    blinkController.start();
            }
            if(currentPlaylist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A missing or empty service list is replaced by the shown list without starting
                // playback.
                if(audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already plays this playlist, its object becomes the shown
                    // list and the adapter switches to it, so the screen and the service share one
                    // current index and state.
                    boolean playlistIsSame = currentPlaylist.isSamePlaylist(audioPlaylist);
                    if(playlistIsSame) {
                        currentPlaylist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Example: the service is paused on this list, so multiList is true and
                // canAutoPlay is false; returning to the screen leaves the paused track as it is.
                boolean multiList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !multiList);
                // autoPlayTrack takes priority over autoPlayFirst. Both are cleared even when
                // playback could not start, so auto-play is tried at most once.
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if(autoPlayFirst) {
                    if(canAutoPlay)
                        playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIcon(Audioplayer_1588172662_8b81c169b4.this.getShuffleMode());
            updateRepeatIcon(Audioplayer_1588172662_8b81c169b4.this.getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to the shared cache file, then given this screen's
     * own cache file name through mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1588172662_8b81c169b4_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheService is not cleared here, so cachedFileExists can still call it after a
            // disconnect.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Runs off the UI thread to reconcile each cache record of the shown list with the files on
     * disk and with the player's state. It returns whether anything changed, so onPostExecute
     * redraws only when needed. It reads owner's fields directly, so owner must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1588172662_8b81c169b4 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changes = false;
            Playlist currentList = owner.currentPlaylist;
            if(currentList != null && owner.cacheService != null) {
                // With keepExisting false every file counts as missing, so every cached or
                // downloaded record is reset.
                boolean keepExisting = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(owner.audioService != null) {
                    // The service's current item is used only when the service plays this list;
                    // otherwise nowPlaying is AudioItem.empty().
                    boolean isPlaylist = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked on every pass, so a cancel from onStop ends the loop
                    // early.
                    for(int index = 0, last = currentList.size(); index < last && !isCancelled(); ++index) {
                        AudioItem item = currentList.getItem(index);
                        if(item != null) {
                            String uri = item.uri;
                            boolean nowPlayingTrack = item.isSameAs(nowPlaying);
                            if(owner.cacheService.isItemLoaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A record flagged as cached whose file is gone loses the flag.
                                if(cacheItem.cached) {
                                    boolean exists = keepExisting && owner.cachedFileExists(uri);
                                    if(!exists) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changes = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // items whose downloaded file is gone are reset
                                    boolean exists = keepExisting && owner.cachedFileExists(uri);
                                    // A downloaded record whose file still exists is flagged as
                                    // cached; the change flag is set either way.
                                    if(exists) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    changes = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued item starts downloading when it
                                // is downloadable and not a live stream.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record left PLAYING or STREAMING that is not the service's
                                    // current track on this list is set to STOPPED.
                                    if(!isPlaylist || !nowPlayingTrack) {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }
                            // mirror the service's state on the track it is playing
                            if(isPlaylist && nowPlayingTrack) {
                                // The current track's record becomes STREAMING, PLAYING or PAUSED
                                // to match the service; a stopped service leaves the record
                                // unchanged.
                                if(owner.audioService.isPlaying()) {
                                    if(owner.audioService.isStreaming())
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    changes = true;
                                }
                                else if(owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; each continue skips the change
                    // flag for a record that needed nothing.
                    for(int index = 0, last = currentList.size(); index < last && !isCancelled(); ++index) {
                        AudioItem item = currentList.getItem(index);
                        if(item != null) {
                            String uri = item.uri;
                            if(owner.cacheService.isItemLoaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    boolean exists = keepExisting && owner.cachedFileExists(uri);
                                    if(!exists) {
                                        owner.cacheService.setItemFlag(uri, false);
                                    }
                                    else
                                        continue;
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // items whose downloaded file is gone are reset
                                    boolean exists = keepExisting && owner.cachedFileExists(uri);
                                    if(exists) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;
                                changes = true;
                            }
                        }
                    }
                }
            }
            return changes;
        }

        /**
         * Redraws the list only when the task was not cancelled and reported changes, so a task
         * cancelled in onStop leaves the list alone.
         */
        @Override
        protected void onPostExecute(Boolean changes) {
            if(!isCancelled() && changes && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Order: saved preference, then the shown list, then the service, then SEQUENTIAL.
     * getSavedShuffleMode returns a default whenever preferences exist, so the later fallbacks
     * apply only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if(result == null) {
            if(currentPlaylist != null)
                result = currentPlaylist.shuffleMode;
            else if(audioService != null) {
                result = audioService.getShuffleMode();
            }
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Same fallback order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if(result == null) {
            if(currentPlaylist != null)
                result = currentPlaylist.repeatMode;
            else if(audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from getPreferences, which holds
     * scroll position and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.ixlerel.dev28822.app708857.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            String enumText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(enumText);
        }
        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            // Same rule as above: an unknown stored name throws.
            String enumText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(enumText);
        }
        return result;
    }

    /**
     * Resets the player area to its no-track state unless the service plays this list. Otherwise,
     * once the track is prepared, it sets the bar's max to the duration, shows position and total
     * time, and restarts the progress loop if playing. It also installs the listener that turns
     * user drags into seeks.
     */
    private void refreshPlayerUi() {
        // Looked up again on every call, because onStop nulls seekBar.
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService == null || !isPlayingCurrentList()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so that no row keeps a playing marker once this list is no
                // longer playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing specific is shown yet,
                    // so an error message or custom text survives a refresh.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Position and duration each show 0:00 when the service reports -1; for
                    // example, a duration of -1 still leaves the bar's max as set above.
                    int newMax = audioService.getCurrentPosition();
                    if(newMax != -1) {
                        seekBar.setProgress(newMax);
                        setCurrentTime(TimeFormatter.format(newMax));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    newMax = audioService.getDuration();
                    if(newMax != -1)
                        setTotalTime(TimeFormatter.format(newMax));
                    else
                        setTotalTime("0:00");
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code has fromUser false and is
                        // ignored. During another list's playback a drag moves only the time
                        // label.
                        if(fromUser && Audioplayer_1588172662_8b81c169b4.this.audioService != null) {
                            if(Audioplayer_1588172662_8b81c169b4.this.isPlayingCurrentList())
                                Audioplayer_1588172662_8b81c169b4.this.audioService.seekTo(progress);
                            Audioplayer_1588172662_8b81c169b4.this.setCurrentTime(TimeFormatter.format(progress));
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
            }
        }
    }

    /**
     * Reloads the content ad into the same bar used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdBar = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdBar);
    }

    /**
     * Id 2 is the track info dialog built from audio_track_info; id 3 is an indeterminate progress
     * dialog shown while info is fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the saved state
                                // records the dialog as closed.
                                Audioplayer_1588172662_8b81c169b4.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audioplayer_1588172662_8b81c169b4.this.showingTrackInfo = false;
                            }
                        } )
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the lookup, clears its fields and removes dialog 3,
                        // so the next showDialog(3) builds a fresh one. If no task exists, nothing
                        // happens.
                        if(Audioplayer_1588172662_8b81c169b4.this.trackInfoTask != null) {
                            Audioplayer_1588172662_8b81c169b4.this.trackInfoTask.cancel(true);
                            Audioplayer_1588172662_8b81c169b4.this.trackInfoTask = null;
                            Audioplayer_1588172662_8b81c169b4.this.trackInfoItem = null;
                            Audioplayer_1588172662_8b81c169b4.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or, for dialog 3, starts the lookup for
     * trackInfoItem each time the progress dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                // Skipped when showingTrackInfo is false, so the dialog keeps whatever it showed
                // before.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView infoView;
                    View viewInfo;
                    // An empty title falls back to the track_has_no_title text.
                    infoView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(infoView != null) {
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                            infoView.setText(trackInfoTitle);
                        else
                            infoView.setText(getString(R.string.track_has_no_title));
                    }
                    viewInfo = trackInfoView.findViewById(R.id.artist_heading);
                    View viewLine = trackInfoView.findViewById(R.id.artist_line);
                    infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, shoutcast, description) shows its
                    // heading, divider and text only when its string is non-empty; otherwise all
                    // three are GONE.
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(viewInfo != null)
                            viewInfo.setVisibility(View.VISIBLE);
                        if(viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);
                        if(infoView != null) {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(viewInfo != null)
                            viewInfo.setVisibility(View.GONE);
                        if(viewLine != null)
                            viewLine.setVisibility(View.GONE);
                        if(infoView != null)
                            infoView.setVisibility(View.GONE);
                    }
                    viewInfo = trackInfoView.findViewById(R.id.album_heading);
                    viewLine = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(viewInfo != null)
                            viewInfo.setVisibility(View.VISIBLE);
                        if(viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);
                        if(infoView != null) {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(viewInfo != null)
                            viewInfo.setVisibility(View.GONE);
                        if(viewLine != null)
                            viewLine.setVisibility(View.GONE);
                        if(infoView != null)
                            infoView.setVisibility(View.GONE);
                    }
                    viewInfo = trackInfoView.findViewById(R.id.year_heading);
                    viewLine = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(viewInfo != null)
                            viewInfo.setVisibility(View.VISIBLE);
                        if(viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);
                        if(infoView != null) {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(viewInfo != null)
                            viewInfo.setVisibility(View.GONE);
                        if(viewLine != null)
                            viewLine.setVisibility(View.GONE);
                        if(infoView != null)
                            infoView.setVisibility(View.GONE);
                    }
                    viewInfo = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(viewInfo != null)
                            viewInfo.setVisibility(View.VISIBLE);
                        if(viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);
                        if(infoView != null) {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(viewInfo != null)
                            viewInfo.setVisibility(View.GONE);
                        if(viewLine != null)
                            viewLine.setVisibility(View.GONE);
                        if(infoView != null)
                            infoView.setVisibility(View.GONE);
                    }
                    viewInfo = trackInfoView.findViewById(R.id.description_heading);
                    viewLine = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(viewInfo != null)
                            viewInfo.setVisibility(View.VISIBLE);
                        if(viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);
                        if(infoView != null) {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, restoring
                            // trackInfoScrollY from before recreation; applyTrackInfo sets it to 0
                            // for a newly fetched track.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audioplayer_1588172662_8b81c169b4.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(viewInfo != null)
                            viewInfo.setVisibility(View.GONE);
                        if(viewLine != null)
                            viewLine.setVisibility(View.GONE);
                        if(infoView != null)
                            infoView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // Set by onContextItemSelected before showDialog(3), or restored from the saved
                // state.
                final AudioItem selectedItem = trackInfoItem;
                if(selectedItem != null) {
                    // Live streams whose uri equals lastBadHtml get the dialog at once with an
                    // empty result; other streams start a MetadataTask on the uri.
                    if(selectedItem.type.isLiveStream()) {
                        if(!isDifferentFromLastBad(selectedItem.uri))
                            applyTrackInfo(selectedItem, LookupResult.empty());
                        else {
                            trackInfoItem = selectedItem;
                            MetadataTask task = new MetadataTask(new Audioplayer_1588172662_8b81c169b4$16(this, selectedItem));
                            trackInfoTask = task;
                            task.execute(selectedItem.uri);
                        }
                    }
                    else {
                        // Asset items are opened by descriptor, with the playlist folder prefixed
                        // when set; for example, folder "music" and uri "a.mp3" open
                        // "music/a.mp3". Other items are read by FileInfoTask from their uri.
                        trackInfoItem = selectedItem;
                        final TrackInfoCallback listener = new Audioplayer_1588172662_8b81c169b4$17(this, selectedItem);
                        if(selectedItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = selectedItem.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if(folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                task.execute(descriptor);
                            }
                            catch(IOException e) {
                                // When the asset cannot be opened, the task fields are cleared and
                                // a runnable built with the selected item is posted to the UI
                                // thread.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if(handler != null) {
                                    handler.post(new Audioplayer_1588172662_8b81c169b4$18(this, selectedItem));
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(selectedItem.uri);
                        }
                    }
                }
                else {
                    // With no item to look up, a runnable is posted to the UI thread instead.
                    if(handler != null) {
                        handler.post(new Audioplayer_1588172662_8b81c169b4$19(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the options menu. The share action is kept with its icon or removed, and the refresh
     * item is kept only when refreshNeeded is true.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // A refresh that started before the menu existed is replayed here through
        // progressWhenReady.
        if(refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
                startRefreshing();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries for the current modes each time the menu opens. Any shuffle mode
     * other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            final SubMenu subMenu = shuffleModeItem.getSubMenu();
            if(subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem selectedItem = subMenu.findItem(selectedResId);
                if(selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            final SubMenu subMenu = repeatModeItem.getSubMenu();
            if(subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedResId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ALL_TRACKS: {
                        selectedResId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        selectedResId = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF:
                    default: {
                        selectedResId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem selectedItem = subMenu.findItem(selectedResId);
                if(selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the base class also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuId = item.getItemId();
        switch(menuId) {
            // The scroll position is saved first, because expanding replaces the list and
            // refreshList then restores the saved position.
            case R.id.refresh: {
                this.saveScrollPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String message = "";
                // Share text is the now-playing title, plus the uri for remote items. Without a
                // prepared service, the shown list's current item is described instead; if the
                // text is still empty, the app name is used.
                if(audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
                        message = this.getString(R.string.listening_to, title);
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if(selectedItem != null && selectedItem.isRemote()) {
                        if(message.length() > 0)
                            message += " ";
                        message += selectedItem.uri;
                    }
                }
                else {
                    if(currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                        message = this.describeItem(currentPlaylist.getCurrentItem());
                }
                if(message.length() == 0)
                    message = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            // Shuffle choices are applied, but handled stays false, so the base class also
            // receives them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices need a shown list; without one, handled stays false and the item
                // goes to the base class.
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Always shows the no_current_track toast.
            case R.id.goto_current_track: {
                final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * maxAgeMillis tells the manager how old a saved file may be; onCreate and onRestart pass 24 ×
     * 60 × 60 × 1000 = 86,400,000 ms (one day), and onCreate passes 0 while track info is open or
     * being fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1588172662_8b81c169b4_PlaylistManager.class);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588172662_8b81c169b4_playlist.json");
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts a freshly built list, carrying name, source, modes and owner, into the manager's static
     * slot. It then sends the four resource array ids with the file name and saving turned on, and
     * starts the spinner at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.action.EXPAND",
                null, Audioplayer_1588172662_8b81c169b4.this.getApplicationContext(), Audioplayer_1588172662_8b81c169b4_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1588172662_8b81c169b4/playlist_27";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Audioplayer_1588172662_8b81c169b4.this.getShuffleMode();
        expander.repeatMode = Audioplayer_1588172662_8b81c169b4.this.getRepeatMode();
        expander.ownerClassName = Audioplayer_1588172662_8b81c169b4.this.getClass().getName();
        Audioplayer_1588172662_8b81c169b4_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588172662_8b81c169b4_track_files);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588172662_8b81c169b4_track_titles);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588172662_8b81c169b4_track_descriptions);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588172662_8b81c169b4_track_types);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588172662_8b81c169b4_playlist.json");
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audioplayer_1588172662_8b81c169b4.this.startService(intent);
        startRefreshing();
    }

    /**
     * Scroll position and current track are saved on every pause, before any later teardown.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        this.retaining = false;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is written only while the info
     * dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if(trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
     * For expandable lists, coming back re-expands when the manager's status is EXPANDED, or
     * reloads the day-old file when it is SAVED; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1588172662_8b81c169b4_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the player and cache services and registers the three local receivers, each guarded so
     * it is not bound or registered twice, then refreshes the player UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
        // type travel in the bind intent.
        if(!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("net.ixlerel.dev28822.app708857.audio.action.START",
                    null, Audioplayer_1588172662_8b81c169b4.this, AudioService.class);
            intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Guarded only by cacheBound, so a call while a cache bind is still pending binds again.
        if(!cacheBound) {
            bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED");
            filter.addAction("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED");
            filter.addAction("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED");
            filter.addAction("net.ixlerel.dev28822.app708857.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588172662_8b81c169b4.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before any service connection has arrived, so it usually shows the no-track state
        // first.
        refreshPlayerUi();
    }

    /**
     * Reverses onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels cache sync, unbinds both services, unregisters the receivers, drops
     * cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audioplayer_1588172662_8b81c169b4_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Both views are looked up again lazily after the next onStart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * -1 means no swatch colour. textColor goes through applyColors, where -1 again triggers the
     * theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running track-info lookup and drops the item and service references before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Handles the player control buttons; every playback command is sent to the service as a
     * startService intent.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            // Play hands the shown list to the service first, then starts the play action at the
            // list's current index (0 without a list), so play always switches the service to this
            // screen's list.
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audioplayer_1588172662_8b81c169b4.this, audioService.getClass());
                    intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audioplayer_1588172662_8b81c169b4.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audioplayer_1588172662_8b81c169b4.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev) {
                // Prev and next drive the service when it plays this list; otherwise they only
                // move the shown list's current index and redraw the rows.
                if(isPlayingCurrentList()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audioplayer_1588172662_8b81c169b4.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if(currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if(id == R.id.next) {
                if(isPlayingCurrentList()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audioplayer_1588172662_8b81c169b4.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if(currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and later swaps the list into it, restores the saved
     * scroll, then attempts any pending auto-play once both the list and the service exist.
     */
    private void refreshList() {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null) {
            this.recyclerView
                    .setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1588172662_8b81c169b4));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }
        restoreScrollPosition();
        if(currentPlaylist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean multiList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only while the service is stopped, or paused on another list,
                // so a paused track on this list is not restarted.
                if(audioService.isStopped() || (audioService.isPaused() && !multiList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Nothing is pending, so the method ends here.
                if(!autoPlayFirst)
                    return;
                boolean multiList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !multiList))
                    playTrack(0);
            }
            // Cleared after either branch, so auto-play is attempted once.
            autoPlayFirst = false;
        }
    }

    /**
     * Sets the shown list's index, hands the list to the service and sends the play action with
     * that index. If the service is set but not bound, the same intent is used to bind, and the UI
     * refresh then happens in onServiceConnected.
     */
    private void playTrack(final int index) {
        if(currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        // Nothing is sent when the adapter has no item at the index or no service is set.
        if(selectedItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audioplayer_1588172662_8b81c169b4.this, audioService.getClass());
            intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulled so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if(!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the shown list's
     * playback state and current index, in this activity's own preferences.
     */
    private void saveScrollPosition() {
        if(layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstPosition == RecyclerView.NO_POSITION)
                firstPosition = 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if(currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }
    }

    /**
     * Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public void onItemClick(final int index) {
        if(index < 0)
            return;
        playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone (phones only), 2 notification, 3
     * alarm, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if(currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem selectedItem = currentPlaylist.getItem(index);
            if(selectedItem != null) {
                // Track info is offered only when the row has an item; otherwise a generic header
                // is used.
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if(ringtoneMenuEnabled) {
                if(isPhone())
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row index and the group id selects the action. An id of -1, or an unknown
     * group, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        int itemIndex = menuItem.getItemId();
        if(itemIndex != -1) {
            handled = true;
            switch(menuItem.getGroupId()) {
                case 6: {
                    AudioItem selectedItem = null;
                    if(currentPlaylist != null)
                        selectedItem = currentPlaylist.getItem(itemIndex);
                    if(selectedItem != null) {
                        // The lookup starts when dialog 3 is prepared, which reads trackInfoItem.
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                    break;
                }
                case 1: {
                    if(ringtoneMenuEnabled) {
                        // Write-settings is checked first; without it the user goes to system
                        // settings, and the storage step resumes from onActivityResult.
                        if(canWriteSettings()) {
                            ensureStoragePermission(1, itemIndex);
                        }
                        else
                            requestWriteSettingsPermission(1, itemIndex);
                    }
                    break;
                }
                case 2: {
                    if(notificationMenuEnabled) {
                        if(canWriteSettings()) {
                            ensureStoragePermission(2, itemIndex);
                        }
                        else
                            requestWriteSettingsPermission(2, itemIndex);
                    }
                    break;
                }
                case 3: {
                    if(alarmMenuEnabled) {
                        if(canWriteSettings()) {
                            ensureStoragePermission(3, itemIndex);
                        }
                        else
                            requestWriteSettingsPermission(3, itemIndex);
                    }
                    break;
                }
                case 4: {
                    if(shareMenuEnabled) {
                        Intent shareIntent = null;
                        if(currentPlaylist != null) {
                            AudioItem selectedItem = currentPlaylist.getItem(itemIndex);
                            if(selectedItem != null) {
                                String message = describeItem(selectedItem);
                                if(message.length() == 0)
                                    message = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        if(shareIntent != null)
                            this.startActivity(shareIntent);
                    }
                    break;
                }
                case 16: {
                    // Pause and stop apply only to the row that is the current track of the list
                    // the service is playing.
                    if(audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audioplayer_1588172662_8b81c169b4.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if(audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audioplayer_1588172662_8b81c169b4.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    if(audioService != null && currentPlaylist != null) {
                        boolean notifyDataSetChanged = false;
                        // The current track is rewound to 0. For any row, the cache record's size
                        // is reset to 0 when the cache service is bound, and the list is redrawn
                        // when something changed.
                        if(currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService != null)
                                cacheService.setItemSize(currentPlaylist.getUri(itemIndex), 0);
                            notifyDataSetChanged = true;
                        }
                        else if(cacheService != null) {
                            cacheService.setItemSize(currentPlaylist.getUri(itemIndex), 0);
                            notifyDataSetChanged = true;
                        }
                        if(notifyDataSetChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Both groups play the row and report the same analytics values.
                    playTrack(itemIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 11: {
                    if(currentPlaylist != null) {
                        PendingIntent playIntent;
                        AudioItem item = currentPlaylist.getItem(itemIndex);
                        // Only downloadable items that are not live streams can be cached and
                        // played.
                        if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Separate request codes from RequestCodes.next keep the play and
                            // reload PendingIntents distinct, so one does not replace the other.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = currentPlaylist;
                            String itemTitle = item.title;
                            Intent intent = new Intent("net.ixlerel.dev28822.app708857.audio.action.PLAY",
                                    null, Audioplayer_1588172662_8b81c169b4.this, AudioService.class);
                            intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", itemIndex);
                            intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                            if(playlist != null)
                                intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID", playlist.id);
                            intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588172662_8b81c169b4_PlaylistManager.getActionPrefix());
                            if(itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE", itemTitle);
                            }
                            // A PendingIntent that loads this screen's playlist file travels with
                            // the play intent.
                            Intent loadIntent = Audioplayer_1588172662_8b81c169b4_PlaylistManager.buildLoadIntent(this, "Audioplayer_1588172662_8b81c169b4_playlist.json");
                            intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if(playIntent != null) {
                                // Without a connected cache service the download is requested by
                                // intent with autoplay on; otherwise the service is called
                                // directly with the play PendingIntent.
                                if(cacheService == null) {
                                    intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", item.uri);
                                    intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", true);
                                    intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT", playIntent);
                                    this.startService(intent);
                                }
                                else {
                                    // streaming relies on autoplay after caching
                                    cacheService.download(item.uri, false, true, playIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else {
                                final Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if(currentPlaylist != null) {
                        Intent intent;
                        AudioItem item = currentPlaylist.getItem(itemIndex);
                        if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Download only, using the same split between an intent and a direct
                            // call.
                            if(cacheService == null) {
                                intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", item.uri);
                                // no autoplay after downloading
                                intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                            else {
                                cacheService.downloadFile(item.uri);
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if(currentPlaylist != null) {
                        Intent intent;
                        AudioItem item = currentPlaylist.getItem(itemIndex);
                        if(item != null) {
                            // Delete uses the same split between an intent and a direct call.
                            if(cacheService == null) {
                                intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            }
                            else {
                                cacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs a connected cache service; without one nothing happens.
                    if(currentPlaylist != null && cacheService != null) {
                        AudioItem item = currentPlaylist.getItem(itemIndex);
                        if(item != null)
                            cacheService.cancelDownload(item.uri);
                    }
                    break;
                }
                default: {
                    // Marks the item as unhandled, so the base class can process it.
                    handled = false;
                    break;
                }
            }
        }
        // Unhandled groups and -1 ids fall through to the base class.
        return handled || super.onContextItemSelected(menuItem);
    }
}
