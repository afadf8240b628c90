/*
 * Runs an audio playlist screen. It builds or loads a track list, shows it in a RecyclerView, and
 * drives a bound AudioService for playback, while a bound AudioCacheService keeps per-track
 * download and playback states. Playlist loading, expanding and saving go through a separate
 * playlist manager service. That service hands results back through a static last-playlist slot
 * plus local broadcasts, which PlaylistManagerReceiver applies. Playback events come back the same
 * way through AudioServiceReceiver, which updates the seek bar, time labels, title and play/pause
 * buttons, but only while the service is playing this activity's playlist. Shuffle and repeat
 * modes persist in shared preferences. Setting a ringtone, notification sound or alarm sound first
 * passes through the write-settings and storage permission steps, with the pending request parked
 * in two fields until a result returns.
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
 * Acts as its own button click listener and as the adapter's row-click and row context-menu
 * listener, so every control and list row routes back into this instance.
 */
public class Audioplayer_1588189120_eea3125335 extends AndromoActivity
         implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * One static helper shared by all instances; only isParentReachable consults it here.
     */
    private static AndromoActivity.ActivityHelper featureChecker = new AndromoActivity.ActivityHelper();
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return featureChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588189120_eea3125335_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Computed once when the class loads. getEventName therefore always returns "audio_event":
     * "Audio" lowercased plus the suffix.
     */
    private final static String EVENT_LOWERCASE = "Audio".toLowerCase();
    private static String getEventName() {
        return EVENT_LOWERCASE + "_event";
    }

    /**
     * -1 means not set yet, and onCreate then fills it from AppInfo.getAppNameResId. Both share
     * paths pass it back to AppInfo.getAppName to build the fallback "listening to" text.
     */
    int accentColor = -1;
    private int swatchColor;
    /**
     * The last text given to setTrackTitle. refreshPlaybackUi and AudioServiceReceiver compare it
     * with the no_track string to decide whether to overwrite or blank the title. It is saved and
     * restored across recreation as "StatusText".
     */
    private String statusText;
    // UI elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Holds the parked ringtone request, as menu group 1, 2 or 3, and its playlist row while a
     * permission dialog or the system settings page is open. -1 in both means nothing is pending.
     * Every confirm, cancel and result path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * A single Toast is created lazily and reused, so a new message replaces the text of one still
     * on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both start as a mostly opaque white until applyThemeColors replaces them. defaultTint
     * colours the transport buttons, the time and title text, and the shuffle and repeat icons
     * when those modes are on. activeTint, from ThemeUtils.getInactiveColor, marks shuffle and
     * repeat as off.
     */
    private int defaultTint = 0xdfffffff;
    private int activeTint = 0xdfffffff;

    private AudioService audioService;
    /**
     * serviceBound turns true only inside onServiceConnected. bindRequested covers the gap between
     * bindService and that callback, so onStart does not bind a second time. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Cancelled and cleared in onStop, so a running sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Asks refreshList or onServiceConnected to start track 0 once both the playlist and the
     * service are present; onCreate resets it to false.
     */
    private boolean autoPlayRequested;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;

    /**
     * Set when the refresh spinner should show but the refresh menu item does not exist yet.
     * onCreateOptionsMenu replays showRefreshProgress when it sees this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists. onCreateOptionsMenu keeps the refresh item when it is
     * set and removes the item otherwise.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    // Track info vars
    boolean showingTrackInfo;
    /**
     * Text shown in the track-info dialog (id 2). onPrepareDialog shows each non-empty field and
     * hides that field's heading, divider and text when it is empty. All of them go into the
     * saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value means a lookup is running or about to
     * start, and a restored non-null value makes onCreate treat the start as restoring track info.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewTrackHtml before a metadata lookup starts. It is volatile so a value
     * written from another thread is seen by the main thread, and it is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description. It is captured in onSaveInstanceState and
     * re-applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    /**
     * A track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, by refreshList or onServiceConnected, whichever has both a playlist and a
     * service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Per-activity file names. The playlist file goes to the playlist manager, and the cache file
     * is merged into the shared cache when the cache service connects.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1588189120_eea3125335_playlist.json";
    private static final String CACHE_FILENAME = "Audioplayer_1588189120_eea3125335_cache.dat";

    /**
     * Builds a share line for one item and wraps it in the listening_to format string. Example:
     * title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)"; for a remote item "
     * " plus its URI follows.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            // With no title, the URI alone is the text, and the remote-URI suffix below is not
            // added in this branch.
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis lists the present fields in album, artist, year order, separated
                // by ", ". With only an artist and a year, the result is "Title (Artist, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    result = title;
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", ";
                            result += artist;
                        }
                        if (hasYear) {
                            result += ", ";
                            result += year;
                        }
                    }
                    else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", ";
                            result += year;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                else {
                    result = title;
                }
                if (item.isRemote()) {
                    if (result.length() > 0) result += " ";
                    result += item.uri;
                }
            }
        }
        // The format is applied even when result is empty, for example when the item is null.
        return getString(R.string.listening_to, result);
    }

    /**
     * Starts or finishes a ringtone, notification or alarm assignment once write-settings access
     * exists. It first parks the request, then either shows a rationale dialog, asks the system
     * for storage permission, or, if that permission is already granted, calls setRingtone at
     * once. The asynchronous paths resume in onRequestPermissionsResult with the same request
     * code.
     */
    private void handleStoragePermission(final int requestCode, final int rowId) {
        pendingRequestCode = requestCode;
        pendingItemId = rowId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the parked pendingRequestCode, which equals requestCode
                                // unless another request replaced it while the dialog was up.
                                ActivityCompat.requestPermissions(Audioplayer_1588189120_eea3125335.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                            }
                            break;
                            // Declining or any other button drops the parked request, so a later
                            // permission result cannot act on a stale row.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                            break;
                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                            break;
                        }
                    }
                };
                final String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                // Show a dialog explaining why we need permission.
                showConfirmDialog(msg, l, onCancelListener);
            }
            else {
                // We can request the permission. In this case we do
                // not show a dialog explaining why we need permission.
                ActivityCompat.requestPermissions(Audioplayer_1588189120_eea3125335.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // We have global write permission.
            switch(requestCode) {
                // Request codes match the context-menu groups: 1 maps to TYPE_RINGTONE, 2 to
                // TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other code sets nothing but still
                // clears the parked request below.
                case 1:
                    setRingtone(rowId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(rowId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(rowId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMilliSecs as the
     * age-limit extra. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver. Callers pass one day (86,400,000 ms), or 0 while the track-info
     * dialog is being restored.
     */
    private void loadPlaylistFromFile(long maxAgeMilliSecs) {
        Intent msgIntent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588189120_eea3125335.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1588189120_eea3125335_PlaylistManager.class);
        msgIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        msgIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(msgIntent);
    }

    /**
     * One listener serves both buttons and tells them apart by the `which` value. Back or an
     * outside tap reaches onCancelListener instead.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener l,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Called when a lookup finishes, possibly off the main thread. The UI work is therefore posted
     * to handler, which was created with the activity on the main thread. Task and item are
     * cleared first, so the progress dialog's cancel listener and onSaveInstanceState no longer
     * see a lookup in flight.
     */
    void showTrackInfo(final AudioItem item, final LookupResult lookup) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            public void run() {
                removeDialog(3);
                // LookupResult.empty() is compared by identity, so only that shared instance or
                // null counts as "no metadata". In that case only the item title is shown and the
                // stream block is blank.
                if (lookup == null || lookup == LookupResult.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else {
                    String title;
                    String newline = System.getProperty("line.separator");
                    // A non-empty song title goes under the item title after a blank line, for
                    // example "Station", an empty line, then "Song".
                    if (lookup.getSongTitle().length() > 0) {
                        title = item.title + newline + newline;
                        title += lookup.getSongTitle();
                    }
                    else {
                        title = item.title;
                    }
                    trackInfoTitle = title;

                    // Builds five lines: online or offline (status 0 means offline), current and
                    // unique listeners, peak, max, then bitrate. Each step copies the text so far
                    // into a new builder and appends a line separator and the next formatted line.
                    String status =
                            getString(lookup.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(status);
                    stringBuilder.append(newline);
                    stringBuilder.append(getString(R.string.metadata_current_listeners, new Object[]{
                            Integer.valueOf(lookup.currentListeners), Integer.valueOf(lookup.uniqueListeners)}));
                    status = stringBuilder.toString();
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(status);
                    stringBuilder.append(newline);
                    stringBuilder.append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(lookup.peakListeners)}));
                    status = stringBuilder.toString();
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(status);
                    stringBuilder.append(newline);
                    stringBuilder.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(lookup.maxListeners)}));
                    status = stringBuilder.toString();
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(status);
                    stringBuilder.append(newline);
                    stringBuilder.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(lookup.bitrate)}));
                    trackInfoShoutcast = stringBuilder.toString();
                }
                // Artist, album and year are always blanked here, so onPrepareDialog hides those
                // sections for every lookup result.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog(2) runs onPrepareDialog, which reads the fields just set.
                showDialog(2);
                isNewTrackHtml(item.uri);
            }
        });
    }

    /**
     * Shows the shuffle state on the toolbar icon. SEQUENTIAL resets the icon and uses the "off"
     * tint. SHUFFLE keeps the current drawable and switches to defaultTint. Does nothing if the
     * icon is not in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffler = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffler != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffler.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffler.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffler.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffler.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffler.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's playlist, redraws
     * the indicator, persists the mode, and shows msg if given. Menu paths pass null, so they
     * change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist localPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no activity playlist or its
            // order differs from the one just shuffled. If the service already holds the same
            // order, it keeps it.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !localPlaylist.hasSameOrder(playlist) : true)) {
                localPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit() writes synchronously, so the next getShuffleMode call, such as onClick's
        // toggle, reads the new value.
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PREFS_PLAYLIST_MODE, mode.name());
                spe.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Shows the repeat state on the toolbar icon: OFF uses the plain icon with the "off" tint,
     * ONE_TRACK the repeat-one icon with defaultTint, and ALL_TRACKS the plain icon with
     * defaultTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeater = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeater != null) {
            switch(mode) {
                case OFF:
                    repeater.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeater.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeater.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeater.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeater.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next call replaces this filter, so ALL_TRACKS ends up tinted with
                    // defaultTint.
                    repeater.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeater.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeater.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeater.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then the activity's playlist. The mode is then persisted
     * exactly as setShuffleMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PREFS_REPEAT_MODE, mode.name());
                spe.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when `playing` is true and the
     * service holds this activity's playlist, so playback of another list shows play here. Both
     * buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last one stored in lastBadHtml.
     * onPrepareDialog uses it to decide whether a stream metadata lookup runs or an empty result
     * is shown at once.
     */
    private boolean isNewTrackHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and the file path the cache
     * service maps it to exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Parks the request like handleStoragePermission, then explains the need in a dialog.
     * Confirming opens the system "modify system settings" page for this package with request code
     * 50. onActivityResult re-checks access and resumes through handleStoragePermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int rowId) {
        pendingRequestCode = requestCode;
        pendingItemId = rowId;
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.ixlerel.dev28822.app708857"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                    break;
                    default: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                    break;
                }
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        // Show a dialog explaining why we need permission.
        showConfirmDialog(msg, l, onCancelListener);
    }

    /**
     * Ignores null or empty text. The lazily made Toast starts with empty text and gets the real
     * message via setText.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * tint -1 means "derive from the toolbar theme's text colour". Because -1 equals 0xFFFFFFFF,
     * an opaque white tint also takes this path. Otherwise tint becomes defaultTint, and
     * activeTint is always re-derived from it as the theme's inactive variant when a toolbar theme
     * resolves.
     */
    private void applyThemeColors(int tint) {
        if (tint == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                defaultTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            defaultTint = tint;
        }
        activeTint = defaultTint;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), defaultTint);
        }
        // Each control is optional in the layout, so every lookup is null-checked. Shuffle and
        // repeat start in the "off" tint until their update methods run.
        ImageView im = (ImageView)findViewById(R.id.play);
        if (im != null) {
            im.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        im = (ImageView)findViewById(R.id.pause);
        if (im != null) {
            im.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tx = (TextView)findViewById(R.id.track_title);
        if (tx != null) {
            tx.setTextColor(defaultTint);
        }
        tx = (TextView)findViewById(R.id.time_current);
        if (tx != null) {
            tx.setTextColor(defaultTint);
        }
        im = (ImageView)findViewById(R.id.prev);
        if (im != null) {
            im.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        im = (ImageView)findViewById(R.id.next);
        if (im != null) {
            im.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        im = (ImageView)findViewById(R.id.indicator_shuffle);
        if (im != null) {
            im.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        im = (ImageView)findViewById(R.id.indicator_repeat);
        if (im != null) {
            im.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        tx = (TextView)findViewById(R.id.time_total);
        if (tx != null) {
            tx.setTextColor(defaultTint);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, row valid, not a live
     * stream, and for ringtones only, a phone radio present. Each failure shows its own long
     * toast. When all pass, the item, playlist folder and type go to SetRingtoneService, whose
     * outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int rowId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem target = null;
            Playlist p = playlist;
            if (p != null) {
                if (p.isValidIndex(rowId)) {
                    target = p.getItem(rowId);
                }
                if (target != null) {
                    // getTypeLabel throws for types other than ringtone, notification and alarm.
                    // Every caller in this class passes one of those three.
                    if (target.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent msgIntent = new Intent(Audioplayer_1588189120_eea3125335.this, SetRingtoneService.class);
                        msgIntent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM", target);
                        msgIntent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER", p.folder);
                        msgIntent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(msgIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it, and quietly skips when the layout has no such view.
     * setCurrentTime below works the same way.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Selects index in the activity's playlist, then, if the adapter has an item there and the
     * service is known, hands the whole playlist to the service and sends a play intent for that
     * index. Without a service only the selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex 0 and autoplay off are set before the play intent, so the explicit
            // TRACK_INDEX decides what starts.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent msgIntent = new Intent(audioService.getPlayAction(), null,
                    Audioplayer_1588189120_eea3125335.this, audioService.getClass());
            msgIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", index);
            startService(msgIntent);

            // The cached title view is dropped, so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // When not bound yet, binding with the same play intent lets onServiceConnected
            // refresh the UI. When already bound, the UI is refreshed here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(msgIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Maps RingtoneManager types to labels for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int t) {
        switch ( t ) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + t);
        }
    }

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
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The expander, which carries only name, source, modes and owner class, is
     * published through the manager's static slot before the service starts, so the manager can
     * read it. The result comes back as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and
     * both paths hide the spinner shown here.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588189120_eea3125335.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1588189120_eea3125335_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1588189120_eea3125335/playlist_47";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1588189120_eea3125335_PlaylistManager.setLastPlaylist(expander.build());
        msgIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1588189120_eea3125335_track_files);
        msgIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1588189120_eea3125335_track_titles);
        msgIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1588189120_eea3125335_track_descriptions);
        msgIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1588189120_eea3125335_track_types);
        msgIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        msgIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * restores the saved scroll position. With a playlist and a bound service it handles a pending
     * autoplay. An explicit autoPlayTrack wins over autoPlayRequested, and either plays only when
     * the service is stopped or paused on a different playlist. Example: with the service paused
     * on this same list, nothing restarts, but both requests are still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audioplayer_1588189120_eea3125335));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        Playlist localPlaylist = playlist;
        if (localPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsEqual = localPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayRequested) {
                boolean playlistsEqual = localPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(0);
                }
            }
            else return;
            autoPlayRequested = false;
            return;
        }
    }

    // Get preferences object
    private static final String PREFS_FILENAME = "net.ixlerel.dev28822.app708857.AudioActivity";
    // Key for our "last list index" preference
    private static final String PREFS_LAST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference is preferred. Because loadSavedRepeatMode falls back to OFF whenever
     * preferences exist, the playlist, service and OFF fallbacks run only if getPrefs returns
     * null. getShuffleMode below follows the same pattern with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
     * constant. The shuffle loader below has the same rule.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            return Playlist.RepeatMode.valueOf(sp.getString(PREFS_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            return Playlist.ShuffleMode.valueOf(sp.getString(PREFS_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition, or to 0 if none was
     * stored.
     */
    private void restoreListPosition() {
        // Restore preferences
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(PREFS_LAST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * an empty list, so -1 is stored as 0. The playlist's playback state name and current index
     * are stored alongside.
     */
    private void saveListPosition() {
        // Save current list item index to preferences
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LAST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known, this activity has a playlist, and the service's
     * playlist counts as the same list. Playback controls and broadcasts use it to tell this list
     * from another.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23 (M) on. Earlier versions have no runtime check,
     * so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE counts as a
     * device without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()  {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu shows the spinner once the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playback area from the service. When the service is on this playlist, the seek
     * bar is enabled and sized to the duration, and the title, times and progress loop start from
     * the service's state. Otherwise the bar is disabled, times read 0:00, the title shows
     * no_track, and rows are redrawn. The seek bar reference is refreshed on every call because
     * onStop clears it.
     */
    private void refreshPlaybackUi() {
        SeekBar bar = (SeekBar) findViewById(R.id.seekbar);
        seekBar = bar;
        if (bar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                bar.setEnabled(true);
                if (audioService.isPrepared()) {
                    bar.setMax(audioService.getDuration());
                    // The title is taken from the service only if nothing meaningful is shown yet,
                    // so a title set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position, so the bar and label show
                    // zero. getDuration's -1 is handled the same way for the total.
                    if (currentPos != -1) {
                        bar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    }
                    else {
                        bar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDur = audioService.getDuration();
                    setTotalTime(totalDur != -1 ? TimeFormatter.format(totalDur) : "0:00");
                    // Starts the once-a-second progressUpdater loop only while actually playing.
                    // The loop stops itself when playback stops.
                    if (audioService.isPlaying()) {
                        bar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    bar.setProgress(0);
                }
                // A user drag seeks the service only while it is on this playlist, but the time
                // label follows the thumb either way. Programmatic setProgress calls have fromUser
                // false and are ignored.
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                bar.setEnabled(false);
                bar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot before asking it to save to
     * PLAYLIST_FILENAME. The PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588189120_eea3125335.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1588189120_eea3125335_PlaylistManager.class);
        msgIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1588189120_eea3125335_PlaylistManager.setLastPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Stops blinkTimer and forces the current-time label visible. It is called wherever playback
     * is not paused, so the label is never left hidden mid-blink.
     */
    private void startTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Unless the service's list matches the activity's current playlist or is the same
                // list as newPlaylist, the method returns here, and a service busy with an
                // unrelated playlist keeps it.
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                }
                // The service's own index is trusted only if it points at the item actually
                // playing. Otherwise the playing item is found in the new list by identity, then
                // by URI. Example: the service plays X at index 3, and X sits at 5 in the new
                // list, so nowIdx becomes 5.
                int nowIdx = servicePlaylist.getCurrentIndex();
                if (nowIdx == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(nowIdx), audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        nowIdx = newPlaylist.indexOf(serviceItem);
                        if (nowIdx == -1) {
                            nowIdx = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                    }
                    else {
                        nowIdx = -1;
                    }
                }
                // An index of -1, or one past the new list, leaves the new list's current index
                // unchanged. The playback state is copied regardless.
                if (newPlaylist.isValidIndex(nowIdx)) {
                    newPlaylist.setCurrentIndex(nowIdx);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist at all, in which case the new list is
            // handed over as is.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Toggled by the blink runnable. It starts false, so the first tick hides the time label.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time label between visible and invisible. It is started when
     * playback pauses and stopped by startTimeBlink.
     */
    private BlinkController blinkTimer = new BlinkController(
            new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Pushes the service position into the seek bar and time label, then re-posts itself after
     * 1000 ms only while the service reports playing, so pausing or stopping ends the loop. It
     * does nothing once seekBar is cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service and resumes at its current index,
                // or at 0 with no playlist, even if the service was on another list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent msgIntent = new Intent(audioService.getPlayAction(), null,
                        Audioplayer_1588189120_eea3125335.this, audioService.getClass());
                msgIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                msgIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                startService(msgIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent msgIntent = new Intent(audioService.getPauseAction(), null,
                        Audioplayer_1588189120_eea3125335.this, audioService.getClass());
                startService(msgIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent msgIntent = new Intent(audioService.getStopAction(), null,
                        Audioplayer_1588189120_eea3125335.this, audioService.getClass());
                startService(msgIntent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this list, prev and next go to the service. Otherwise only
            // the activity's selection moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent svcIntent = new Intent(audioService.getPreviousAction(), null,
                        Audioplayer_1588189120_eea3125335.this, audioService.getClass());
                startService(svcIntent);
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
                Intent svcIntent = new Intent(audioService.getNextAction(), null,
                        Audioplayer_1588189120_eea3125335.this, audioService.getClass());
                startService(svcIntent);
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
            // Toggles between the two shuffle modes based on the saved mode, toasting the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap advances the repeat mode one step in the cycle OFF, ONE_TRACK, ALL_TRACKS,
            // then back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Reacts to the audio service's local broadcasts registered in onStart. Every broadcast is
     * ignored while the service plays a different playlist, so this screen only mirrors its own
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
                String st = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
                intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                // Enum.valueOf requires the STATE extra to be a PlaybackState constant name.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(st);
                switch(ps) {
                    // Preparing shows the new title and the pause button immediately and resets
                    // progress, before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    // Pausing starts the blinking time label. Every other state stops it through
                    // startTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // Stopping blanks a real title but leaves the no_track text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Redraws every row after any state change, so row state indicators follow
                // playback.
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
                String text = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked when the service is
                // stopped and a real title is showing, which matches how the Stopped state clears
                // the title.
                if (text == null || text.length() == 0) text = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
                // Errors replace the title line. A missing message is ignored.
                String msg = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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
     * Applies playlist manager replies. The loaded or expanded playlist is taken from the
     * manager's static slot and becomes the activity's playlist with the saved modes, is offered
     * to the service, and is then shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189120_eea3125335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistsEqual = true;
                // && binds tighter than ||, so the lists count as unequal when the service is
                // unknown, or when it has a playlist that differs from the activity's old one. A
                // service with no playlist counts as equal.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistsEqual = false;
                }
                // The modes are read before `playlist` is replaced. getRepeatMode and
                // getShuffleMode prefer saved preferences anyway, so a freshly loaded list always
                // adopts the user's saved modes.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1588189120_eea3125335_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // The service is synced before refreshList. Autoplay in refreshList then
                    // compares against the list the service now holds.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When the service was already on the old version of this list, the new
                    // instance is forced onto it, even if syncServicePlaylist returned early.
                    // audioService is non-null here, because a null service makes playlistsEqual
                    // false.
                    if (playlistsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            BlinkController timer = blinkTimer;
                            if (timer != null) timer.start();
                        }
                    }
                }
            }
            else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189120_eea3125335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt from resources instead.
                expandPlaylist();
            }
            else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189120_eea3125335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without savePlaylist, since expansion already
                // saves. The spinner is hidden even when the manager's slot is empty.
                boolean playlistsEqual = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistsEqual = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist localPlaylist = Audioplayer_1588189120_eea3125335_PlaylistManager.getLastPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189120_eea3125335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189120_eea3125335.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect: it stops the refresh spinner.
                // PlaylistStatus.valueOf requires a valid constant name.
                String statusCode = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    switch (PlaylistStatus.valueOf(statusCode)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
            String intentAction = intent.getAction();
            if ("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            }
            else if ("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Connection for the audio service. On connect it shares one playlist instance with the
     * service where possible, runs any autoplay deferred from refreshList, and refreshes the
     * indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder carries a reference to the service, read once through serviceRef.get().
            // audioService can be null if that reference is empty, and each use below checks for
            // it.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService)sb.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    BlinkController timer = blinkTimer;
                    if (timer != null) timer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist localPlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist receives this one without starting
                // playback.
                if (localPlaylist == null || localPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // For the same list, the activity adopts the service's instance, so current
                    // index and playback state are one shared object. The adapter is pointed at it
                    // too.
                    if (playlist.isSamePlaylist(localPlaylist)) {
                        playlist = localPlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // Auto-play deferred from `refreshList` (service not yet bound) runs here. As in
                // `refreshList`, it plays only when the service is idle or paused on another list.
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsEqual);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both autoplay requests are cleared whether or not playback started, so a
                    // reconnect does not replay them.
                    autoPlayTrack = -1;
                    autoPlayRequested = false;
                }
                else if (autoPlayRequested) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayRequested = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Reconciles the cache service's per-item records with the files on disk and the current
     * playback, off the main thread, and redraws the list when anything changed. host must be set
     * before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1588189120_eea3125335 host;

        @Override
        final protected void onCancelled() {
        }

        /**
         * Runs on the main thread. Rows are redrawn only when the task was not cancelled and
         * reported a change.
         */
        @Override
        final protected void onPostExecute(Object object) {
            RecyclerView.Adapter adapter;
            if (!(isCancelled() || (Boolean)object == false) && host.recyclerView != null) {
                adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        final protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (host.playlist != null && host.cacheService != null) {
                // Both settings are read once per run, so a change mid-run takes effect on the
                // next sync.
                boolean useCacheService = CacheSettings.isCacheEnabled();
                boolean usePlaylistQueue = CacheSettings.isAutoDownloadEnabled();
                int count;
                int index;
                if (host.audioService != null) {
                    // isPlaying here means "the service holds this list", not that audio is
                    // playing. On another list, AudioItem.empty() stands in for the current item,
                    // so isSameAs finds no current item.
                    boolean isPlaying = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem serviceItem = isPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();
                    count = host.playlist.size();

                    for(index = 0;
                        index < count && !isCancelled();
                        ++index) {
                        AudioItem item = host.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(serviceItem);
                            if (host.cacheService.isItemLoaded(url)) {
                                CacheItem cacheItem = host.cacheService.getItem(url);
                                // A record flagged as cached loses the flag when caching is off or
                                // its file is gone. A DOWNLOADED record without the flag gains it
                                // if the file is present and caching is on, and is otherwise reset
                                // to NONE. Example: cached is true, caching is disabled, so the
                                // flag is cleared and updated becomes true.
                                if (cacheItem.cached) {
                                    if (!(useCacheService && host.isCachedFileAvailable(url))) {
                                        host.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCacheService && host.isCachedFileAvailable(url)) {
                                        host.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        host.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState nextState = cacheItem.state;
                                // With auto-download on, queued items start downloading, but only
                                // if downloadable and not a live stream.
                                if (usePlaylistQueue && nextState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((nextState == CacheItem.CacheState.PLAYING || nextState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaying || !isCurrentItem)) {
                                    host.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped service leaves the
                            // record unchanged.
                            if (isPlaying && isCurrentItem) {
                                if (host.audioService.isPlaying()) {
                                    boolean isStreaming = host.audioService.isStreaming();
                                    host.cacheService.setItemState(url, isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (host.audioService.isPaused()) {
                                    host.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the cached-flag and DOWNLOADED reconciliation runs,
                    // and playback states are left alone.
                    count = host.playlist.size();

                    for(index = 0;
                        index < count && !isCancelled();
                        ++index) {
                        AudioItem item = host.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (host.cacheService.isItemLoaded(itemUrl)) {
                                CacheItem cacheItem = host.cacheService.getItem(itemUrl);
                                if (cacheItem.cached) {
                                    if (useCacheService && host.isCachedFileAvailable(itemUrl)) {
                                        // The continue statements skip records that are already
                                        // consistent, so only real changes set updated.
                                        continue;
                                    }
                                    host.cacheService.setItemFlag(itemUrl, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (useCacheService && host.isCachedFileAvailable(itemUrl)) {
                                        host.cacheService.setItemFlag(itemUrl, true);
                                    }
                                    else {
                                        host.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }

            return updated;
        }
    }

    /**
     * On connect, the service is switched to the shared "audio_cache.dat" name before this
     * activity's own cache file goes to mergeAndDelete, so the merge runs against the cache
     * selected here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService)sb.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheSyncTask is dropped when the service goes away.
            cacheSyncTask = null;
        }
    };

    private CacheSession cacheSyncTask;

    /**
     * Sets up views, listeners and restored state, then starts getting a playlist. An expandable
     * playlist loads asynchronously through the manager. A fixed one is built synchronously from
     * resources and shown at once. Service binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1588189120_eea3125335_activity_title);

        ViewStub audioStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioStub != null) {
            audioStub.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady later looks up as R.id.music_controls.
            audioStub.setInflatedId(-1);
            View inflated = audioStub.inflate();
            if (inflated == null) {
                audioStub.setVisibility(View.GONE);
            }
        }

        // Each control is optional and is wired only if present.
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

        // recyclerView is not null-checked here, and later code reads its adapter, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // A restored track-info dialog, whether open or with a lookup in flight, makes the
        // playlist load below pass an age limit of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreation after rotation does not restart
        // the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayRequested = false;

        // When the manager is not already loading, the path depends on the resource arrays. An
        // expandable playlist is loaded from the saved file, and a fixed one is built here.
        if (!Audioplayer_1588189120_eea3125335_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1588189120_eea3125335_track_types,
                    R.array.Audioplayer_1588189120_eea3125335_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
                }
                else {
                    loadPlaylistFromFile(0);
                }
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1588189120_eea3125335/playlist_47";
                expander = expander.fromResources(this,
                        R.array.Audioplayer_1588189120_eea3125335_track_files,
                        R.array.Audioplayer_1588189120_eea3125335_track_titles,
                        R.array.Audioplayer_1588189120_eea3125335_track_descriptions,
                        R.array.Audioplayer_1588189120_eea3125335_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // While the manager is already loading, no new request is sent. A fresh start only
            // recomputes expandability, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1588189120_eea3125335_track_types,
                        R.array.Audioplayer_1588189120_eea3125335_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1588189120_eea3125335_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //  Set the Ads layout reference
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
        WindowManager mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display mDisplay = mWindowManager.getDefaultDisplay();
        if (mDisplay != null) {
            // The display rotation at creation is stored in lastRotation, which starts at -1.
            lastRotation = mDisplay.getRotation();
        }
        // Applies theme-derived tints once all controls exist.
        applyThemeColors(-1);
    }


    private int lastRotation = -1;

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the "getting track info" progress dialog. The
     * framework creates each once and calls onPrepareDialog before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch ( id ) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Either way of closing the info dialog clears showingTrackInfo, so it is
                        // not restored after recreation.
                        showingTrackInfo = false;
                    }
                };
                mBuilder.setPositiveButton(android.R.string.ok, okListener);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                mBuilder.setOnCancelListener(onCancelListener);
                dialog = mBuilder.create();
                break;
            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                dialog = progDialog;
                // Cancelling the progress dialog cancels the lookup and discards the dialog. If no
                // task is running, the cancel does nothing here.
                DialogInterface.OnCancelListener progCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progDialog.setOnCancelListener(progCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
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
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Only the lookup task and references are dropped here. Unbinding and receiver cleanup
        // happen in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // The list position is saved before expanding, so refreshList can scroll back after the
        // new playlist arrives.
        if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        Audioplayer_1588189120_eea3125335.this, audioService.getClass()));
            }
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.share) {
            // The service's text is preferred when it has a prepared track, with the URI appended
            // for remote items. Otherwise the activity's current item is used. If both give
            // nothing, the app-name fallback is shared.
            String nowPlaying = "";
            if (audioService != null && audioService.isPrepared()) {
                String msg = audioService.getNowPlayingText();
                if (msg != null && msg.length() > 0 &&
                        !msg.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, msg);
                }

                AudioItem serviceItem = audioService.getCurrentItem();
                if (serviceItem != null && serviceItem.isRemote()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += serviceItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = nowPlaying.length() == 0 ?
                    getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) :
                    nowPlaying;
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView tv;
        View v;

        super.onPrepareDialog(id, dialog);
        switch ( id ) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (v2 != null) v2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v != null) v.setVisibility(View.GONE);
                        if (v2 != null) v2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (v2 != null) v2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v != null) v.setVisibility(View.GONE);
                        if (v2 != null) v2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (v2 != null) v2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v != null) v.setVisibility(View.GONE);
                        if (v2 != null) v2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (v2 != null) v2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v != null) v.setVisibility(View.GONE);
                        if (v2 != null) v2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (v2 != null) v2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog lays out. Otherwise
                            // the saved offset could be clamped to an unmeasured view.
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView sv = scrollView;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (v != null) v.setVisibility(View.GONE);
                        if (v2 != null) v2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Each lookup reports to a callback built with this activity and the item, which
                // leads to showTrackInfo. The task is kept in trackInfoTask so a cancel can stop
                // it.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        trackInfoItem = item;
                        TrackInfoCallback l = new Audioplayer_1588189120_eea3125335$17(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(l);
                            trackInfoTask = task;
                            AssetFileDescriptor afd = null;
                            try {
                                String trackName = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder when one is
                                // set. Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                                if (path != null && !"".equals(path)) {
                                    trackName = path + "/" + trackName;
                                }
                                afd = getAssets().openFd(trackName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch(IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1588189120_eea3125335$18(this, item));
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(l);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                    else {
                        // A live stream whose URI equals lastBadHtml gets an empty result at once
                        // instead of a new metadata lookup.
                        if (isNewTrackHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataTask.LoadListener l = new Audioplayer_1588189120_eea3125335$16(this, item);
                            MetadataTask task = new MetadataTask(l);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, LookupResult.empty());
                        }
                    }
                }
                else {
                    // With no item to look up, removal of the progress dialog is posted, since a
                    // dialog cannot be removed while it is being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                mode = getShuffleMode();
                int resId = R.id.shuffle_mode_on;
                switch(mode) {
                    case SEQUENTIAL:
                        resId = R.id.shuffle_mode_off;
                }
                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeat = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch(repeat) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The literal types are RingtoneManager constants: 1 is TYPE_RINGTONE, 2 is
                    // TYPE_NOTIFICATION and 4 is TYPE_ALARM, so request code 3 maps to alarm.
                    setRingtone(pendingItemId, 1); // Ringtone
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1588189120_eea3125335_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
    public void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.ixlerel.dev28822.app708857.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
            if (!serviceBound) {
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter serviceReceiveFilter = new IntentFilter("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED");
            serviceReceiveFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceReceiveFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED");
            serviceReceiveFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED");
            serviceReceiveFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.ERROR");
            serviceReceiveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, serviceReceiveFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter receiveFilter = new IntentFilter("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET");
            receiveFilter.addAction("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR");
            receiveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, receiveFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter receiveFilter = new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588189120_eea3125335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiveFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189120_eea3125335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiveFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189120_eea3125335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiveFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189120_eea3125335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiveFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189120_eea3125335.PlaylistManager.broadcast.ERROR");
            receiveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, receiveFilter);
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audioplayer_1588189120_eea3125335_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        CacheSyncTask task = cacheTask;
        if (task != null) {
            task.cancel(true);
            cacheTask = null;
        }
        // Unbinding happens only after a connection completed. A bind still pending keeps
        // bindRequested set.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The cached views are dropped so they are looked up again after restart. The spinner is
        // hidden and its pending flag cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int tintColor) {
        LinearLayout linearLayout;
        if (swatchRGB != -1) {
            swatchColor = swatchRGB;
            linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
        //  intentionally empty
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    final int requestCode_ = pendingRequestCode;
                    final int rowId = pendingItemId;
                    if (requestCode_ != -1 && rowId != -1) {
                        handleStoragePermission(requestCode_, rowId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
            }
            default: {
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        boolean handled = false;
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            int itemId = id;

            switch(groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Ringtone, notification and alarm all start at write-settings access. The
                        // storage-permission step follows only once that is granted.
                        if (canWriteSettings()) {
                            handleStoragePermission(groupId, itemId);
                        } else {
                            requestWriteSettingsPermission(groupId, itemId);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(groupId, itemId);
                        } else {
                            requestWriteSettingsPermission(groupId, itemId);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(groupId, itemId);
                        } else {
                            requestWriteSettingsPermission(groupId, itemId);
                        }
                    }
                    handled = true;
                    break;
                // Shares the selected row's text. A missing playlist or item shows an error toast
                // instead.
                case 4:
                    if (shareMenuEnabled) {
                        String shareText;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT , shareText);
                            }
                            else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) startActivity(sendIntent);
                    }
                    handled = true;
                    break;
                // The row is parked in trackInfoItem and the progress dialog is opened.
                // onPrepareDialog then starts the lookup for it.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Downloads a non-live, downloadable item and asks for playback afterwards. The
                // reply intent carries the row, playlist id, manager prefix, title, and a pending
                // intent that reloads the playlist file. Distinct RequestCodes values keep the two
                // PendingIntents apart, since PendingIntent identity ignores extras.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Intent replyIntent;
                                Playlist plist = playlist;
                                String atitle = audioItem.title;
                                replyIntent = new Intent("net.ixlerel.dev28822.app708857.audio.action.PLAY", null,
                                        this, AudioService.class);
                                replyIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", itemId);
                                replyIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                                if (plist != null) {
                                    replyIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID", plist.id);
                                }
                                replyIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1588189120_eea3125335_PlaylistManager.getActionPrefix());
                                if (atitle != null && !atitle.isEmpty()) {
                                    replyIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE", atitle);
                                }
                                Intent loaderIntent = Audioplayer_1588189120_eea3125335_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                replyIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loaderIntent, 0));
                                PendingIntent receiverIntent = PendingIntent.getService(this, requestCode,
                                        replyIntent, 0);
                                // The bound cache service is used when present. Otherwise a
                                // DOWNLOAD intent with autoplay reaches the cache service
                                // directly.
                                if (receiverIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, receiverIntent);
                                    }
                                    else {
                                        Intent msgIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        msgIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
                                        msgIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", true);
                                        msgIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT", receiverIntent);
                                        startService(msgIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same download path without autoplay.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                                else {
                                    Intent msgIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    msgIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
                                    msgIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
                                    startService(msgIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service. Without it the entry does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                // Pause and stop act only when the service holds this list and the row is its
                // current track.
                case 16:
                    if (audioService != null &&
                            playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audioplayer_1588189120_eea3125335.this, audioService.getClass()));
                    }

                    handled = true;
                    break;
                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Audioplayer_1588189120_eea3125335.this, audioService.getClass()));
                    }

                    handled = true;
                    break;
                // On the current track of the service's list, playback seeks to 0 and the stored
                // size is reset to 0. On any other row only the size is reset, which needs the
                // cache service. Rows are redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the cache service is not bound.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent msgIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                msgIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
                                startService(msgIntent);
                            }
                        }
                    }

                    handled = true;
                    break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }
}
