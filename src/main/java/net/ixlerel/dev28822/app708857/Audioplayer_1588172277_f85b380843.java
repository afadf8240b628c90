/*
 * Shows a list of audio tracks and drives two bound services: one that plays them and one that
 * caches downloads. It also shows transport buttons, a seek bar, a title line and per-track info
 * dialogs. The track list is either built straight from resource arrays or loaded and expanded by
 * a playlist manager service, which reports back through local broadcasts. Each report replaces
 * the activity's playlist and hands it on to the playback service. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters in turn. Between those two calls, service callbacks and broadcasts update the seek
 * bar, title and play/pause buttons. Shuffle and repeat modes live in shared preferences and are
 * read back on every query. Context-menu actions cover setting a ringtone after a chain of
 * permission checks, sharing, track info lookups and cache downloads.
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

/**
 * Acts as the click listener for the transport buttons and as both the row-click and
 * row-context-menu listener of the adapter that refreshList builds. refreshList passes this
 * activity in all three listener slots, so every row callback arrives here.
 */
public class Audioplayer_1588172277_f85b380843 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Returned as the analytics activity type and lowercased by getEventName, so "Audio" becomes
     * "audio_event".
     */
    private static final String EVENT_CATEGORY = "Audio";

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId. It is then used
     * to build the fallback share text "listening to <app name>" when no track text is available.
     */
    int appLabelId = -1;

    private static boolean isEnabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it with the "material" key
     * whether a parent screen can be navigated to.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes. The list scroll
     * position, player state and current track are written to the activity-private preferences
     * from getPreferences instead.
     */
    private static final String SHARED_PREFERENCES_NAME = "net.ixlerel.dev28822.app708857.AudioActivity";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Preference key for the shuffle mode, stored as the enum constant name and read back with
     * valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Preference key for the repeat mode, stored as the enum constant name and read back with
     * valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * -1 means no ringtone request is in flight. While permission dialogs or the system settings
     * screen are open, it holds one of the three request codes below and pairs with
     * pendingTrackIndex, so the request can resume once the answer arrives.
     */
    private int permissionRequestCode = -1;
    /**
     * Request codes 1 to 3 serve both as permission request codes and as the key that picks the
     * ringtone type after a grant: 1 picks ringtone, 2 notification and 3 alarm.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Used with startActivityForResult for the system write-settings screen; onActivityResult
     * matches on it to continue the ringtone chain.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Ringtone types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * The type values are sent as the RINGTONE_TYPE extra. Request code 3 maps to type 4, so
     * request codes and types are not interchangeable.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * The file the playlist manager loads from and saves to. It is also baked into the reload
     * intent attached to download-then-play requests.
     */
    private static final String FILENAME = "Audioplayer_1588172277_f85b380843_playlist.json";

    /**
     * Cleared in onCreate. onServiceConnected and refreshList consume it: when set, they play
     * track 0 if the service is idle, then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Taken from the "AutoPlayTrack" intent extra on a fresh start only. -1 means nothing to
     * autoplay, and it is reset to -1 after one attempt, whether or not the track actually
     * started.
     */
    private int autoPlayTrack = -1;
    private boolean configChanging;

    /**
     * The activity's track list. When it is the same playlist as the service's, onServiceConnected
     * replaces it with the service's own instance, so index changes made here then act on the
     * service's list too.
     */
    private Playlist playlist;
    /**
     * Inflated once, when dialog 2 is created. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position from it.
     */
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Starting value kept until applyThemeColor replaces it. It colours the play, pause, prev and
     * next buttons and the time and title text.
     */
    private int primaryColor = -536870913;
    /**
     * Colour for inactive shuffle and repeat indicators. applyThemeColor derives it from
     * primaryColor and the toolbar theme.
     */
    private int tintColor = -536870913;
    /**
     * Set in onServiceConnected and cleared on unbind or disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService, so that a second onStart or playTrack does not bind again while
     * a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onCreate loads or builds the list, whether onRestart refreshes it and whether onStop saves
     * it, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Scroll offset of the track info dialog, saved while the dialog is showing and reapplied
     * after its description is filled.
     */
    int trackInfoScrollY;
    /**
     * The track info fields below are filled by handleTrackResult, shown by onPrepareDialog for
     * dialog 2 and carried across recreation in the saved state bundle.
     */
    String title;
    String album;
    String artist;
    String trackInfoYear;
    /**
     * Holds the multi-line stream status and listener summary built in handleTrackResult; it is
     * shown under the shoutcast heading.
     */
    String comment;
    String trackInfoDescription;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from a finished lookup until dialog 2 is dismissed. onPrepareDialog fills the dialog
     * only while it is set, and onCreate uses it to pick a zero max age for the playlist load.
     */
    boolean trackInfoReady;
    /**
     * Saved under "LastBad7Html" and compared with an item's uri by isDifferentFromLastHtml; a
     * live stream whose uri equals it skips the metadata lookup.
     */
    volatile String errorMessage;
    /**
     * The item whose info is being looked up. It is set before showDialog(3), cleared when the
     * lookup ends or is cancelled, and saved as a parcelable so that a recreated activity knows a
     * lookup was pending.
     */
    AudioItem pendingItem;

    /**
     * These capability flags gate both the context menu entries offered and the handlers that run
     * for them.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Shows the playlist through a PlaylistAdapter created in refreshList; many paths call
     * notifyDataSetChanged on it to redraw row state.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to restore and save the scroll position as an adapter index.
     */
    protected LinearLayoutManager layoutManager;

    // Display rotation when the activity was created.
    private int lastRotation = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession downloadTracker;
    /**
     * Cancelled and dropped in onStop, so no sync keeps running while the activity is stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set when the cache service connects; onStart binds only while it is false, and onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;

    /**
     * Looked up again in refreshPlaybackUi and nulled in onStop. A null value also stops the
     * progressUpdater loop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop null it so the next call finds the
     * view again.
     */
    private TextView trackTitleView;
    /**
     * The play and pause buttons are looked up lazily and toggled so that exactly one of them is
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Only set when needRefreshAction is true. While it is null, a request to spin the refresh
     * item is deferred through refreshSpinning.
     */
    private MenuItem refreshMenuItem;

    /**
     * Flipped on each blinker tick, so the current-time text alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; lookup results and their failures are posted
     * through it so the dialog work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Whether the refresh menu item is kept; it is set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that a refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu then starts it.
     */
    private boolean refreshSpinning;

    /**
     * Taken from the binder in onServiceConnected and nulled only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Each receiver is registered in onStart only while null and unregistered and nulled in
     * onStop, so at most one of each is ever registered.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * A single reused Toast, so rapid mode toggles replace the message instead of queueing
     * several.
     */
    private Toast toast = null;

    /**
     * Negative positions are ignored. Any other position goes to playTrack, which sets the
     * playlist index and then checks the row through the adapter.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588172277_f85b380843_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent candidates come from a string array resource of class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the event name from the category: "Audio" lowercased plus "_event" gives
     * "audio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs on return from the system write-settings screen. If writing is now allowed and a
     * ringtone request is still pending, the chain moves on to the storage permission step with
     * the stored code and row. Otherwise the pending state is dropped. Other request codes only
     * reach super.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the request code to a ringtone type and sets it only when the first result is a grant.
     * An empty result array, as when the request is interrupted, or a denial does nothing. The
     * pending code and row are cleared in every case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dispatches the control-bar buttons by view id. Play, pause and stop do nothing until the
     * playback service is connected.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Hands the activity's playlist to the service first, so the play intent's index
            // refers to this list. The index is the playlist's current index, or 0 when there is
            // no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local index moves and the rows redraw, so a later play starts
            // from the new position.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Mirrors prev: the service advances when it owns this playlist; otherwise the local
            // list advances with the MANUAL reason and the rows redraw.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            // Each change shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles repeat in the order OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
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
     * Builds the managed dialogs. Id 2 is the track info dialog and id 3 the indeterminate
     * progress dialog shown during a lookup. A managed dialog is built once and then reused
     * through onPrepareDialog until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {

            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Clearing the flag on OK or cancel stops onPrepareDialog from
                            // refilling the dialog and stops the saved state from marking the info
                            // as showing.
                            trackInfoReady = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            trackInfoReady = false;
                        }
                    })
                    .create();
                break;
            }

            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and forgets the item.
                        // removeDialog(3) then makes the next showDialog(3) build a fresh dialog
                        // and start a new lookup from onPrepareDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog = dlg;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }

        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it copies the looked-up fields
     * into the view. For dialog 3 it starts the lookup for pendingItem, so showing the progress
     * dialog is what triggers the work.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are filled only after a completed lookup; otherwise the dialog keeps whatever
            // it showed before.
            if (trackInfoReady && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title falls back to the "track has no title" string.
                    String title = Audioplayer_1588172277_f85b380843.this.title != null && Audioplayer_1588172277_f85b380843.this.title.length() > 0
                            ? Audioplayer_1588172277_f85b380843.this.title : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // For each optional field, the heading, divider line and text are shown or hidden
                // together. GONE leaves no gap for a missing field.
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (album != null && album.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(album);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (comment != null && comment.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(comment);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the newly set description has been
                        // laid out, which lets the saved offset be reapplied after recreation.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 branch: the lookup kind depends on the item type, and each path records the
            // task so that cancel and onDestroy can stop it.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream gets a metadata lookup only when its uri differs from
                    // errorMessage. Otherwise it goes straight to handleTrackResult with the empty
                    // result, which shows just the title and description.
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        // The task's callback is built from this activity and the item and
                        // receives the lookup result.
                        MetadataTask task = new MetadataTask(new Audioplayer_1588172277_f85b380843$16(this, audioItem));
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        handleTrackResult(audioItem, LookupResult.empty());
                    }
                } else {
                    // Non-stream items read their tags (artist, album, year) from the asset or file;
                    // the stream fields stay empty.
                    pendingItem = audioItem;
                    TrackInfoCallback cb = new Audioplayer_1588172277_f85b380843$17(this, audioItem);

                    // Asset items are opened through the AssetManager. A relative uri is prefixed
                    // with the playlist folder when one is set: folder "music" and uri "a.mp3"
                    // open "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(cb);
                        trackInfoTask = task;
                        try {
                            String filenameFromUri = audioItem.uri;
                            final String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filenameFromUri = audioFolder + "/" + filenameFromUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filenameFromUri);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1588172277_f85b380843$18(this, audioItem));
                            }
                        }
                    } else {
                        // Other non-stream items are read from their uri by a file info task that
                        // shares the same callback.
                        FileInfoTask task = new FileInfoTask(cb);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // Preparing dialog 3 with no pending item, as after a lost lookup, posts the failure path.
                if (handler != null) {
                    handler.post(new Audioplayer_1588172277_f85b380843$19(this));
                }
            }
        }
    }

    /**
     * The group id of each entry carries the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the item id carries the row position; onContextItemSelected reads both back. An
     * invalid position adds no entries. The info entry needs a non-null item, and the ringtone
     * entry needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes straight to super. Otherwise the group id picks the action and the
     * item id is the row. Recognised groups return true, and unknown groups are passed to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            final int menuItemIndex = id;
            AudioItem audioItem;

            switch (item.getGroupId()) {

                // Ringtone, notification and alarm all follow the same chain. If system settings
                // are already writable, the flow goes straight to the storage permission step;
                // otherwise it first sends the user to the write-settings screen.
                case 1: {
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(RINGTONE_REQUEST_CODE, menuItemIndex);
                        } else {
                            requestWriteSettingsThenSet(RINGTONE_REQUEST_CODE, menuItemIndex);
                        }
                    }
                    break;
                }

                case 2: {
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(NOTIFICATION_REQUEST_CODE, menuItemIndex);
                        } else {
                            requestWriteSettingsThenSet(NOTIFICATION_REQUEST_CODE, menuItemIndex);
                        }
                    }
                    break;
                }

                case 3: {
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(ALARM_REQUEST_CODE, menuItemIndex);
                        } else {
                            requestWriteSettingsThenSet(ALARM_REQUEST_CODE, menuItemIndex);
                        }
                    }
                    break;
                }

                // msg stays null when there is no playlist or no item, so an error toast replaces
                // the share sheet.
                case 4: {
                    String msg = null;
                    if (canShare) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                msg = formatTrackDescription(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appLabelId));
                                }
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (msg != null) {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                // Only records the item and shows the progress dialog; onPrepareDialog for id 3
                // then starts the lookup.
                case 6: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Download, then autoplay: this applies only to downloadable, non-stream items.
                // The service intent built here is wrapped in a PendingIntent that later starts
                // playback at this row. It carries the playlist id, the manager prefix, the title
                // and a nested PendingIntent that reloads the playlist from FILENAME.
                case 11: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(). Otherwise the system could match an earlier
                            // PendingIntent whose intent differs only in extras and reuse it for a
                            // different track.
                            int plid = RequestCodes.next();
                            PendingIntent intent;
                            Playlist pl = playlist;
                            String trackTitle = audioItem.title;
                            final Intent audioIntent = new Intent("net.ixlerel.dev28822.app708857.audio.action.PLAY",
                                    null, this, AudioService.class);
                            audioIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", menuItemIndex);
                            audioIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                audioIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID", pl.id);
                            }
                            audioIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1588172277_f85b380843_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                audioIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audioplayer_1588172277_f85b380843_PlaylistManager.loadIntent(this,
                                    FILENAME);
                            audioIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            intent = PendingIntent.getService(this, plid, audioIntent, 0);
                            if (intent != null) {
                                // The bound cache service is called directly. When it is not
                                // connected yet, the same request goes out as a DOWNLOAD intent
                                // with AUTOPLAY true and the PendingIntent attached.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, intent);
                                } else {
                                    final Intent dlIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
                                    dlIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT", intent);
                                    startService(dlIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Plain download with no autoplay, for the same downloadable, non-stream items,
                // either directly or through a DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Both groups play the chosen row the same way a row click does.
                case 14:
                case 15: {
                    playTrack(menuItemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause applies only when the row is the current track of the playlist the service
                // holds. playlistChanged is true when the row is not the current index.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean fromCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playlistChanged = !playlist.isCurrentIndex(menuItemIndex);
                        if (fromCurrentPlaylist && !playlistChanged) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                // Stop is gated the same way as pause: same playlist and current row only.
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean fromCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playlistChanged = !playlist.isCurrentIndex(menuItemIndex);
                        if (fromCurrentPlaylist && !playlistChanged) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                // Reset: for the current row of the service's playlist, seek to 0 and zero the
                // cached size. For any other row, only zero the cached size, which needs the cache
                // service. The rows redraw only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean fromCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playlistChanged = !playlist.isCurrentIndex(menuItemIndex);
                        boolean repaint = false;
                        if (fromCurrentPlaylist && !playlistChanged) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                            }
                            repaint = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                            repaint = true;
                        }
                        if (repaint) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file, directly when the cache service is bound and otherwise
                // through a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }

            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Keeps or removes the share and refresh items. When the refresh item stays, it is captured,
     * and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share item
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            // Remove refresh item
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share builds its text from the service when a track is prepared: "listening to" with the
     * now-playing text (skipped when it equals "no track"), then a space and the uri for remote
     * tracks. Without a prepared track it uses the playlist's current item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                handled = true;

                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    msg = formatTrackDescription(track);
                }

                // When no text was built, the app name is shared instead.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appLabelId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                break;
            }

            // Saves the scroll position before expanding, so refreshList can restore it when the
            // expanded list arrives.
            case R.id.refresh: {
                handled = true;

                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Each repeat choice counts as handled only when a playlist exists; otherwise the item
            // also reaches super.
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

            // Stop counts as handled even when the service is not connected.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // Only shows the "no current track" toast.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                final int shuffleModeMenuId = currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(shuffleModeMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int repeatModeMenuId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(repeatModeMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A primaryColor of -1 means there is no swatch colour, and the controls bar keeps its
     * background. The title text colour then goes to applyThemeColor, which treats -1 as "take it
     * from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int titleTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout linLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linLayout != null) {
                linLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order matters: the controls stub is inflated and the buttons are wired first, then the
     * list, then the saved state. The playlist is loaded or built only after expandability is
     * known, and the theme colours are applied last, once every view exists.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1588172277_f85b380843_activity_title);

        // The controls layout is inflated into the stub. setInflatedId(-1) leaves the inflated
        // view with its own id. If nothing is inflated, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View v = viewStub.inflate();
            if (v == null) {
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The fixed-size flag lets the list skip relayout when only row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppInfo.getAppNameResId(this);
        }

        boolean gotTrackInfo = false;
        // Restores the track info state. A saved pendingItem marks a lookup that was in progress,
        // which later forces a zero max age on the playlist load. The last status text is shown
        // again at once.
        if (savedInstanceState != null) {
            trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            errorMessage = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gotTrackInfo = true;
            }

            title = savedInstanceState.getString("TrackInfoTitle");
            album = savedInstanceState.getString("TrackInfoAlbum");
            artist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            comment = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Read only on a fresh start, so a recreation after rotation does not replay the requested
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no second load starts. The activity
        // only records expandability and shows the spinner if an expand is running; the list then
        // arrives by broadcast.
        boolean loading = Audioplayer_1588172277_f85b380843_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1588172277_f85b380843_track_types,
                    R.array.Audioplayer_1588172277_f85b380843_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 replaces the 24-hour limit (86,400,000 ms) when track info was showing or
                // being fetched.
                long maxAge = trackInfoReady || gotTrackInfo ? 0 : 86400000; // 24 hours
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built directly from four parallel resource arrays. Its
                // name, source and owner class are the same ones expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1588172277_f85b380843/playlist_2";
                Playlist.PlaylistExpander tracks = expander.fromResources(
                        this,
                        R.array.Audioplayer_1588172277_f85b380843_track_files,
                        R.array.Audioplayer_1588172277_f85b380843_track_titles,
                        R.array.Audioplayer_1588172277_f85b380843_track_descriptions,
                        R.array.Audioplayer_1588172277_f85b380843_track_types
                );
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the stored preferences through the getters, so a rebuilt list
                // keeps the user's choices.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1588172277_f85b380843_track_types,
                    R.array.Audioplayer_1588172277_f85b380843_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1588172277_f85b380843_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // enable ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads are loaded again into the same layout when the base class signals a delayed load.
        super.onDelayedAdLoad();

        // enable ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /**
     * Cancels any lookup and drops the pending item and service reference before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause means the scroll position and current track survive even when the
        // activity is killed afterwards.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on restart. An EXPANDED status always re-expands; a
     * SAVED one reloads only when older than 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        boolean checkPlaylist = playlistExpandable;
        if (checkPlaylist) {
            AdManager.resume();

            PlaylistStatus status = Audioplayer_1588172277_f85b380843_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // always update
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // update if data is old
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Binding happens only when neither bound nor binding, which prevents duplicate connections.
     * Each receiver is registered once per start. refreshPlaybackUi runs at once with whatever
     * service reference is held, and onServiceConnected repeats it once the bind completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the playback service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // PLAYER_TYPE 0 is sent on every start and play intent in this screen.
            Intent intent = new Intent("net.ixlerel.dev28822.app708857.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts from the playback service.
            IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED");
            filter.addAction("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED");
            filter.addAction("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED");
            filter.addAction("net.ixlerel.dev28822.app708857.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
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
            // The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded
            // and error broadcasts.
            IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. Then the
     * sync task is cancelled, both services are unbound, and the receivers are unregistered. The
     * cached seek bar and title view are dropped so they are looked up again after restart, and
     * any spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        boolean savingPlaylist = playlistExpandable;
        if (savingPlaylist && !Audioplayer_1588172277_f85b380843_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop tasks
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect services
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Release receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release views
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves every track info field, the refresh state and the status text. The dialog's scroll
     * offset is captured only while the info is showing and the view exists.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", errorMessage);
        outState.putBoolean("ShowingTrackInfo", trackInfoReady);
        if (trackInfoReady && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", title);
        outState.putString("TrackInfoAlbum", album);
        outState.putString("TrackInfoArtist", artist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", comment);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /*
     * **********************
     * Connections
     * **********************
     */

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs when the playback service is bound. The UI is refreshed first, and a paused
        // playback of this playlist restarts the blink animation. Then the two playlists are
        // reconciled, and finally a requested autoplay is attempted.
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Ensure the animation is running
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            boolean checkPlaylist = playlist != null && audioService != null;
            if (checkPlaylist) {
                Playlist pl = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes the activity's list without
                // starting playback.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both are the same playlist, the service's instance wins: its current
                    // index and state become the activity's, and the adapter is pointed at it.
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl; // Service playlist overrides activity's
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter pls = (PlaylistAdapter) adapter;
                            pls.setPlaylist(pl);
                        }
                    }
                }

                // Example: with autoPlayTrack 3 and a stopped service, track 3 plays. If the
                // service is playing, nothing starts, but autoPlayTrack is still reset to -1, so
                // the request is dropped rather than retried.
                boolean autoplay = autoPlayTrack >= 0;
                // As after a list refresh, only a stopped service, or one paused on another
                // playlist, is started.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoplay) {
                    // Autoplay requested track
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Autoplay pending
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the stored modes, now that the service can supply
            // them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called once the cache service is bound: it points the service at "audio_cache.dat" and
        // calls mergeAndDelete with this screen's own cache file name.
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1588172277_f85b380843_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Clearing the bound flag lets the next onStart bind again.
            cacheBound = false;
            downloadTracker = null;
        }

    };

    /*
     * **********************
     * Broadcast receivers
     * **********************
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results to the activity, the list and the playback service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Must be computed before the playlist is replaced: it is true when the service
                // has no playlist or holds the same one as the old list, so that the new list is
                // handed to it below.
                boolean playlistWasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are captured and copied onto the loaded list, so modes stored
                // in the file do not override the user's current choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audioplayer_1588172277_f85b380843_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the merged list back through the manager right after a load.
                    savePlaylist();
                    if (playlistWasPlaying) {
                        // Apply new playlist to playback service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                // Ensure the animation is running
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                expandPlaylist();
            } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistWasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audioplayer_1588172277_f85b380843_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistWasPlaying) {
                        // Apply new playlist to playback service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status is converted with valueOf, which throws for a name that is not a
                // PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner.
                String status = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from playback service broadcasts. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
                intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused swaps in the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the seek bar and time, and blanks the title unless it already
                    // reads "no track".
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing markers follow.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time text together; when no seek bar
                // is cached they are dropped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes "no track". While stopped, a real title is blanked instead of
                // being replaced, which matches the Stopped handling above.
                String title = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Don't set metadata when stopped - leave the text blank
                    title = "";
                }
                setTrackTitle(title);
            } else if ("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
                // A service error message takes the place of the track title.
                String errorMessage = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /*
     * **********************
     * Private methods
     * **********************
     */

    private int pendingTrackIndex = -1;

    /**
     * The code and row are stored first, because the answer arrives later in
     * onRequestPermissionsResult or in a dialog listener. With storage permission already granted,
     * the sound is set at once and the pending state cleared. Otherwise the system request goes
     * out, preceded by an explanation dialog when the platform asks for a rationale.
     */
    private void requestStoragePermissionThenSet(int requestCode, int pendingTrackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously
                final DialogInterface.OnClickListener dialogListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    // The positive button requests with the stored code, so
                                    // onRequestPermissionsResult can map it back to the sound
                                    // type.
                                    case Dialog.BUTTON_POSITIVE: {
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audioplayer_1588172277_f85b380843.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                        break;
                                    }
                                    // Declining or dismissing clears the pending state, so a later
                                    // settings return cannot resume this request.
                                    case Dialog.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        Audioplayer_1588172277_f85b380843.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        Audioplayer_1588172277_f85b380843.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };
                final DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            permissionRequestCode = -1;
                            Audioplayer_1588172277_f85b380843.this.pendingTrackIndex = -1;
                        }
                    };
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        dialogListener,
                        cancelListener
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps each request code to its sound type; an unknown code sets nothing but still
            // clears the pending state.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE: {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_REQUEST_CODE: {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_REQUEST_CODE: {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending code and row, then explains why write-settings access is needed.
     * Accepting opens the system screen, whose return is handled in onActivityResult; declining or
     * cancelling clears the pending state.
     */
    private void requestWriteSettingsThenSet(int requestCode, int pendingTrackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;

        final DialogInterface.OnClickListener dialogListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // Let the user grant the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package, so the settings screen
                                // opens on this app's own toggle.
                                intent.setData(Uri.parse("package:net.ixlerel.dev28822.app708857"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                Audioplayer_1588172277_f85b380843.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                Audioplayer_1588172277_f85b380843.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
        final DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    permissionRequestCode = -1;
                    Audioplayer_1588172277_f85b380843.this.pendingTrackIndex = -1;
                }
            };
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                dialogListener,
                cancelListener
        );
    }

    /**
     * Checks run in this order, each ending with a toast on failure: external storage is mounted,
     * a playlist exists, the row is valid, the item is not a live stream, and a ringtone
     * additionally needs telephony. The item, playlist folder and type are then sent to
     * SetRingtoneService.
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Resolves the localized name used in the failure toasts. Any type other than 1, 2 or 4
     * throws, for example 3 gives "Invalid type: 3".
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * Asks the manager to load FILENAME. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1588172277_f85b380843_PlaylistManager.class);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the "which" argument; a
     * back-press dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(
        final String message,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Clears the lookup state at once on the calling thread. The dialog work is posted to the
     * handler so it runs on the main thread: the progress dialog is removed, the fields are
     * filled, and dialog 2 is shown.
     */
    void handleTrackResult(
        final AudioItem audioItem,
        final LookupResult metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                String shoutcast = "";
                removeDialog(3);
                // A null or empty lookup leaves just the item title.
                if (metadata != null && metadata != LookupResult.empty()) {
                    final String lineSeparator = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        // With a stream song title, the displayed title is the item title, two
                        // line separators and the song: "Radio" and "Song" give "Radio", a blank
                        // line, then "Song".
                        Audioplayer_1588172277_f85b380843.this.title = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                    } else {
                        Audioplayer_1588172277_f85b380843.this.title = audioItem.title;
                    }

                    // A non-zero status reads as online. The summary then lists current and unique
                    // listeners, peak and max listeners, and bitrate, one per line.
                    final String statusText = getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                    StringBuilder sb = new StringBuilder(statusText);
                    sb.append(lineSeparator);
                    sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners)).append(lineSeparator);
                    sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator);
                    sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator);
                    sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                    shoutcast = sb.toString();
                } else {
                    Audioplayer_1588172277_f85b380843.this.title = audioItem.title;
                }

                comment = shoutcast;
                // Stream lookups have no tags, so the tag fields are blanked; otherwise values
                // from an earlier track could show through.
                artist = "";
                album = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                trackInfoReady = true;
                showDialog(2);
                final String last = audioItem.uri;
                isDifferentFromLastHtml(last);
            }
        });
    }

    /**
     * Builds "listening to" text for sharing. Title "Song" with artist "A" and year "1999" gives
     * "Song (A, 1999)", with the album inserted after the artist when present. A remote item adds
     * a space and its uri. An untitled item uses its uri alone. A null item still returns the
     * wrapper text with an empty argument.
     */
    private String formatTrackDescription(final AudioItem audioItem) {
        String msg = "";
        if (audioItem != null) {
            String description = audioItem.title;
            if (description != null && description.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    description += " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
                msg = description;
            } else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    msg = audioItem.uri;
                }
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * Sets the manager's current playlist to an empty list carrying this screen's name, source,
     * modes and owner. It then sends the four resource array ids with FILENAME and asks for a save
     * after expanding, and shows the spinner. The result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1588172277_f85b380843_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The name and ownerClassName here must match those used in onCreate, or the expanded list
        // would not be recognised as the same playlist as the service's.
        expander.name = "Audioplayer_1588172277_f85b380843/playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1588172277_f85b380843_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1588172277_f85b380843_track_files);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1588172277_f85b380843_track_titles);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1588172277_f85b380843_track_descriptions);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1588172277_f85b380843_track_types);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    // Hands the freshly loaded playlist to the playback service, keeping its current track.
    private void mergeServicePlaylist(final Playlist incoming) {
        // Callers have already set playlist to the incoming list. When the service holds a list
        // that neither matches it nor is the same playlist, the service's list is left untouched.
        if (audioService != null && incoming != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(incoming)) {
                        return;
                    }
                }
                // The service's current index is kept while it still points at the item the
                // service is playing. Otherwise that item is searched for in the incoming list,
                // first by item and then by uri. Example: the index is 4, but the playing item now
                // sits at 2 in the new list, so indexOf returns 2.
                int targetIndex = current.getCurrentIndex();
                if (targetIndex == -1
                        || !AudioItem.areSame(current.getItem(targetIndex), audioService.getCurrentItem())) {
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        targetIndex = incoming.indexOf(nowPlaying);
                        if (targetIndex == -1) {
                            targetIndex = incoming.indexOfUri(nowPlaying.uri);
                        }
                    } else {
                        targetIndex = -1;
                    }
                }
                // An index that was not found keeps the incoming list's own current index.
                if (incoming.isValidIndex(targetIndex)) {
                    incoming.setCurrentIndex(targetIndex);
                }
                // The playback state is carried over, so the new list reports the same playing or
                // paused state.
                incoming.playbackState = audioService.getPlaybackState();
            }
            // When the service had no playlist, the incoming list is handed over without any index
            // matching.
            audioService.setPlaylist(incoming);
            audioService.startIndex = 0;
        }
    }

    /**
     * The first call creates the adapter with this activity as every listener; later calls swap in
     * the current playlist. The scroll position is then restored. If an autoplay is waiting and
     * the service is connected, it plays when the service is stopped, or paused on another
     * playlist. A service that is playing, or paused on this playlist, is left alone, and the
     * flags are cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audioplayer_1588172277_f85b380843
                    )
            );
        } else {
            PlaylistAdapter pls = (PlaylistAdapter) adapter;
            if (pls != null) {
                pls.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            int autoTrack = -1;
            if (autoPlayTrack >= 0) {
                // Autoplay requested track
                autoTrack = autoPlayTrack;
            } else if (autoPlayPending) {
                // Autoplay pending
                autoTrack = 0;
            } else {
                // Nothing to autoplay
                return;
            }

            boolean fromCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped()) {
                playTrack(autoTrack);
            } else if (audioService.isPaused()) {
                if (!fromCurrentPlaylist) {
                    playTrack(autoTrack);
                }
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
    }

    /**
     * The stored preference comes first and defaults to OFF when never set. The playlist, then the
     * service, are consulted only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
     * Same order as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * The stored string goes through valueOf, which throws if it is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                        : null;
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                        : null;
        return shuffleMode;
    }

    /**
     * Reads the activity-private preferences, defaulting to row 0, and scrolls the list there.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when no row is fully visible (-1). With a
     * playlist, it also stores the playback state name and current index. commit writes
     * synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The common gate for service-driven UI: true only when the service is connected, a playlist
     * exists and both are the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime check for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing telephony manager counts as telephony present. Only PHONE_TYPE_NONE, as on devices
     * without a phone radio, reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False without the cache service or for an empty name; otherwise it checks the cache
     * service's path for the item on disk.
     */
    private boolean cacheFileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without the menu item, the request is remembered in refreshSpinning for onCreateOptionsMenu.
     * With it, the flag goes false and the item's action view is expanded now.
     */
    private void startRefreshProgress() {
        refreshSpinning = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Looks up the seek bar again each time, and does nothing when the layout has none. Controls
     * are enabled and filled only while the service plays this playlist; otherwise they are
     * disabled and reset to "no track" and zero.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when no title view is cached, no text was set, or
                // it reads "no track", so an error message is kept.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int seekPosition = audioService.getCurrentPosition();
                // A position or duration of -1 shows as progress 0 and "0:00".
                seekBar.setProgress(seekPosition != -1 ? seekPosition : 0);
                String currentTime = seekPosition != -1
                        ? TimeFormatter.format(seekPosition) : "0:00";
                setCurrentTimeText(currentTime);
                final int duration = audioService.getDuration();
                String totalTime = duration != -1
                    ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(totalTime);
                // While playing, the progress updater is scheduled after one second and
                // reschedules itself from then on.
                boolean progressUpdaterRunning = audioService.isPlaying();
                if (progressUpdaterRunning) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on every refresh. It seeks only on user drags, and only
            // while the service still plays this playlist, but it always updates the time text.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }

            });

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and shows it in the primary colour. Any other mode resets the
     * shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    //noinspection deprecation
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    //noinspection deprecation
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SHUFFLE reshuffles the local list. The service's list takes the same mode, and is reshuffled
     * only when hasSameOrder reports that its order differs from the local list, or when there is
     * no local list. The mode is stored so the getters return it, and the toast shows only for
     * non-empty messages.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist ph = null;
        if (audioService != null) {
            ph = audioService.getPlaylist();
        }
        if (ph != null) {
            ph.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    boolean reshuffle = !ph.hasSameOrder(playlist);
                    if (reshuffle) {
                        ph.shuffle();
                    }
                } else {
                    ph.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon. Active
     * modes are tinted with the primary colour and OFF with the inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF: {
                    //noinspection deprecation
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    //noinspection deprecation
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    //noinspection deprecation
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    //noinspection deprecation
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and stores it, so
     * the getters and the menu ticks match.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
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
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Exactly one button shows. Pause is visible only when the caller reports playing and the
     * service is playing this playlist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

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
     * -1 takes the text colour of the toolbar theme, when one is set, and otherwise keeps the
     * current primary colour. The tint is the theme's inactive version of that colour, or the
     * colour itself when there is no toolbar theme. Transport buttons and time and title text get
     * the primary colour; the shuffle and repeat indicators get the tint.
     */
    private void applyThemeColor(int primaryColor) {
        if (primaryColor == -1) {
            // Take the color from the toolbar theme, if there is one
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        tintColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView) findViewById(R.id.pause);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        playView = (ImageView) findViewById(R.id.prev);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView) findViewById(R.id.next);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView) findViewById(R.id.indicator_repeat);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * A null uri gives false; any other uri is "different" unless it equals errorMessage.
     */
    private boolean isDifferentFromLastHtml(final String uri) {
        return uri != null && !uri.equals(errorMessage);
    }

    /**
     * Reuses one Toast, created on first use, so a new message replaces the one showing.
     */
    private void showToast(final String string) {
        if (string != null && string.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    /**
     * Sets the playlist index first, then fetches the row item through the adapter. Without an
     * adapter or item, it stops before touching the service. The service gets the playlist with
     * autoplay off and a play intent for the row. The cached title view is dropped, so the next
     * title update finds it again.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
                ? (AudioItem) ((PlaylistAdapter) adapter).getItem(position)
                : null;
        if (audioItem == null) {
            // The track hasn't been loaded yet
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected
            // completes the UI update.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                // The rest of this is done in onServiceConnected()
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Refreshes the seek bar and time once a second while the service is playing. The loop ends
     * when playback stops, the service reference is gone, or onStop nulls the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            final int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                final String currentTime = TimeFormatter.format(currentPosition);
                setCurrentTimeText(currentTime);
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            final boolean keepUpdating = audioService.isPlaying();
            if (keepUpdating) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }

    };

    /**
     * Each tick flips the current-time text. blinkVisible starts false, so the first tick hides
     * the text and the next shows it again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the ticks and forces the time text visible, so it is never left hidden. It has no
     * effect until the time view has been looked up.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. It is saved as
     * "StatusText" and compared with "no track" in several places.
     */
    private String statusText;

    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setCurrentTimeText(final String currentTime) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    private void setTotalTimeText(final String totalTime) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    /**
     * The playlist is put in the manager's current slot before the service starts, because the
     * intent carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588172277_f85b380843.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1588172277_f85b380843_PlaylistManager.class);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", FILENAME);
        Audioplayer_1588172277_f85b380843_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * **********************
     * Tasks
     * **********************
     */

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audioplayer_1588172277_f85b380843 activity;

        /**
         * Walks the playlist once, stopping early when cancelled. It returns true when any cache
         * flag or state changed, so the rows need a redraw.
         */
        @Override
        protected Boolean doInBackground(Object[] params) {
            Boolean updated = Boolean.valueOf(false);
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder from
                    // AudioItem.empty() is compared instead of the service's item.
                    final AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String itemKey = audioItem.uri;
                        boolean currentTrack = audioItem.isSameAs(currentItem);
                        if (activity.cacheService.isItemLoaded(itemKey)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemKey);
                            // A cached flag is cleared when caching is off or the file is gone. A
                            // DOWNLOADED item without the flag gets it when the file exists, and
                            // drops back to NONE otherwise.
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && activity.cacheFileExists(itemKey))) {
                                    activity.cacheService.setItemFlag(itemKey, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheFileExists(itemKey)) {
                                    activity.cacheService.setItemFlag(itemKey, true);
                                } else {
                                    activity.cacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, a QUEUED downloadable, non-stream item starts
                            // downloading. A row marked PLAYING or STREAMING that is not the
                            // service's current track becomes STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !currentTrack)) {
                                activity.cacheService.setItemState(itemKey, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if (samePlaylist && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(itemKey, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(itemKey, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(itemKey, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the cached flag and DOWNLOADED checks
                    // run, and no row states are touched.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String itemKey = audioItem.uri;
                            if (activity.cacheService.isItemLoaded(itemKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemKey);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(itemKey))) {
                                        activity.cacheService.setItemFlag(itemKey, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(itemKey)) {
                                        activity.cacheService.setItemFlag(itemKey, true);
                                    } else {
                                        activity.cacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The rows redraw only for a finished, uncancelled run that changed something.
            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

}
