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
 * The activity is the click listener for the control buttons and also the item-click and
 * context-menu listener given to PlaylistAdapter, so all user input on this screen arrives in
 * onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audioplayer_1588176602_46055306a5 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * One file name links the load, save and expand requests and the cache-start reload intent to
	 * the same stored playlist; changing it in only one place would make them read and write
	 * different files.
	 */
	private static final String PLAYLIST_FILENAME = "Audioplayer_1588176602_46055306a5_playlist.json";
	/**
	 * These three keys live in the activity's own getPreferences store, not in PREF_FILE;
	 * saveListPosition writes all three and restoreListPosition reads the list index, defaulting
	 * to 0.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Launch-intent extra naming a track index to start once both the playlist and the service are
	 * available; onCreate reads it only when there is no saved state, so a recreated activity does
	 * not start playback again.
	 */
	private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Shuffle and repeat modes are stored in PREF_FILE as enum names, written by setShuffleMode
	 * and setRepeatMode and parsed back with valueOf, so renaming an enum constant makes an
	 * already stored value unreadable.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_FILE = "net.ixlerel.dev28822.app708857.AudioActivity";

	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate; the
	 * track info keys let the info dialog, its text and its scroll position survive recreation.
	 */
	private static final String KEY_STATUS_TEXT = "StatusText";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone, notification or alarm request.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Dialog ids for showDialog; onCreateDialog builds each dialog once, while onPrepareDialog
	 * fills or restarts it every time it is shown.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG_SCANNING = 3;
	/**
	 * Maximum playlist age in milliseconds passed to loadPlaylist: 0 when onCreate is restoring
	 * the track info dialog, otherwise 24 * 60 * 60 * 1000 = 86,400,000, one day.
	 */
	private static final long FRESH_ENOUGH_IF_RESUMED = 0;
	private static final long FRESH_ENOUGH_IF_RESTARTED = 24 * 60 * 60 * 1000;
	/**
	 * Context menu group ids: the group picks the action in onContextItemSelected and the item id
	 * carries the track position. The ringtone, notification and alarm values also serve as
	 * runtime permission request codes, so onRequestPermissionsResult switches on these same
	 * numbers.
	 */
	private static final int CONTEXT_GROUP_GET_INFO = 6;
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_CACHE_START = 11;
	private static final int CONTEXT_GROUP_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CACHE_CLEAR_ERROR = 13;
	private static final int CONTEXT_GROUP_PLAY_STREAM = 14;
	private static final int CONTEXT_GROUP_PLAY_CACHED = 15;
	private static final int CONTEXT_GROUP_PLAY_CACHE_PAUSE_RESUME = 16;
	private static final int CONTEXT_GROUP_PLAY_CACHE_STOP = 17;
	private static final int CONTEXT_GROUP_PLAY_CACHE_DELETE = 18;
	private static final int CONTEXT_GROUP_PLAY_CACHE_REMOVE = 19;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Both colors start at 0xDFFFFFFF until applyThemeColors replaces them; toolbarTextColor tints
	 * active controls, and indicatorColor tints the shuffle and repeat icons when their mode is
	 * off.
	 */
	private int toolbarColor, toolbarTextColor = 0xDFFFFFFF, indicatorColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set as soon as bindService is requested, so restoreMusicServiceState does
	 * not bind a second time before onServiceConnected sets serviceBound; onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	private String currentTitle;
	private View infoView;
	/**
	 * Pending set-as-sound request: the context menu group and the track index, kept across the
	 * permission dialog, the system settings screen and the permission result; -1 in either means
	 * nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	private final Handler uiHandler = new Handler();
	/**
	 * Track to auto-play once ready, or -1; whichever of onServiceConnected and
	 * refreshPlaylistAdapter first sees both a playlist and a service uses it and resets it.
	 */
	private int autoPlayIndex = -1;
	private int lastRotationIndex = -1;
	/**
	 * When true and no autoPlayIndex is pending, track 0 is started once the playlist and the
	 * service are both ready; onCreate sets it to false.
	 */
	private boolean pendingRefresh;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	int themeColor = -1;
	protected LinearLayoutManager layoutManager;
	boolean showingTrackInfo;
	/**
	 * Uri that isNewInfoHtml compares against to skip a metadata lookup; volatile so a write from
	 * another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose details the progress dialog is fetching; it is saved in the bundle so onCreate
	 * knows an info lookup was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Text for the track info dialog: showTrackInfo fills it, onPrepareDialog reads it, and
	 * onSaveInstanceState keeps it across recreation.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	int infoScrollY;
	private boolean cacheBound;
	/**
	 * refreshNeeded decides whether the refresh item stays in the options menu; progressWhenReady
	 * records a spinner request made before that item existed.
	 */
	private boolean refreshNeeded;
	private boolean progressWhenReady;
	private AudioService audioService;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView titleView;

	private TextView currentTimeView, totalTimeView;
	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private MenuItem refreshItem;
	private boolean blinkVisible = false;
	private CacheSession loadTask;
	private CacheSyncTask syncTask;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Player service connection: on connect it lines up the activity's playlist with the service's
	 * playlist, then runs any pending auto-play and redraws the shuffle and repeat indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service is taken from the binder's reference and can be null, which the checks
			// below allow for.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Update the main UI as necessary.
			updatePlayerUi();
			// When the service is paused on this playlist, the elapsed-time label starts blinking.
			if (audioService != null) {
				if (isCurrentPlaylistPlaying()
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// If the service already holds a non-empty list that is the same playlist, the
			// service's instance replaces the local one, in the adapter too, so both share one
			// object. If the service has no list or an empty one, the local list is handed to it.
			// A different non-empty service list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
										.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Auto-play only when it would not cut into other playback: the service is
				// stopped, or it is paused on a different playlist. For example, a service paused
				// on this same list gives canAutoPlay false, and the pending index is dropped
				// without playing.
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
				// autoPlayIndex takes priority over pendingRefresh. Both are reset after one
				// check, so the request fires at most once; refreshPlaylistAdapter applies the
				// same rule when the playlist arrives after the service.
				if (autoPlayIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					if (canAutoPlay) {
						playTrack(0);
					}
					pendingRefresh = false;

				}
			}

			Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = resolveRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * Cache service connection: on connect it calls switchCache and then mergeAndDelete with this
	 * screen's own cache file name, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService
							.mergeAndDelete("Audioplayer_1588176602_46055306a5_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// loadTask is dropped along with the connection.
			loadTask = null;
		}
	};
	/**
	 * Each tick switches the elapsed-time label between visible and invisible. It is started when
	 * playback pauses on this playlist and stopped by showTrackTitle, which also leaves the label
	 * visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Moves the seek bar and the elapsed time to the service's position and posts itself again
	 * after 1000 ms while the service reports playing, so the loop ends by itself once playback
	 * stops. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int nextPos = audioService.getCurrentPosition();
					if (nextPos != -1) {
						seekBar.setProgress(nextPos);
						setCurrentTime(TimeFormatter.format(nextPos));
					} else {
						seekBar.setProgress(nextPos);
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
	 * Lower-cases "Audio" and adds the suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds share text for an item: the title, then whichever of artist, album and year are
	 * non-empty, in parentheses and joined by ", ", then the uri for remote items. Example: title
	 * Song, no artist, album Live and year 1999 give "Song (Live, 1999)". With no title only the
	 * uri is used, and a null item gives an empty description. The result is always passed through
	 * the listening_to format string.
	 */
	private String describeItem(AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				desc = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					desc += " (";
					if (hasArtist) {
						desc += artist;
						if (hasAlbum) {
							desc += ", " + album;
						}
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasAlbum) {
						desc += album;
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasYear) {
						desc += year;
					}
					desc += ")";
				}
				if (item.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					desc = item.uri;
				}
			}
		}
		String info = getString(R.string.listening_to, desc);
		return info;
	}

	/**
	 * Starts setting a track as a sound. It stores the group and track index first so that the
	 * dialog callbacks, onRequestPermissionsResult and onActivityResult can finish the request
	 * later; the group value also serves as the permission request code. If storage permission is
	 * already granted, it calls setAsSound at once and clears the pending request.
	 */
	private void startSetSound(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		int hasWriteExternalPermission = ContextCompat.checkSelfPermission(this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
			// If the platform says a rationale should be shown, the explanation dialog comes first
			// and only its OK button sends the permission request; otherwise the request is sent
			// directly.
			if (ActivityCompat
							.shouldShowRequestPermissionRationale(
											this,
											android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(
								R.string.file_save_permission_request),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
													DialogInterface dialogInterface,
													int i) {
										switch (i) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat
																.requestPermissions(
																				Audioplayer_1588176602_46055306a5.this,
																				new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
																				permissionRequestCode);
												break;
											// Cancel, or any other button, drops the pending
											// request.
											case DialogInterface.BUTTON_NEGATIVE:
											default:
												permissionRequestCode = -1;
												permissionTrackIndex = -1;
												break;
										}
									}
								}, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(
													DialogInterface dialogInterface) {
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
									}
								});
			} else {
				ActivityCompat
								.requestPermissions(
												this,
												new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												requestCode);
			}
		} else {
			// Maps the menu group to the RingtoneManager type; an unknown group does nothing.
			switch (requestCode) {
				case CONTEXT_GROUP_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_GROUP_NOTIFICATION_SOUND:
					setAsSound(trackIndex,
									RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_GROUP_ALARM_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.permissionRequestCode = -1;
			this.permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the stored playlist if it is no older than maxAge
	 * milliseconds. The result comes back as a local broadcast to PlaylistManagerReceiver: LOADED
	 * installs the list, and NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent(
						PlaylistManagerReceiver.ACTION_PLAYLIST_LOAD, null,
						this, Audioplayer_1588176602_46055306a5_PlaylistManager.class);
		loadIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
						PLAYLIST_FILENAME);
		loadIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
		startService(loadIntent);
	}

	/**
	 * One click listener serves both buttons and tells them apart by the button argument; back or
	 * a touch outside the dialog reaches only cancelListener.
	 */
	private void showPermissionDialog(String message,
																		DialogInterface.OnClickListener listener,
																		DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Delivers the result of an info lookup. The task and the pending item are cleared at once,
	 * and the dialog work is posted to uiHandler so it runs on the handler's thread. There the
	 * progress dialog is removed, the info fields are filled and TRACK_INFO_DIALOG is shown;
	 * onPrepareDialog then fills its views.
	 */
	void showTrackInfo(final AudioItem source, final LookupResult lookup) {
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			final AudioItem item = source;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG_SCANNING);
					String shoutcast;
					// A null or empty lookup leaves only the item title and description. Otherwise
					// a non-empty song title is placed under the item title after a blank line,
					// and the status, listener counts and bitrate go into infoShoutcast, one per
					// line; a non-zero status selects the online text.
					if (lookup != null && lookup != LookupResult.empty()) {
						String br = System.getProperty("line.separator");
						infoTitle = lookup.getSongTitle().length() > 0 ? item.title + br + br
										+ lookup.getSongTitle() : item.title;
						shoutcast = getString(lookup.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
										+ br
										+ getString(
														R.string.metadata_current_listeners,
														lookup.currentListeners, lookup.uniqueListeners)
										+ br
										+ getString(R.string.metadata_peak_listeners,
														lookup.peakListeners)
										+ br
										+ getString(R.string.metadata_max_listeners,
														lookup.maxListeners)
										+ br
										+ getString(R.string.metadata_bitrate,
														lookup.bitrate);
					} else {
						infoTitle = item.title;
						shoutcast = "";
					}
					infoShoutcast = shoutcast;
					// Artist, album and year are always blanked here, so those sections of the
					// dialog are hidden.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					// New info opens scrolled to the top.
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewInfoHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with the full text color; SEQUENTIAL, or any
	 * other mode, sets the shuffle icon in the dimmer indicator color. If the view is missing,
	 * nothing happens.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			int tint;
			switch (shuffleMode) {
				case SHUFFLE:
					tint = toolbarTextColor;
					break;
				case SEQUENTIAL:
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = indicatorColor;
					break;
			}
			btn.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * icon, stores the mode and shows the message if it is non-empty. The service list is shuffled
	 * only if its order now differs from the local one, so when both references point to the same
	 * object it is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
							&& (playlist != null ? !svcPlaylist.hasSameOrder(playlist)
											: true)) {
				svcPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// commit writes synchronously, so resolveShuffleMode reads the new value right away.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the indicator color. ONE_TRACK switches to the repeat-one
	 * icon and ALL_TRACKS to the plain icon, both in the full text color set by the last call.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int tint;
			switch (repeatMode) {
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = toolbarTextColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this,
									R.attr.colorPrimary));
					tint = toolbarTextColor;
					break;
				case OFF:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = indicatorColor;
					break;
			}
			indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service, on the local playlist, on the indicator and in
	 * PREF_FILE, then shows the message when one is given; menu selections pass null and get no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while isPlaying is true and the service
	 * holds this activity's playlist, play otherwise. The views are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean isPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null uri or for the uri held in lastBadHtml, true for any other uri;
	 * onPrepareDialog treats true as a reason to run a metadata lookup.
	 */
	private boolean isNewInfoHtml(String url) {
		boolean isNew = url != null && !url.equals(lastBadHtml);
		return isNew;
	}

	/**
	 * One Toast instance, created with empty text on first use, is reused, so each message
	 * replaces the text of the same toast; null or empty messages are ignored.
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
	 * Stores the pending request, then asks the user whether to open the system screen where this
	 * package can be allowed to modify system settings. The screen is opened for a result with
	 * WRITE_SETTINGS_REQUEST, and onActivityResult continues through startSetSound if permission
	 * was granted.
	 */
	private void requestWriteSettings(final int requestCode,
																		final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showPermissionDialog(
						getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
																	int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										Intent intent = new Intent(
														Settings.ACTION_MANAGE_WRITE_SETTINGS);
										intent.setData(Uri
														.parse("package:net.ixlerel.dev28822.app708857"));
										startActivityForResult(intent,
														WRITE_SETTINGS_REQUEST);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Works out the control bar colors and applies them. Opaque white (0xFFFFFFFF), which onCreate
	 * passes, makes the text color come from the toolbar theme when one resolves; any other value
	 * is used as it is. indicatorColor starts equal to the text color and is replaced by the
	 * theme's inactive version of it when the theme resolves.
	 */
	private void applyThemeColors(int swatchTextColor) {
		if (swatchTextColor == 0xFFFFFFFF) {
			int themeId = ThemeUtils.resolveResourceId(this,
							R.attr.toolbar_theme);
			if (themeId != 0) {
				Context toolbarColor = ThemeUtils.getThemedContext(this, themeId);
				toolbarTextColor = ThemeUtils.getTextColor(toolbarColor);
			}
		} else {
			toolbarTextColor = swatchTextColor;
		}
		indicatorColor = toolbarTextColor;
		int themeId = ThemeUtils.resolveResourceId(this,
						R.attr.toolbar_theme);
		if (themeId != 0) {
			Context toolbarColor = ThemeUtils.getThemedContext(this, themeId);
			indicatorColor = ThemeUtils.getInactiveColor(toolbarColor,
							toolbarTextColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarTextColor,
							PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarTextColor,
							PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarTextColor);
		}

		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(toolbarTextColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(toolbarTextColor,
							PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(toolbarTextColor,
							PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView
							.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView
							.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(toolbarTextColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream and, for ringtones only, that the device has telephony; each
	 * failed check ends with a toast. When all pass, SetRingtoneService is started with the item,
	 * the playlist folder and the ringtone type.
	 */
	private void setAsSound(int trackIndex, int type) {
		boolean hasExternalStorage = isExternalStorageMounted();
		if (hasExternalStorage) {
			AudioItem selectedItem = null;
			if (playlist != null) {

				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						String typeName = getSoundTypeName(type);
						Toast.makeText(
										this,
										getString(
														R.string.unable_to_set_live_stream,
														typeName),
										Toast.LENGTH_LONG).show();
						return;
					}
					boolean hasTelephony = hasTelephony();
					if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
										this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
						return;
					}
					Intent setSoundIntent = new Intent(this,
									SetRingtoneService.class);
					setSoundIntent.putExtra(
									"net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM",
									selectedItem);
					setSoundIntent.putExtra(
									"net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
					setSoundIntent.putExtra(
									"net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE",
									type);
					startService(setSoundIntent);
				} else {
					Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
			}

		} else {
			String typeName = getSoundTypeName(type);
			Toast.makeText(
							this,
							getString(
											R.string.unable_to_set_no_external_storage,
											typeName), Toast.LENGTH_LONG)
							.show();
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

	/**
	 * Selects the track in the local playlist. Then, only when the service is known and the
	 * adapter returns an item, it gives the service this playlist and sends a play intent with the
	 * track index. The recycler view must already exist, because its adapter is read without a
	 * check. titleView is reset so the next title update looks the view up again.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(
								audioService.getPlayAction(), null, this,
								audioService.getClass());
				playIntent
								.putExtra(
												"net.ixlerel.dev28822.app708857.extra.TRACK_INDEX",
												trackIndex);
				startService(playIntent);
				titleView = null;
				// A service reference without a live binding is bound again with the play intent;
				// otherwise the UI is redrawn at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerConnection,
									Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used by the menus are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int typeNameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
								+ ringtoneType);
		}
		String typeName = getString(typeNameId);
		return typeName;
	}

	/**
	 * currentTitle is kept even when the view is missing, because it is saved in the bundle and
	 * compared against the no_track text elsewhere.
	 */
	private void setTrackTitle(String text) {
		currentTitle = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through the playlist manager service.
	 * First an empty playlist with the same name, modes and owner as the one onCreate builds is
	 * published through setCurrentPlaylist; then the service gets the four array ids, the file
	 * name and a request to save after expanding. The spinner shown here is hidden when the
	 * EXPANDED or ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
						PlaylistManagerReceiver.ACTION_PLAYLIST_EXPAND, null,
						getApplicationContext(), Audioplayer_1588176602_46055306a5_PlaylistManager.class);
		Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
		pl.name = "Audioplayer_1588176602_46055306a5/playlist_29";
		pl.source = Playlist.PlaylistSource.AUTOMATIC;
		pl.shuffleMode = resolveShuffleMode();

		pl.repeatMode = resolveRepeatMode();
		pl.ownerClassName = getClass().getName();

		Playlist emptyPlaylist = pl.build();

		Audioplayer_1588176602_46055306a5_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audioplayer_1588176602_46055306a5_track_files);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audioplayer_1588176602_46055306a5_track_titles);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audioplayer_1588176602_46055306a5_track_descriptions);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audioplayer_1588176602_46055306a5_track_types);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
						Audioplayer_1588176602_46055306a5.PLAYLIST_FILENAME);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Puts the current playlist into the list, creating the adapter the first time with this
	 * activity as its listeners, then scrolls to the saved position. The auto-play block at the
	 * end repeats the onServiceConnected rule, so a pending autoPlayIndex or pendingRefresh runs
	 * when the later of the playlist and the service becomes available; without a service it
	 * waits.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
							playlist,
							R.layout.audio_list_row_audioplayer_1588176602_46055306a5);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				Playlist activePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(activePlaylist);
				if (audioService.isStopped()
								|| (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
				pendingRefresh = false;
			} else if (pendingRefresh) {
				Playlist activePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(activePlaylist);
				if (audioService.isStopped()
								|| (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Shared preference file for the shuffle and repeat modes, separate from the per-activity
	 * getPreferences store used for the list position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE,
						Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The stored mode comes first, then the local playlist's mode, then the service's, then OFF.
	 * loadRepeatMode returns non-null whenever getPrefs does, defaulting to OFF, so the fallbacks
	 * only apply when there is no preferences object.
	 */
	private Playlist.RepeatMode resolveRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as resolveRepeatMode, ending in SEQUENTIAL.
	 */
	private Playlist.ShuffleMode resolveShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences pref = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (pref != null) {
			repeatMode = Playlist.RepeatMode.valueOf(pref.getString(
							PREF_REPEAT_MODE,
							Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences pref = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (pref != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString(
							PREF_PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the first fully visible position saved by saveListPosition, or to 0 if none was
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first completely visible row, using 0 when no row is fully visible (-1), together
	 * with the playlist's playback state name and current index. Nothing is saved before the
	 * layout manager exists.
	 */
	private void saveListPosition() {
		int firstVisible = 0;
		if (layoutManager != null) {
			firstVisible = layoutManager
							.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstVisible);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE,
										playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK,
										playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this activity, whatever its playback state;
	 * both the service and the playlist must be non-null.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean isPlaying = (audioService != null && playlist != null && playlist
						.isSamePlaylist(audioService.getPlaylist()));
		return isPlaying;
	}

	/**
	 * Before API 23, writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System
							.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
	 * device without it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		String externalState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalState);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * progressWhenReady so onCreateOptionsMenu shows the spinner once it finds the item.
	 */
	private void showRefreshSpinner() {
		boolean progress;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progress = false;
		} else {
			progress = true;
		}
		progressWhenReady = progress;
	}

	/**
	 * progressWhenReady is cleared in both cases, so a rebuilt menu does not show the spinner
	 * again.
	 */
	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Redraws the control bar from the service. The seek bar is looked up every time because
	 * onStop clears it. When the service holds this playlist, the bar is enabled, scaled to the
	 * duration once the service is prepared, given a title if none or no_track is shown, and set
	 * to seek on user drags. Otherwise the bar is disabled and reset, the title shows no_track and
	 * the list is redrawn.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				int position;
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// An existing title other than no_track is kept, so error text or a title from
					// a broadcast is not overwritten here.
					if (titleView == null || currentTitle == null
									|| currentTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getCurrentPosition();
					String duration;
					if (position != -1) {
						seekBar.setProgress(position);
						duration = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						duration = "0:00";
					}
					setCurrentTime(duration);
					int total = audioService.getDuration();
					if (total != -1) {
						String totalDuration = TimeFormatter.format(total);
						setTotalTime(totalDuration);
					} else {
						String totalDuration = "0:00";
						setTotalTime(totalDuration);
					}
					// The once-per-second progress loop starts only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
																				int nextPos, boolean fromUser) {
						// Only user drags seek, and only when the service holds this playlist;
						// setProgress calls from code arrive with fromUser false and are ignored.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(nextPos);
								}
								String duration = TimeFormatter
												.format(nextPos);
								setCurrentTime(duration);
							}
						}
					}
				});
				updatePlayPauseButtons(audioService
								.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				String duration = "0:00";
				setCurrentTime(duration);
				setTotalTime(duration);
				setTrackTitle(getString(R.string.no_track));
				showTrackTitle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Binds the player service with the START action and player type 0 unless a binding exists or
	 * is in progress, and binds the cache service unless it is bound. BIND_AUTO_CREATE creates
	 * either service if it is not running.
	 */
	private void restoreMusicServiceState() {
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent timerIntent = new Intent("net.ixlerel.dev28822.app708857.audio.action.START",
							null, this, AudioService.class);
			timerIntent
							.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
			bindService(timerIntent, playerConnection,
							Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Publishes the local playlist through the manager's static setCurrentPlaylist before sending
	 * the SAVE action with the file name, so the playlist is already in place when the request
	 * starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
						PlaylistManagerReceiver.ACTION_PLAYLIST_SAVE, null,
						this, Audioplayer_1588176602_46055306a5_PlaylistManager.class);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
						PLAYLIST_FILENAME);
		Audioplayer_1588176602_46055306a5_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blinking and leaves the elapsed time visible; it needs both the blinker and the
	 * time view.
	 */
	private void showTrackTitle() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected.
	private void mergeLoadedPlaylistInto(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service is on another playlist, the new list is accepted only if it is
				// the same playlist. Either way the selection is moved to the service's current
				// item.
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
				}
				// The service list's current index is kept if it still points at the service's
				// current item. Otherwise that item is looked up in the new list, first as an item
				// and then by uri. No current item gives -1, and an index outside the new list
				// leaves the new list's selection unchanged.
				int index = current.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied onto the new list before the list is
				// handed over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// When the service had no playlist, the new one is handed over without any merging.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String activityTitle = getString(R.string.Audioplayer_1588176602_46055306a5_activity_title);
		return activityTitle;
	}

	/**
	 * Negative positions, such as a click on a row without a position, are ignored.
	 */
	@Override
	public void onItemClick(int selectedIndex) {
		if (selectedIndex < 0) {
			return;
		}
		playTrack(selectedIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent screen class names come from the activity_000_classes array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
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

	/**
	 * On return from the system write-settings screen: if writing is now allowed and a request is
	 * pending, startSetSound continues with the storage permission step; otherwise the pending
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings) {
				if (this.permissionRequestCode != -1
								&& this.permissionTrackIndex != -1) {
					startSetSound(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Control bar clicks. Play hands the local playlist to the service and starts its current
	 * index (0 without a playlist); pause and stop go to the service. Previous and next go to the
	 * service only when it holds this playlist; otherwise they move the local selection and redraw
	 * the list without playing.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(
								audioService.getPlayAction(), null, this,
								audioService.getClass());
				playIntent
								.putExtra(
												"net.ixlerel.dev28822.app708857.extra.TRACK_INDEX",
												playlist != null ? playlist
																.getCurrentIndex()
																: 0);
				playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE",
								0);
				startService(playIntent);

				String event = getEventName();
				String action = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent prevIntent = new Intent(
								audioService.getPreviousAction(), null, this,
								audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent nextIntent = new Intent(
								audioService.getNextAction(), null, this,
								audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle switches between SEQUENTIAL and SHUFFLE based on the stored mode.
			Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each step.
			Playlist.RepeatMode repeatMode = resolveRepeatMode();
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode,
									getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode,
									getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode,
									getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}

		}
	}

	/**
	 * Builds a track's context menu, with the group id naming the action and the position as item
	 * id. An invalid position gets no items. Get-info is added only for a non-null item, and the
	 * ringtone entry only on devices with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_GROUP_GET_INFO, position, 0,
								R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		} else {
			return;
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(CONTEXT_GROUP_RINGTONE, position, 0,
							R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0,
							R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(CONTEXT_GROUP_ALARM_SOUND, position, 0,
							R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(CONTEXT_GROUP_SHARE, position, 0,
							R.string.audio_context_menu_share);
		}
	}

	/**
	 * Runs a context action: the item id is the track index and the group id is the action. An id
	 * of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isHandled = true;
		int trackIndex = item.getItemId();
		switch (trackIndex) {
			case -1:
				return super.onContextItemSelected(item);
			default:
				int group = item.getGroupId();
				switch (group) {
					case CONTEXT_GROUP_SHARE:
						if (shareMenuEnabled) {
							Intent sharingIntent = null;
							if (playlist != null) {
								AudioItem audioItem = playlist
												.getItem(trackIndex);
								if (audioItem != null) {
									String desc = describeItem(audioItem);
									// Falls back to the app name when the description is empty.
									if (desc.length() == 0) {
										String appName = AppInfo.getAppName(
														this, themeColor);
										desc = getString(
														R.string.listening_to,
														appName);
									}
									sharingIntent = new Intent(
													android.content.Intent.ACTION_SEND);
									sharingIntent.setType("text/plain");
									sharingIntent.putExtra(
													android.content.Intent.EXTRA_TEXT,
													desc);
								} else {
									Toast.makeText(
													this,
													R.string.error_could_not_get_selected_item,
													Toast.LENGTH_LONG)
													.show();
								}
							} else {
								Toast.makeText(this,
												R.string.error_no_playlist,
												Toast.LENGTH_LONG).show();
							}
							if (sharingIntent != null) {
								startActivity(sharingIntent);
							}
						}
						break;
					case CONTEXT_GROUP_GET_INFO:
						if (playlist != null) {
							AudioItem audioItem = playlist
											.getItem(trackIndex);
							if (audioItem != null) {
								// onPrepareDialog for the progress dialog reads pendingItem and
								// starts the lookup for it.
								pendingItem = audioItem;
								showDialog(PROGRESS_DIALOG_SCANNING);
							}
						}
						break;
					case CONTEXT_GROUP_RINGTONE:
						if (this.ringtoneMenuEnabled) {
							// The system-settings permission is checked first; without it the user
							// is asked to open the settings screen, and the storage permission is
							// requested only after that.
							boolean canWriteSettings = canWriteSettings();
							if (canWriteSettings) {
								this.startSetSound(CONTEXT_GROUP_RINGTONE,trackIndex);
							} else {
								this.requestWriteSettings(CONTEXT_GROUP_RINGTONE,trackIndex);
							}
						}
						break;
					case CONTEXT_GROUP_NOTIFICATION_SOUND:
						if (this.notificationMenuEnabled) {
							boolean canWriteSettings = canWriteSettings();
							if (canWriteSettings) {
								this.startSetSound(CONTEXT_GROUP_NOTIFICATION_SOUND,trackIndex);
							} else {
								this.requestWriteSettings(CONTEXT_GROUP_NOTIFICATION_SOUND,trackIndex);
							}
						}
						break;
					case CONTEXT_GROUP_ALARM_SOUND:
						if (this.alarmMenuEnabled) {
							boolean canWriteSettings = canWriteSettings();
							if (canWriteSettings) {
								this.startSetSound(
												CONTEXT_GROUP_ALARM_SOUND,
												trackIndex);
							} else {
								this.requestWriteSettings(
												CONTEXT_GROUP_ALARM_SOUND,
												trackIndex);
							}
						}
						break;
					// Downloads a downloadable, non-live track and plays it when the download
					// finishes. The play intent carries the index, player type 0, the playlist id,
					// the manager's action prefix, the title and a nested PendingIntent that
					// reloads the stored playlist. Separate RequestCodes.next() values keep the
					// two PendingIntents distinct. A bound cache service is called directly;
					// otherwise a DOWNLOAD intent with the autoplay flag starts the service.
					case CONTEXT_GROUP_CACHE_START:
						if (this.playlist != null) {
							AudioItem selected = this.playlist
											.getItem(trackIndex);
							if (selected != null) {
								if (selected.isDownloadable() && !selected.type.isLiveStream()) {
									int intentId = RequestCodes.next();
									Playlist tmpPl = this.playlist;
									String title = selected.title;
									Intent playIntent = new Intent(
													"net.ixlerel.dev28822.app708857.audio.action.PLAY",
													null,
													Audioplayer_1588176602_46055306a5.this,
													AudioService.class);
									playIntent
													.putExtra(
																	"net.ixlerel.dev28822.app708857.extra.TRACK_INDEX",
																	trackIndex);
									playIntent
													.putExtra(
																	"net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE",
																	0);
									if (tmpPl != null) {
										playIntent
														.putExtra(
																		"net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID",
																		tmpPl.id);
									}
									playIntent
													.putExtra(
																	"net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX",
																	Audioplayer_1588176602_46055306a5_PlaylistManager
																					.getActionPrefix());
									if (title != null && !title.isEmpty()) {
										playIntent.putExtra(
														"net.ixlerel.dev28822.app708857.extra.TITLE",
														title);
									}
									Intent loadIntent = Audioplayer_1588176602_46055306a5_PlaylistManager
													.createLoadIntent(
																	this,
																	PLAYLIST_FILENAME);
									playIntent
													.putExtra(
																	"net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT",
																	PendingIntent
																					.getService(
																									this,
																									RequestCodes
																													.next(),
																									loadIntent,
																									0));
									PendingIntent pendingIntent = PendingIntent
													.getService(this,
																	intentId,
																	playIntent, 0);
									if (pendingIntent != null) {
										if (cacheService != null) {
											boolean synchronize = false;
											boolean autoPlay = true;

											cacheService
															.download(selected.uri,
																			synchronize,
																			autoPlay,
																			pendingIntent);
										} else {
											Intent downloadIntent = new Intent(
															"net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
															null,
															getApplicationContext(),
															AudioCacheService.class);
											downloadIntent
															.putExtra(
																			"net.ixlerel.dev28822.app708857.extra.FROM_URI",
																			selected.uri);
											downloadIntent
															.putExtra(
																			"net.ixlerel.dev28822.app708857.extra.AUTOPLAY",
																			true);
											downloadIntent
															.putExtra(
																			"net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT",
																			pendingIntent);
											startService(downloadIntent);
										}
										getEventName();
										getActivityTitleForAnalytics();
									} else {
										Toast.makeText(
														Audioplayer_1588176602_46055306a5.this,
														R.string.error_unable_to_start_audio_service,
														Toast.LENGTH_LONG)
														.show();
									}
								}
							}
						}
						break;
					// Same checks as the cache-start case, but the download does not auto-play.
					case CONTEXT_GROUP_CACHE_DOWNLOAD:
						if (this.playlist != null) {
							AudioItem selected = this.playlist
											.getItem(trackIndex);
							if (selected != null) {
								if (selected.isDownloadable()
												&& !selected.type.isLiveStream()) {
									if (cacheService == null) {
										Intent downloadIntent = new Intent(
														"net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
														null,
														getApplicationContext(),
														AudioCacheService.class);
										downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI",
														selected.uri);
										downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY",false);
										startService(downloadIntent);
									} else {
										cacheService
														.downloadFile(selected.uri);
									}
								}
							}
						}
						break;
					// Needs a bound cache service; cancels the item's download.
					case CONTEXT_GROUP_CACHE_CLEAR_ERROR:
						if (this.playlist != null
										&& cacheService != null) {
							AudioItem selected = this.playlist
											.getItem(trackIndex);
							if (selected != null) {
								cacheService
												.cancelDownload(selected.uri);
							}
						}
						break;
					case CONTEXT_GROUP_PLAY_CACHED:
					case CONTEXT_GROUP_PLAY_STREAM:
						playTrack(trackIndex);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					// Pause/resume and stop act only on the row the service is playing from this
					// playlist, and they also turn off the service's auto-play.
					case CONTEXT_GROUP_PLAY_CACHE_PAUSE_RESUME:
						boolean doPauseResume = false;
						if (audioService != null
							&& this.playlist != null
							&& this.playlist.isSamePlaylist(audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(trackIndex)) {
							doPauseResume = true;
						}
						if (doPauseResume) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;
					case CONTEXT_GROUP_PLAY_CACHE_STOP:
						boolean doStop = false;
						if (audioService != null
										&& this.playlist != null
										&& this.playlist.isSamePlaylist(audioService.getPlaylist())
										&& this.playlist.isCurrentIndex(trackIndex)) {
							doStop = true;
						}
						if (doStop) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;
					// Sets the item's cached size to 0; for the track now playing, the service
					// first seeks to 0. The list is redrawn whenever something was changed.
					case CONTEXT_GROUP_PLAY_CACHE_DELETE:
						if (audioService != null && this.playlist != null) {
							boolean doDelete = false;
							if (this.playlist.isSamePlaylist(audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(trackIndex)) {
								doDelete = true;
							}
							if (doDelete) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setItemSize(this.playlist.getUri(trackIndex),0);
								}
							} else if (cacheService != null) {
								cacheService.setItemSize(this.playlist.getUri(trackIndex),0);
							}
							if (doDelete || cacheService != null) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					// Deletes the cached file through the bound cache service, or with a DELETE
					// intent when the service is not bound.
					case CONTEXT_GROUP_PLAY_CACHE_REMOVE:
						if (this.playlist != null) {
							AudioItem selected = this.playlist
											.getItem(trackIndex);
							if (selected != null) {
								if (cacheService == null) {
									Intent removeIntent = new Intent(
													"net.ixlerel.dev28822.app708857.AudioCache.action.DELETE",
													null,
													getApplicationContext(),
													AudioCacheService.class);
									removeIntent
													.putExtra(
																	"net.ixlerel.dev28822.app708857.extra.FROM_URI",
																	selected.uri);
									startService(removeIntent);
								} else {
									cacheService
													.deleteCachedFile(selected.uri);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
		}
		return isHandled;
	}

	/**
	 * Builds the screen: inflates the control bar, sets the button listeners and the list,
	 * restores saved fields, then gets the playlist. If the manager is idle, an expandable
	 * playlist is loaded in the background and any other playlist is built at once from the
	 * resource arrays; if the manager is busy, its result arrives later as a broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstState) {
		super.onCreate(savedInstState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audioplayer_1588176602_46055306a5_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own id.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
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
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain recycler; it is used without a check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks themeColor as unset; it is replaced by AppInfo.getAppNameResId and later passed
		// to AppInfo.getAppName for share text.
		if (themeColor == -1) {
			themeColor = AppInfo.getAppNameResId(this);
		}
		boolean restoringTrackInfo = false;
		// Restores the info dialog fields, the title and the spinner and refresh flags; a saved
		// pendingItem means an info lookup was in progress.
		if (savedInstState != null) {
			showingTrackInfo = savedInstState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstState.getString(KEY_LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstState
							.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			infoTitle = savedInstState
							.getString(KEY_TRACK_INFO_TITLE);
			infoAlbum = savedInstState
							.getString(KEY_TRACK_INFO_ALBUM);
			infoArtist = savedInstState
							.getString(KEY_TRACK_INFO_ARTIST);
			infoYear = savedInstState.getString(KEY_TRACK_INFO_YEAR);
			infoShoutcast = savedInstState
							.getString(KEY_TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstState
							.getString(KEY_TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstState.getInt(
							KEY_TRACK_INFO_SCROLL_Y, 0);
			currentTitle = savedInstState.getString(KEY_STATUS_TEXT);
			if (currentTitle != null) {
				setTrackTitle(currentTitle);
			}
			progressWhenReady = savedInstState
							.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstState
							.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstState
							.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}

		Intent intent = this.getIntent();
		// The auto-play extra is read only on a fresh start, never after recreation.
		if (intent != null && savedInstState == null) {
			autoPlayIndex = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
			boolean fromNotification = intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
		}
		pendingRefresh = false;
		if (!Audioplayer_1588176602_46055306a5_PlaylistManager
						.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Audioplayer_1588176602_46055306a5_track_types,
							R.array.Audioplayer_1588176602_46055306a5_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// maxAge is 0 while the track info dialog is shown or being restored, and one day
				// otherwise.
				long maxAge = FRESH_ENOUGH_IF_RESUMED;
				if (!showingTrackInfo && !restoringTrackInfo) {
					maxAge = FRESH_ENOUGH_IF_RESTARTED;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
								this);
				expander.name = "Audioplayer_1588176602_46055306a5/playlist_29";
				expander = expander
								.fromResources(this,
												R.array.Audioplayer_1588176602_46055306a5_track_files,
												R.array.Audioplayer_1588176602_46055306a5_track_titles,
												R.array.Audioplayer_1588176602_46055306a5_track_descriptions,
												R.array.Audioplayer_1588176602_46055306a5_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = resolveShuffleMode();
				expander.repeatMode = resolveRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// With the manager busy, expandability is worked out again only on a fresh start; a
			// recreated activity keeps its saved flags.
			if (savedInstState == null) {
				playlistExpandable = Playlist.isExpandable(this,
								R.array.Audioplayer_1588176602_46055306a5_track_types,
								R.array.Audioplayer_1588176602_46055306a5_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audioplayer_1588176602_46055306a5_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		// Hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The display rotation at creation is stored in lastRotationIndex.
			lastRotationIndex = display.getRotation();
		}
		applyThemeColors(0xFFFFFFFF);
	}

	/**
	 * TRACK_INFO_DIALOG inflates audio_track_info into infoView, kept so that onPrepareDialog and
	 * onSaveInstanceState can reach its views; OK and cancel clear showingTrackInfo. Cancelling
	 * the progress dialog cancels a running lookup and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progress;
		switch (id) {
			case TRACK_INFO_DIALOG:
				infoView = LayoutInflater.from(this).inflate(
								R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										showingTrackInfo = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										showingTrackInfo = false;
									}
								}).create();
				break;
			case PROGRESS_DIALOG_SCANNING:
				progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG_SCANNING);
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
	 * When sharing is enabled, the share item is always shown in the action bar with its icon;
	 * otherwise it is removed. The refresh item stays only when refreshNeeded is set, and a
	 * spinner requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareOptionEnabled) {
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
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean hasTabs = false;
		boolean result = super.onCreateOptionsMenu(inflater, menu,
						hasTabs);
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
	}

	/**
	 * Cancels a running lookup and drops references; the services are unbound in onStop, not here.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Options menu actions. The shuffle choices do not set handled, so the superclass result is
	 * returned for them. The repeat choices need a playlist. Refresh saves the list position and
	 * expands the playlist again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
									audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				String event = getEventName();
				String action = getActivityTitleForAnalytics();
				handled = true;
				break;
			// Share text prefers the service's now-playing text, followed by the uri for remote
			// items. Without a prepared service it describes the playlist's current item, and with
			// nothing to describe it names the app.
			case R.id.share:
				String desc = "";
				AudioItem audioItem;
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
									&& !title.equals(getString(R.string.no_track))) {
						desc = getString(R.string.listening_to, title);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (desc.length() > 0) {
							desc += " ";
						}
						desc += audioItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						audioItem = playlist.getCurrentItem();
						desc = describeItem(audioItem);
					}
				}
				if (desc.length() == 0) {
					String appName = AppInfo.getAppName(this, themeColor);
					desc = getString(R.string.listening_to, appName);
				}
				Intent sharingIntent = new Intent(
								android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
								desc);
				startActivity(sharingIntent);
				handled = true;
				break;

		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved each time the activity pauses.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For TRACK_INFO_DIALOG, each artist, album, year, infoShoutcast and
	 * description section is shown only when its text is non-empty, and the description's scroll
	 * offset is restored. For PROGRESS_DIALOG_SCANNING, a new lookup task is started for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		View layout;
		switch (id) {
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && infoView != null) {
					TextView text = (TextView) infoView
									.findViewById(R.id.title_text);
					if (text != null) {
						text.setText(infoTitle != null
										&& infoTitle.length() > 0 ? infoTitle
										: getString(R.string.track_has_no_title));
					}
					layout = infoView.findViewById(R.id.artist_heading);
					View line = infoView.findViewById(R.id.artist_line);
					text = (TextView) infoView
									.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (layout != null) {
							layout.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (layout != null) {
							layout.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					layout = infoView.findViewById(R.id.album_heading);
					line = infoView.findViewById(R.id.album_line);
					text = (TextView) infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (layout != null) {
							layout.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (layout != null) {
							layout.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					layout = infoView.findViewById(R.id.year_heading);
					line = infoView.findViewById(R.id.year_line);
					text = (TextView) infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (layout != null) {
							layout.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (layout != null) {
							layout.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					layout = infoView.findViewById(R.id.shoutcast_heading);
					line = infoView.findViewById(R.id.shoutcast_line);
					text = (TextView) infoView
									.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (layout != null) {
							layout.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (layout != null) {
							layout.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					layout = infoView.findViewById(R.id.description_heading);
					line = infoView.findViewById(R.id.description_line);
					text = (TextView) infoView
									.findViewById(R.id.description_text);
					if (infoDescription != null
									&& infoDescription.length() > 0) {
						if (layout != null) {
							layout.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) infoView
											.findViewById(R.id.scrollview);
							if (scroll != null) {
								// scrollTo is posted so it runs after the dialog has laid out its
								// content.
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else {
						if (layout != null) {
							layout.setVisibility(View.GONE);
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
			case PROGRESS_DIALOG_SCANNING:
				AudioItem item = pendingItem;
				if (item != null) {
					// Live streams get a metadata lookup unless the uri matches lastBadHtml, in
					// which case empty info is shown at once. Assets and other files each use
					// their own task.
					if (item.type.isLiveStream()) {
						if (isNewInfoHtml(item.uri)) {
							pendingItem = item;
							TrackInfoListener listener = new TrackInfoListener(
											this, item);
							MetadataTask metadataTask = new MetadataTask(listener);
							infoTask = metadataTask;
							metadataTask.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, LookupResult.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoReadyListener listener = new TrackInfoReadyListener(
										this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							AssetFileDescriptor afd = null;
							try {
								String name = item.uri;
								// Assets are opened under the playlist folder when one is set; for
								// example, folder music and uri a.mp3 give music/a.mp3.
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									name = folder + "/"
													+ name;
								}
								afd = getAssets().openFd(name);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException ex) {
								ex.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler
													.post(new ShowTrackInfoRunnable(
																	this, item));
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(listener);
							infoTask = fileTask;
							fileTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no pending item, TrackInfoFailedRunnable is posted instead.
					if (uiHandler != null) {
						uiHandler.post(new TrackInfoFailedRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Each time the menu is shown, this checks the submenu items that match the resolved shuffle
	 * and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				int resId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					resId = R.id.shuffle_mode_off;
				} else {
					resId = R.id.shuffle_mode_on;
				}
				MenuItem checkedItem = shuffleMenu.findItem(resId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int resId;
				switch (repeatMode) {
					case OFF:
					default:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}
				MenuItem checkedItem = repeatMenu.findItem(resId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * When permission is granted, finishes the storage permission request with the stored track
	 * index; the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_GROUP_RINGTONE:
				if (grantResults.length > 0
								&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionTrackIndex,
									RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_GROUP_NOTIFICATION_SOUND:
				if (grantResults.length > 0
								&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionTrackIndex,
									RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_GROUP_ALARM_SOUND:
				if (grantResults.length > 0
								&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionTrackIndex,
									RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * For expandable playlists, coming back expands again if the manager's status is EXPANDED, or
	 * loads a saved playlist up to a day old if it is SAVED; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audioplayer_1588176602_46055306a5_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(FRESH_ENOUGH_IF_RESTARTED);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstState) {
		super.onRestoreInstanceState(savedInstState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The description's current scroll offset is read from the open dialog so it reopens at the
	 * same place; the other info fields are saved even when the dialog is closed.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo) {
			if (infoView != null) {
				View layout = infoView
								.findViewById(R.id.scrollview);
				if (layout != null) {
					infoScrollY = layout.getScrollY();
					outState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
				}
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, infoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);

		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY,
						progressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, currentTitle);
	}

	/**
	 * Binds the services and registers three local receivers, each only if it is not already
	 * registered, so repeated onStart calls do not register them twice. LocalBroadcastManager
	 * delivers only broadcasts sent within this process.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		restoreMusicServiceState();
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
							"net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED");
			intentFilter
							.addAction("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
							.addAction("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
								intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
							SetRingtoneReceiver.ACTION_SET_RINGTONE);
			intentFilter
							.addAction(SetRingtoneReceiver.ACTION_SET_RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
								intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
							PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
			intentFilter
							.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
			intentFilter
							.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
			intentFilter
							.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
			intentFilter.addAction(PlaylistManagerReceiver.ACTION_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
								intentFilter);
			}
		}
		// Draws the controls at once; the service state arrives later through onServiceConnected.
		updatePlayerUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
	 * drops the cached views, which are looked up again later.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audioplayer_1588176602_46055306a5_PlaylistManager
							.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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

		hideRefreshSpinner();

	}

	/**
	 * A swatch color other than opaque white colors the control bar background; the text color is
	 * applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int textColor) {
		if (rgb != 0xFFFFFFFF) {
			toolbarColor = rgb;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass that brings cache records in line with the files and with playback. The
	 * activity field must be set before execute. For each playlist item it downgrades cached or
	 * downloaded records whose file is missing, starts QUEUED downloads when auto-download is on,
	 * marks the playing item PLAYING, STREAMING or PAUSED, and sets other playing records to
	 * STOPPED. The result tells whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audioplayer_1588176602_46055306a5 activity;

		@Override
		protected Object doInBackground(Object[] args) {
			boolean changed = false;
			if (activity.playlist != null
							&& activity.cacheService != null) {
				// With the cache disabled, every file counts as missing, so cached flags are
				// cleared and DOWNLOADED records go back to NONE.
				boolean autoKeep = CacheSettings.isCacheEnabled();
				boolean allowQueue = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist
									.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() is used when the service plays another list, so no item
					// matches as playing.
					AudioItem currentItem = sameList ? activity.audioService
									.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String audioUri = item.uri;
						boolean isPlaying = item.isSameAs(currentItem);
						if (activity.cacheService.isItemLoaded(audioUri)) {
							CacheItem cacheItem = activity.cacheService
											.getItem(audioUri);
							if (cacheItem.cached) {
								File cacheFile = null;
								boolean fileExists;
								if (autoKeep) {
									if (activity.cacheService != null
													&& cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0) {
										String path = activity.cacheService
														.getItemPath(cacheItem.fileName);
										cacheFile = new File(path);
										fileExists = cacheFile.exists();
									} else {
										fileExists = false;
									}
								} else {
									fileExists = false;
								}
								// A cached record whose file is gone loses its cached flag.
								if (!fileExists) {
									activity.cacheService.setItemFlag(
													audioUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								File cacheFile = null;
								if (autoKeep) {
									if (activity.cacheService != null
													&& cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0) {
										String path = activity.cacheService
														.getItemPath(cacheItem.fileName);
										cacheFile = new File(path);
										fileExists = cacheFile.exists();
									}
								}
								if (fileExists) {
									activity.cacheService.setItemFlag(
													audioUri, true);
								} else {
									activity.cacheService.setItemState(
													audioUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads start only when auto-download is enabled and the
							// item is downloadable and not live.
							if (allowQueue && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									String audioFrom = item.uri;
									activity.cacheService.downloadFile(audioFrom);
								}
							} else if (state == CacheItem.CacheState.PLAYING
											|| state == CacheItem.CacheState.STREAMING) {
								// PLAYING or STREAMING records for items that are not the
								// service's current item from this list are set to STOPPED.
								if (!sameList || !isPlaying) {
									activity.cacheService.setItemState(
													audioUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						if (sameList && isPlaying) {
							if (activity.audioService
											.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService
													.setItemState(
																	audioUri,
																	CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									activity.cacheService
													.setItemState(
																	audioUri,
																	CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService
											.isPaused()) {
								activity.cacheService
												.setItemState(audioUri,
																CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String audioUri = item.uri;
						if (activity.cacheService.isItemLoaded(audioUri)) {
							CacheItem cacheItem = activity.cacheService
											.getItem(audioUri);
							if (cacheItem.cached) {
								boolean fileExists = false;
								File cacheFile = null;
								if (autoKeep) {
									if (activity.cacheService != null
													&& cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0) {
										String path = activity.cacheService
														.getItemPath(cacheItem.fileName);
										cacheFile = new File(path);
										fileExists = cacheFile.exists();
									}
								}
								if (fileExists) {
									continue;
								}
								activity.cacheService.setItemFlag(
												audioUri, false);
								changed = true;
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								File cacheFile = null;
								if (autoKeep) {
									if (activity.cacheService != null
													&& cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0) {
										String path = activity.cacheService
														.getItemPath(cacheItem.fileName);
										cacheFile = new File(path);
										fileExists = cacheFile.exists();
									}
								}
								if (fileExists) {
									activity.cacheService.setItemFlag(
													audioUri, true);
								} else {
									activity.cacheService.setItemState(
													audioUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * On the UI thread the list is redrawn only if something changed and the task was not
		 * cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView
										.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives results from the playlist manager. LOADED and EXPANDED both install the manager's
	 * current playlist with the stored modes, merge the service's selection into it and refresh
	 * the list; LOADED also saves it. NOT_LOADED starts an expansion, and EXPANDED or
	 * ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public static final String ACTION_PLAYLIST_LOAD = "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.action.LOAD";
		public static final String ACTION_PLAYLIST_EXPAND = "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.action.EXPAND";
		private static final String ACTION_PLAYLIST_SAVE = "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.action.SAVE";
		public static final String ACTION_PLAYLIST_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public static final String ACTION_PLAYLIST_NOT_LOADED = "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public static final String ACTION_PLAYLIST_SAVED = "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public static final String ACTION_PLAYLIST_EXPANDED = "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		public static final String ACTION_ERROR = "net.ixlerel.dev28822.app708857.Audioplayer_1588176602_46055306a5.PlaylistManager.broadcast.ERROR";
		public static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// sameList is decided against the old local playlist, before it is replaced: a
				// service with no list, or with the same list, receives the new list too.
				boolean sameList = false;
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null
									|| svcPlaylist.isSamePlaylist(playlist)) {
						sameList = true;
					}
				}
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1588176602_46055306a5_PlaylistManager
								.getCurrentPlaylist();
				boolean hasNewPlaylist = loadedPlaylist != null;
				if (hasNewPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The merge runs before refreshPlaylistAdapter, so the list gets a playlist
					// whose current index and state already match the service.
					mergeLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					savePlaylist();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null) {
						if (isCurrentPlaylistPlaying()
										&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				boolean sameList = false;
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null
									|| svcPlaylist.isSamePlaylist(playlist)) {
						sameList = true;
					}
				}
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1588176602_46055306a5_PlaylistManager
								.getCurrentPlaylist();
				boolean hasNewPlaylist = loadedPlaylist != null;
				if (hasNewPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshSpinner();
			} else if (ACTION_PLAYLIST_SAVED.equals(action)) {
			} else if (ACTION_ERROR.equals(action)) {
				// valueOf throws if the status text is not a PlaylistStatus name.
				String statusName = intent.getStringExtra(EXTRA_STATUS);
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
									.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}

		private void mergeLoadedPlaylist(Playlist newPl) {
			Audioplayer_1588176602_46055306a5.this.mergeLoadedPlaylistInto(newPl);
		}
	}

	/**
	 * Updates the controls from player broadcasts and ignores all of them while the service holds
	 * another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audioplayer_1588176602_46055306a5.this.isCurrentPlaylistPlaying()) {
				return;
			}
			if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
								.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
				intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException on an unknown state name and
				// NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the new title, the pause button and a position of zero.
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						showTrackTitle();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						String duration = "0:00";
						setCurrentTime(duration);
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// Stopped resets the position and clears the title to empty, unless no_track
					// is shown.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						duration = "0:00";
						setCurrentTime(duration);
						updatePlayPauseButtons(false);
						showTrackTitle();
						if (currentTitle != null
										&& !currentTitle
										.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						showTrackTitle();
						break;
					default:
						break;
				}
				// Every state change redraws the list so the row states follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent
									.getIntExtra(
													"net.ixlerel.dev28822.app708857.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String duration = TimeFormatter
									.format(position);
					setCurrentTime(duration);
				}
			} else if ("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED"
							.equals(action)) {
				String nextTitle = intent
								.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
				// Empty text means no_track. Text that arrives while the player is stopped and a
				// real title is shown is replaced by an empty title.
				if (nextTitle != null && nextTitle.length() != 0) {
					if (audioService != null
									&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
									&& currentTitle != null
									&& !currentTitle.equals(getString(R.string.no_track))) {
						nextTitle = "";
					}
				} else {
					nextTitle = getString(R.string.no_track);
				}
				setTrackTitle(nextTitle);
			} else if ("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
								.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
				// Error text replaces the title.
				if (errorMessage != null) {
					Audioplayer_1588176602_46055306a5.this
									.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the success and error broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public static final String ACTION_SET_RINGTONE = "net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET";
		public static final String ACTION_SET_RINGTONE_ERROR = "net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_SET_RINGTONE.equals(action)) {
			} else if (ACTION_SET_RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
