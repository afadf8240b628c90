/*
 * Displays a playlist of audio tracks with a transport bar (play, pause, previous, next, shuffle,
 * repeat, seek bar) and drives playback through a bound AudioService. The playlist is either built
 * at once from resource arrays or, when expandable, loaded, expanded and saved as a JSON file by a
 * playlist manager service. That service reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the playback and cache services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so service references and receivers
 * are live only between those calls. A per-track context menu sets ringtones after write-settings
 * and storage permissions, shares, shows track info through background lookups behind a progress
 * dialog, and manages downloads in AudioCacheService. Shuffle and repeat modes persist in
 * SharedPreferences and are applied to both the displayed and the service playlist.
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
import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for the transport buttons and as PlaylistAdapter's item-click and
 * context-menu listener; refreshPlaylistView passes this activity to the adapter for both roles.
 */
public class Audioplayer_1588164023_904c45b747 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means the app-name resource has not been resolved yet; onCreate fills it once from
     * AppInfo, and the share paths use it to build the fallback text when no track text is
     * available.
     */
    int appNameIndex = -1;

    // Request code (menu group) and track index waiting for a permission
    private int pendingRingtoneType = -1;
	/**
	 * Both fields hold -1 when no request is waiting. They are reset to -1 together when a request
	 * is declined, cancelled or answered, and onActivityResult resumes only when neither is -1.
	 */
	private int pendingTrackIndex = -1;

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the permission is
     * requested, through a rationale dialog when the platform asks for one, with the menu group as
     * the request code so onRequestPermissionsResult can map it back to a ringtone type. If it is
     * held, the group is mapped at once: for example group 2 (notification) calls setRingtone with
     * RingtoneManager.TYPE_NOTIFICATION.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int trackIndex) {
        // Stored before any check because the permission result arrives later in a separate
        // callback that reads the track index from these fields.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same click listener receives both the OK and Cancel buttons and tells them
                // apart by the which argument.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The menu group number doubles as the permission request
                                        // code; onRequestPermissionsResult switches on it to pick
                                        // the ringtone type.
                                        ActivityCompat.requestPermissions(Audioplayer_1588164023_904c45b747.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    // Declining clears the pending request, so a later permission
                                    // or settings result cannot act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button, for example with back,
                                // also abandons the request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed, so the system prompt is shown directly; its answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission already held: the request is carried out synchronously, so no callback
            // will consume the pending fields.
            switch (ringtoneType) {
                case MENU_GROUP_RINGTONE_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                // An unknown group does nothing, but the pending fields are still cleared below.
                default:
                    break;
            }

            // Cleared here because this synchronous path has finished the request.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private static boolean firstRun = true;
    /**
     * Shared by all instances of this activity; used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and set back to null in onStop, so null means not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask loadTask;

    /**
     * Set in cacheConnection.onServiceConnected; the download, delete and cache-sync paths fall
     * back to sending intents or skip work when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Guards the unbind in onStop and prevents a second bind in onStart.
     */
    private boolean cacheServiceBound;
    private CacheSession cacheObserver;
    /**
     * Read from PodcastPreferences on each onStart; starts as STREAM.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Bound to the looper of the thread that constructs the activity, so posted runnables from
     * lookup callbacks run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Asks the playlist manager service to load the JSON playlist file, passing the age limit in
     * milliseconds as an extra. onCreate passes 0 when restoring a track-info lookup or an open
     * info dialog and one day (86,400,000 ms) otherwise; onRestart passes one day. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1588164023_904c45b747_PlaylistManager.class);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588164023_904c45b747_playlist.json");
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds an OK/Cancel dialog in which one listener handles both buttons and a separate
     * listener handles dismissal without a button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel).create().show();
    }

    /**
     * Inflated each time onCreateDialog builds the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Saved and restored so the description keeps its scroll across recreation; showTrackInfo
     * resets it to 0 for each fresh lookup.
     */
    int trackInfoScrollY;
    /**
     * Filled by setTrackInfo, saved in the instance bundle and rendered by onPrepareDialog, which
     * hides any section whose text is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * True while the info dialog is shown; its OK button and cancel listener clear it. onCreate
     * uses it to request a playlist load with age limit 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up; a non-null value is saved as a parcelable so a recreated
     * activity knows a lookup was in progress.
     */
    AudioItem selectedItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with live-stream URIs to decide whether a metadata lookup runs; restored from the
     * bundle. Declared volatile so any thread reading it sees the latest write.
     */
    volatile String lastBadHtml;

    /**
     * Called with the lookup outcome. Task state is cleared at once, while dialog work is posted
     * to the handler: the progress dialog is removed, the info fields are filled, the scroll
     * position is reset and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        infoTask = null;
        selectedItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URI different from lastBadHtml; while lastBadHtml is null, every
     * non-null URI passes. onPrepareDialog uses it to choose between a metadata lookup and an
     * immediate empty result.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Without a result, the title is the item title alone and the stream section is left empty.
     * With a result, a non-empty song title is appended after a blank line, for example "Radio
     * One" and "Track A" give "Radio One", two line separators, then "Track A", and a five-line
     * stream statistics block is built. Artist, album and year are always cleared, so those dialog
     * sections are hidden.
     */
    private void setTrackInfo(AudioItem item, LookupResult result) {
        String shoutcastInfo = "";
        if (result == null || result == LookupResult.empty()) {
            trackInfoTitle = item.title;
        } else {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;

            // Any non-zero status code counts as online; 0 counts as offline.
            int httpStatusCode = result.status;
            String status = getString(httpStatusCode != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);

            int currentListeners = result.currentListeners;
            int peakListeners = result.peakListeners;
            int maxListeners = result.maxListeners;
            int uniqueListeners = result.uniqueListeners;
            int kbitRate = result.bitrate;

            // The current-listeners string takes two arguments: current and unique listeners.
            String listeners = getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, peakListeners);
            String max = getString(R.string.metadata_max_listeners, maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, kbitRate);

            // Five lines joined with the platform line separator: status, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcastInfo = status + lineSeparator +
                    listeners + lineSeparator +
                    peak + lineSeparator +
                    max + lineSeparator +
                    bitrate;
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private int toolbarColor;
    /**
     * Both start as mostly opaque white until applyToolbarColor resolves them from the theme or
     * the toolbar swatch.
     */
    private int themeColor = 0xdfffffff, accentColor = 0xdfffffff;
    private String statusText;
    /**
     * -1 selects the toolbar theme's text color; any other value is used as given, so opaque
     * white, which is -1 as an int, cannot be requested explicitly. themeColor tints play, pause,
     * previous, next, the title and both time labels; accentColor, an inactive shade derived from
     * it, tints the shuffle and repeat indicators. Missing views are skipped.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the toolbar theme attribute does not resolve, themeColor keeps its previous
            // value.
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = color;
        }

        // Without a toolbar theme, the indicators use the same color as the active controls.
        accentColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(themeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(themeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(themeColor);
        }
    }

    /**
     * Builds the lowercase string "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Maps a RingtoneManager type to the label used in toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the "listening to" text. The title gets a parenthesized suffix of album, artist and
     * stream info in that order, joined by ", ", and remote items get their URI appended after a
     * space. For example title "Song", album "LP" and stream info "128k" give "Song (LP, 128k)";
     * an untitled item falls back to its URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.shoutcastInfo;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                // The parentheses are added only when at least one detail is present, so a bare
                // title stays unchanged.
                if (hasAlbum || hasArtist || hasShoutcast) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += (", " + artist);
                        }
                        if (hasShoutcast) {
                            title += (", " + shoutcast);
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasShoutcast) {
                            title += (", " + shoutcast);
                        }
                    } else if (hasShoutcast) {
                        title += shoutcast;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    // On this branch the title is non-empty, so the URI is always preceded by a
                    // space.
                    String uriAppend = title.length() > 0 ? " " : "";
                    uriAppend += item.uri;

                    title += uriAppend;
                }

                nowPlayingText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The text is wrapped in the listening_to format even when it is empty or the item is
        // null.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the text in statusText, which is saved across recreation and compared with the
     * no_track placeholder elsewhere, even when the view cannot be found. The view is looked up
     * lazily and cached; onStop and playTrackAt drop the cache to force a new lookup.
     */
    private void setTrackTitle(String message) {
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Looks up the current-time label once and caches it; does nothing while the view is absent.
     */
    private void setCurrentTime(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * Same lazy lookup and caching as the current-time label, for the total-time label.
     */
    private void setTotalTime(String message) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index yields an
     * item, the item is not a live stream, and, for the ringtone type only, the device has a phone
     * radio. Each failure shows a toast and returns. On success the item, the playlist folder and
     * the type go to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageReady()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();

            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        boolean indexOk = playlist.isValidIndex(trackIndex);
        AudioItem item = indexOk ? playlist.getItem(trackIndex) : null;
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Without a phone radio only the ringtone type is refused; notification and alarm
            // sounds still go ahead.
            if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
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
    }

    /**
     * True whenever the service is bound and holds the same playlist as the one displayed,
     * whatever its playback state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the service is playing and
     * holds this playlist; playing another playlist leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldHidePlay = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldHidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldHidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private int displayRotation = -1;

    private boolean retainingInstance;
    /**
     * serviceBound becomes true when the playback connection is made; bindRequested blocks a
     * second bind while a bind is pending. onStop resets both after unbinding so the next onStart
     * binds again.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * True when the playlist comes from the playlist manager as JSON rather than straight from
     * resource arrays; it enables the reload in onRestart and the save in onStop, and it is saved
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point at which both the playlist and the service are available plays
     * track 0 if the service is idle; onCreate starts it as false.
     */
    private boolean refreshPending;

    /**
     * Its first fully visible row is stored by saveListPosition and scrolled back to by
     * restoreListScroll.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The displayed playlist. It may be replaced by the service's own instance on connect, or by
     * the playlist the manager loads or expands.
     */
    private Playlist playlist;
    /**
     * Non-null only while the options menu keeps the refresh item.
     */
    private MenuItem refreshMenuItem;

    private Toast toast = null;

    /**
     * Reuses one Toast so quick repeated toggles replace the text instead of queueing several
     * toasts; null or empty messages are ignored.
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
     * Carries the service's current track and playback state into a newly loaded playlist before
     * handing it to the service. It returns early when the service's playlist is neither the
     * displayed list nor the same as the new one. The current index is kept if it still points at
     * the playing item; otherwise the playing item is looked up in the new list. For example, if
     * index 3 no longer matches but the item sits at index 5 in the new list, the new list's
     * current index becomes 5.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // The cast to Object selects the Object overload of matches.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Do not restore service playlist
                        return;
                    }
                }

                int oldTrackIndex = servicePlaylist.getCurrentIndex();
                // An index of -1, or one whose item is not the one the service is playing, is
                // treated as stale and recomputed.
                if (oldTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldTrackIndex),
                        audioService.getCurrentItem())) {
                    int newTrackIndex = -1;
                    AudioItem oldTrack = audioService.getCurrentItem();
                    if (oldTrack != null) {
                        newTrackIndex = newPlaylist.indexOf(oldTrack);
                        // Falls back to matching by URI when indexOf does not find the playing
                        // item.
                        if (newTrackIndex == -1) {
                            newTrackIndex = newPlaylist.indexOfUri(oldTrack.uri);
                        }
                    }
                    oldTrackIndex = newTrackIndex;
                }

                // When no valid index is found, the new playlist keeps its own current index.
                if (newPlaylist.isValidIndex(oldTrackIndex)) {
                    newPlaylist.setCurrentIndex(oldTrackIndex);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // Each setPlaylist call in this class is followed by setting startIndex to 0.
            audioService.startIndex = 0;
        }
    }

    /**
     * SHUFFLE is drawn in themeColor, as active, and keeps its current drawable; SEQUENTIAL and
     * any other mode reset the shuffle icon and draw it in accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorFilter;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = accentColor;
                    break;

                case SHUFFLE:
                    colorFilter = themeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = accentColor;
                    break;
            }

            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the displayed playlist, shuffling it when the mode is SHUFFLE, then to
     * the service playlist. The service list is reshuffled only when its order differs from the
     * displayed list, so a single shared instance is not shuffled twice. The indicator is redrawn,
     * the mode is stored and the optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;
                if (playlist != null) {
                    doShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so loadSavedShuffleMode can turn it back with valueOf;
                // commit writes synchronously.
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in accentColor; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in themeColor. The color filter applied after the switch decides the
     * final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorFilter;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = accentColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = themeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    colorFilter = themeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = accentColor;
                    break;
            }

            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the displayed playlist, redraws the indicator, stores the
     * mode name under REPEAT_MODE and shows the optional toast; unlike shuffle, it changes no
     * track order.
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
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Handles the playback binding.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // From here on the service reference is kept until onDestroy; onServiceDisconnected
            // only clears serviceBound.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes the controls from the service first, then starts the blinking time display
            // if this playlist is paused.
            updatePlaybackUi();
            if (audioService != null &&
                    isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressTicker != null) {
                    progressTicker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes the displayed one, with autoplay
                // turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Update service playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                } else {
                    // Restore current playlist from service playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopts the service's instance, so later changes to the current index or
                        // order are seen by both sides and by the adapter.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: if the service is playing anything, it is false; if it is paused on
                // another playlist, it is true; if it is paused on this playlist, it is false, so
                // the user's pause is not overridden.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    // The launch request is consumed once, whether or not it played.
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }
            // Redraws both indicators with the modes as now resolved.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, switches the cache service to audio_cache.dat and calls mergeAndDelete with this
     * player's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1588164023_904c45b747_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The observer is dropped together with the binding.
            cacheObserver = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, producing a blink
     * while playback is paused. It is started on the Paused paths and stopped by resetTimeDisplay.
     * The null check covers ticks that run before the label has been looked up.
     */
    private BlinkController progressTicker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * The visibility the next tick applies; it flips on every tick.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Stops the blink and forces the time label visible; does nothing until the label has been
     * looked up.
     */
    private void resetTimeDisplay() {
        if (progressTicker != null) {
            if (currentTimeView != null) {
                progressTicker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * maps it to exists on disk; callers pass item URIs as the name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Re-finds the seek bar on each call. If the service holds this playlist, the seek bar is
     * enabled and, once the service is prepared, synced to duration and position; the title is
     * filled, a progress refresh is scheduled while playing, the seek listener is installed and
     * the buttons are updated. Otherwise the controls return to the idle "no track" state and the
     * list rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Takes the service's text only when no title is shown yet or the placeholder
                    // is showing, so a newer title from a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    String timeString;
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position is known; it is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    duration = audioService.getDuration();
                    timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(timeString);
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so it runs on the UI thread; progressUpdater
                        // then reposts itself each second while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls arrive with
                        // fromUser false and are ignored, so updates from the service do not cause
                        // seeks.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            // The label follows the thumb even when the service holds another
                            // playlist.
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
                resetTimeDisplay();

                // Idle state: the list rows are redrawn.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each second while playing, copies the service position into the seek bar and time label. It
     * stops rescheduling once playback stops or onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                String timeString;

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                } else {
                    // A -1 position is passed to setProgress, which clamps it to 0.
                    seekBar.setProgress(position);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    protected RecyclerView playlistView;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra on a fresh start, -1 for none.
     * Consumed by whichever of onServiceConnected or refreshPlaylistView first has both the
     * playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved state and then
     * chooses the playlist source: a JSON load through the manager, a direct build from resource
     * arrays, or waiting for a manager already at work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1588164023_904c45b747_activity_title);

        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            playerStub.setInflatedId(-1);
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes do not resize the RecyclerView itself, which lets it skip full layout
        // passes.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameIndex == -1) {
            appNameIndex = AppInfo.getAppNameResId(this);
        }

        // True when the saved state held a track-info lookup in progress; together with
        // showingTrackInfo it forces a playlist load with age limit 0.
        boolean onlyFile = false;
        if (savedInstanceState != null) {
            // These reads mirror the keys written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            selectedItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            onlyFile = selectedItem != null;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh spinner that was pending before recreation is shown again when the options
            // menu is built.
            refreshSpinning = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // Only when the manager is neither loading nor expanding: an expandable playlist is loaded
        // as JSON and the refresh action is shown in the menu; otherwise the playlist is built at
        // once from the four resource arrays and displayed.
        if (!Audioplayer_1588164023_904c45b747_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1588164023_904c45b747_track_types,
                    R.array.Audioplayer_1588164023_904c45b747_track_files);
            if (playlistExpandable) {
                // Load JSON playlist
                needRefreshAction = true;
                // Despite its name this holds milliseconds: 0 when restoring a lookup or open info
                // dialog, otherwise 86,400,000 for one day.
                long maxAgeSecs = onlyFile || showingTrackInfo ? 0 : TimeUnit.DAYS.toMillis(1);
                loadPlaylist(maxAgeSecs);
            } else {
                // Expand items file
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audioplayer_1588164023_904c45b747/playlist_9";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audioplayer_1588164023_904c45b747_track_files,
                        R.array.Audioplayer_1588164023_904c45b747_track_titles,
                        R.array.Audioplayer_1588164023_904c45b747_track_descriptions,
                        R.array.Audioplayer_1588164023_904c45b747_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // The saved modes are applied to the built playlist before it is displayed.
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy: on a fresh start the expandable flag and refresh action are
            // recomputed, and a running expansion shows the spinner. The result arrives through
            // the receiver registered in onStart.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1588164023_904c45b747_track_types,
                        R.array.Audioplayer_1588164023_904c45b747_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audioplayer_1588164023_904c45b747_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial tint from the toolbar theme; onToolbarSwatchReady may override it later.
        applyToolbarColor(-1);
    }

    /**
     * Reloads the ad into the same content layout when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the text color is passed on,
     * so -1 there falls back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Keys shared by onSaveInstanceState and onCreate; the two must stay in step.
     */
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Saves the lookup item only while a lookup is pending, and reads the scroll position live
     * from the info dialog's scroll view while it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (selectedItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, selectedItem);
        }
        outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Delegates to the shared helper with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588164023_904c45b747_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Supplies audio_main, which holds the ids looked up in onCreate, such as the controls stub,
     * the recycler and the ad layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reads the player type, binds AudioService with the START action unless bound or already
     * requested, binds the cache service, and registers the three receivers with the local
     * broadcast manager. The final updatePlaybackUi shows the idle state until the playback
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("net.ixlerel.dev28822.app708857.audio.action.START",
                    null, this, AudioService.class);
            // The player type extra is always 0 here, whatever playbackMode holds.
            startIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.ERROR");
            // CATEGORY_DEFAULT lets broadcasts that carry the default category still match these
            // filters.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * For expandable playlists, resumes ads and re-reads the manager's stored status: EXPANDED
     * runs the expansion again and SAVED reloads the JSON with a one-day limit; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus displayedListStatus = Audioplayer_1588164023_904c45b747_PlaylistManager.readStatus(this);
            if (displayedListStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (displayedListStatus == PlaylistStatus.SAVED) {
                long maxAgeSecs = TimeUnit.DAYS.toMillis(1);
                loadPlaylist(maxAgeSecs);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves the list scroll position and a playback snapshot each time the activity leaves the
        // foreground.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as kept across a configuration change; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the JSON playlist unless the manager is saving or expanding, cancels the cache sync,
     * unbinds both services and resets their flags so onStart binds again, unregisters the
     * receivers, drops cached views and collapses the refresh action.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1588164023_904c45b747_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Clearing seekBar also stops progressUpdater from scheduling itself again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }


    /**
     * Cancels any track-info lookup and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        selectedItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Set in onServiceConnected and cleared only in onDestroy.
     */
    private AudioService audioService;

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the displayed playlist's current index, then acts only if the adapter has an item at
     * the index and the service exists. The playlist goes to the service with autoplay off, and a
     * play intent carries the index. If the service is not bound, it is bound with that same
     * intent and the connection callback refreshes the UI. Without a service only the current
     * index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Play syncs the service playlist and plays the current index, or 0 without a playlist. Pause
     * and stop send the service's actions. Previous and next go through the service only when it
     * holds this playlist; otherwise they move the displayed playlist's current index locally.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // ensure service playlist is up to date
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moves the current index without playing; the rows are redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Publishes a playlist built from an expander carrying name, source, modes and owner as the
     * manager's current playlist, then asks the manager to expand the four resource arrays into
     * the JSON file and save it. The spinner started here is hidden by PLAYLIST_EXPANDED or by an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1588164023_904c45b747_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1588164023_904c45b747/playlist_9";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audioplayer_1588164023_904c45b747_PlaylistManager.setCurrentPlaylist(
                expander.build());
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1588164023_904c45b747_track_files);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1588164023_904c45b747_track_titles);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1588164023_904c45b747_track_descriptions);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1588164023_904c45b747_track_types);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588164023_904c45b747_playlist.json");

        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The manager reads the playlist from its static current slot, so setCurrentPlaylist must be
     * called before the service starts.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1588164023_904c45b747_PlaylistManager.class);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588164023_904c45b747_playlist.json");
        Audioplayer_1588164023_904c45b747_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or swaps its playlist, then restores the scroll position.
     * With both playlist and service present, it consumes autoPlayTrack under the same idle rule
     * as onServiceConnected, or plays track 0 when refreshPending is set.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        RecyclerView.Adapter adapter = playlistView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1588164023_904c45b747);
            playlistView.setAdapter(adapter);
        } else {
            // Try to update
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        if (playlist != null && audioService != null) {
            // Start playback if necessary
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 50 is the code used when the write-settings screen is opened. If the permission is now
        // granted, the pending request goes on to the storage permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Before API 23 (M), WRITE_SETTINGS is granted at install, so the check always passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only a device reporting PHONE_TYPE_NONE
     * counts as without one.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY does not.
     */
    private static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending request and explains the need; OK opens the system write-settings screen
     * for this package with request code 50, whose result returns to onActivityResult.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int rowIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = rowIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.ixlerel.dev28822.app708857"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The request code is the menu group. A first result of granted calls setRingtone with the
     * pending index and the matching RingtoneManager type; a denial or empty result does nothing.
     * The pending fields are cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_GROUP_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks the shuffle and repeat submenu items that match the current modes each time the menu
     * is shown; repeat defaults to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                int currentModeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem currentModeItem = shuffleModeMenu.findItem(currentModeId);
                if (currentModeItem != null) {
                    currentModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                int currentModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatModeValue = getRepeatMode();

                switch (repeatModeValue) {
                    case ONE_TRACK:
                        currentModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        currentModeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem currentModeItem = repeatModeMenu.findItem(currentModeId);
                if (currentModeItem != null) {
                    currentModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the track index and the group id the action; id -1 and unknown groups go
     * to super. The ringtone-type groups check their enabled flag, then write-settings permission,
     * which may open the settings screen, then storage permission before the ringtone service
     * runs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;

            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE_SOUND:
                    if (!ringtoneMenuEnabled) {
                        break;
                    }

                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE_SOUND, index);
                        break;
                    }

                    setRingtoneWithPermission(MENU_GROUP_RINGTONE_SOUND, index);
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (!notificationMenuEnabled) {
                        break;
                    }

                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
                        break;
                    }

                    setRingtoneWithPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (!alarmMenuEnabled) {
                        break;
                    }

                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, index);
                        break;
                    }

                    setRingtoneWithPermission(MENU_GROUP_ALARM_SOUND, index);
                    break;

                case MENU_GROUP_SHARE:
                    if (!shareMenuEnabled) {
                        break;
                    }

                    // Shares text built from the selected item, falling back to the app name when
                    // the text is empty.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String nowPlayingText = buildNowPlayingText(selected);
                            if (nowPlayingText.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameIndex);
                                nowPlayingText = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    // Stores the item and opens the progress dialog; onPrepareDialog then starts
                    // the lookup.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            selectedItem = selected;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    }
                    break;

                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    // Only downloadable items that are not live streams qualify. The play intent
                    // carries the index, playlist id and manager prefix, plus a nested
                    // PendingIntent built from the manager's load intent for the same JSON file.
                    // It goes to the bound cache service or, when unbound, rides on a DOWNLOAD
                    // intent with autoplay set.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.
                            // PendingIntents with equal request codes and equal intents would
                            // otherwise be treated as the same one, and flags 0 would keep the
                            // older extras.
                            int intentCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selected.title;
                            Intent autoIntent = new Intent("net.ixlerel.dev28822.app708857.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", index);
                            autoIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                autoIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1588164023_904c45b747_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                autoIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE", title);
                            }

                            Intent loadIntent = Audioplayer_1588164023_904c45b747_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1588164023_904c45b747_playlist.json");

                            autoIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, intentCode, autoIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selected.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI",
                                            selected.uri);
                                    intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_START_DOWNLOADS:
                    // Same eligibility as download-and-play, but without autoplay: a direct call
                    // when the cache service is bound, otherwise a DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Context appContext = getApplicationContext();
                                intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
                                        null,
                                        appContext,
                                        AudioCacheService.class);
                                intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI",
                                        selected.uri);
                                intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(selected.uri);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOADS:
                    // Needs a bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;

                // Both groups simply play the chosen track.
                case MENU_GROUP_launch_audio_player:
                case MENU_GROUP_PLAY_TRACK:
                    playTrackAt(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_resume_audio_player:
                    // Acts only when the chosen row is the current track of the playlist the
                    // service holds; it then sends the service's pause action with autoplay off.
                    if (audioService != null && playlist != null) {
                        boolean doResume = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (doResume) {
                            audioService.startIndex = 0;

                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_stop_audio_player:
                    // Same current-track rule as resume, but sends the stop action.
                    if (audioService != null && playlist != null) {
                        boolean doStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (doStop) {
                            audioService.startIndex = 0;

                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_REWIND_PLAYBACK:
                    // Seeks the service to 0 when the row is its current track. With the cache
                    // service bound, the item's stored size is also reset to 0, and the rows are
                    // redrawn whenever either change happened.
                    if (audioService != null && playlist != null) {
                        boolean doStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (doStop) {
                            audioService.startIndex = 0;

                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }

                        boolean refreshView = doStop;
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            refreshView = true;
                        }
                        if (refreshView) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DELETE_CACHED_FILES:
                    // Deletes the cached file directly when the cache service is bound, otherwise
                    // through a DELETE intent.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            if (audioCacheService == null) {
                                Context appContext = getApplicationContext();
                                Intent deleteIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DELETE",
                                        null,
                                        appContext,
                                        AudioCacheService.class);
                                deleteIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI",
                                        selected.uri);

                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteFile(selected.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * All start true; each flag gates both adding its menu item and handling it.
     */
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Values 1 to 3 also serve as permission request codes in onRequestPermissionsResult.
     */
    private static final int MENU_GROUP_RINGTONE_SOUND = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_START_DOWNLOADS = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOADS = 13;
    private static final int MENU_GROUP_launch_audio_player = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_resume_audio_player = 16;
    private static final int MENU_GROUP_stop_audio_player = 17;
    private static final int MENU_GROUP_REWIND_PLAYBACK = 18;
    private static final int MENU_GROUP_DELETE_CACHED_FILES = 19;

    /**
     * Adds actions only for a valid index, using the index as the item id. The track-info entry
     * needs a non-null item, and the ringtone entry needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem selected = playlist.getItem(index);
                if (selected != null) {
                    menu.setHeaderTitle(selected.title);
                    menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    if (hasPhoneRadio()) {
                        menu.add(MENU_GROUP_RINGTONE_SOUND, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationMenuEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * A named preferences file for the modes, separate from the activity-private file that
     * getPreferences uses for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.ixlerel.dev28822.app708857.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins. loadSavedShuffleMode returns null only when getPrefs does; otherwise a
     * missing key reads as SEQUENTIAL, so the playlist and service fallbacks apply only in that
     * case.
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

    /**
     * Same order as for shuffle: saved value, then playlist, then service, then OFF.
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

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // Stored values are enum names written by setShuffleMode; valueOf throws for any
            // string that is not a constant name.
            String shuffleModeString = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // Defaults to OFF when no mode was saved; valueOf throws for a string that is not a
            // constant name.
            String repeatModeString = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    /**
     * Scrolls to the saved first row, or to the top when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Managed dialogs are built once and reused until removeDialog. The info dialog re-inflates
     * trackInfoView each time it is built, and both of its dismissals clear showingTrackInfo.
     * Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
     * showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Only acts when a lookup is running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            selectedItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, the title falls back to track_has_no_title, and each of the five
     * sections is shown only when its text is non-empty. The saved scroll position is restored
     * only when the description section is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll happens after layout, when the content
                                // height is known.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Preparing the progress dialog starts the lookup. Live streams use MetadataTask,
            // assets use AssetInfoTask with the playlist folder, and other items use FileInfoTask.
            // Every path ends in the info dialog, or removes the dialog on failure.
            case DIALOG_GETTING_TRACK_INFO:
                // Works on a local copy of the selected item.
                final AudioItem item = selectedItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URI passes isNewBadHtml gets a metadata lookup on
                        // its URI; any other live stream goes straight to an empty result.
                        if (isNewBadHtml(item.uri)) {
                            selectedItem = item;
                            MetadataTask lookupTask = new MetadataTask(new Audioplayer_1588164023_904c45b747$16(this, item));
                            infoTask = lookupTask;
                            lookupTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, LookupResult.empty());
                        }
                    } else {
                        selectedItem = item;
                        TrackInfoCallback loadListener = new Audioplayer_1588164023_904c45b747$17(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(loadListener);
                            infoTask = assetTask;

                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves the URI alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                selectedItem = null;

                                if (handler != null) {
                                    handler.post(new Audioplayer_1588164023_904c45b747$19(this));
                                }
                            }
                        } else {
                            FileInfoTask htmlTask = new FileInfoTask(loadListener);
                            infoTask = htmlTask;
                            htmlTask.execute(item.uri);
                        }
                    }
                } else {
                    // No item to look up: the progress dialog removal is posted, so it runs after
                    // this prepare call returns.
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

            default:
                break;
        }
    }

    /**
     * With the refresh item present, its action view is expanded now; otherwise refreshSpinning
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the refresh action view if present and clears any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Deferred spinner request and whether the refresh item stays in the menu; both are saved
     * across recreation.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;

    /**
     * Keeps the share item as an always-shown icon or removes it, keeps the refresh item only when
     * needRefreshAction is set, and applies a deferred spinner once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem share = null;
        if (shareActionVisible) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean rc = super.onCreateOptionsMenu(inflater, menu, false);
        return rc;
    }

    private boolean shareActionVisible = true;

    /**
     * Repeat items count as handled only when a playlist exists. The shuffle items leave handled
     * false, so super also receives them. Refresh saves the scroll position and expands the
     * playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        int id = item.getItemId();

        switch(id) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.share:
                intent = null;
                String nowPlayingText = "";
                // With a prepared service, the share text is its now-playing text unless that is
                // the placeholder, plus the URI of a remote current item. Otherwise the current
                // playlist item is used, and finally the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }

                    // Append the item's URI when it can be shared
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        String uri = current.uri;
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selected = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(selected);
                }

                if (nowPlayingText.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameIndex);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                }

                handled = true;
                break;
        }
        boolean rc = (handled || super.onOptionsItemSelected(item));
        return rc;
    }

    /**
     * Background pass that reconciles the cache service's record of each playlist item with the
     * files on disk and with what the service is playing. The activity field must be set before
     * execute, since every step reads the activity's playlist and services. Returns whether
     * anything changed, and onPostExecute redraws the rows if so.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1588164023_904c45b747 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean notifyChange = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean delayedCacheDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean hasServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in, so no row
                    // matches the playing track.
                    AudioItem originalItem = hasServicePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isSameTrack = item.isSameAs(originalItem);

                            if (activity.audioCacheService.isItemLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag without a file on disk, or with caching off, is
                                // cleared. An item in the DOWNLOADED state without the flag is
                                // flagged if its file exists and reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        notifyChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    notifyChange = true;
                                }

                                // Continue or restart download
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With automatic downloading on, queued items that qualify resume
                                // downloading. A PLAYING or STREAMING state on a track that is not
                                // the one playing becomes STOPPED.
                                if (delayedCacheDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!hasServicePlaylist || !isSameTrack)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    notifyChange = true;
                                }
                            }

                            // The playing track's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state skips
                            // the change flag.
                            if (hasServicePlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                notifyChange = true;
                            }
                        }
                    }

                } else {
                    // Without the playback service only the cached flag and DOWNLOADED state are
                    // reconciled.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isItemLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                notifyChange = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(notifyChange);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean notifyChange = (Boolean) result;
            // A cancelled task does not redraw the rows.
            if (!isCancelled() && notifyChange && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update
     * buttons, seek bar, time and title and then redraw the rows; position, title and error
     * broadcasts update single views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {
                if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
                    intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
                    // The broadcast must carry a valid state name; valueOf throws otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            resetTimeDisplay();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            resetTimeDisplay();

                            // Clears a real title on stop but leaves the no_track placeholder as
                            // it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            resetTimeDisplay();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressTicker != null) {
                                progressTicker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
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
                    String trackTitle = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        // When the service is stopped and a real title is showing, a new non-empty
                        // text blanks the title instead of replacing it.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);

                } else if ("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED".equals(action)) {
                    // Not used
                } else if ("net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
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
     * LOADED and EXPANDED adopt the manager's current playlist, re-apply the saved modes, merge it
     * with the service through attachPlaylist and redraw the list; LOADED also saves the JSON and
     * refreshes the controls. NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the displayed playlist is replaced, so the service list is
                // compared with the old one. It can be true only when audioService is non-null,
                // which keeps the later setPlaylist call from meeting a null service.
                boolean syncServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    syncServicePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();

                Playlist loaded = Audioplayer_1588164023_904c45b747_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;

                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded playlist is written back through the manager.
                    savePlaylistState();

                    if (syncServicePlaylist) {
                        // Update service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null &&
                            isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                    }
                }
            } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    syncServicePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();

                Playlist expanded = Audioplayer_1588164023_904c45b747_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;

                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncServicePlaylist) {
                        // Update service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588164023_904c45b747.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must be a PlaylistStatus name; valueOf throws otherwise.
                    PlaylistStatus returnCode = PlaylistStatus.valueOf(status);
                    switch (returnCode) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
