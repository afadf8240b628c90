/*
 * Runs a single playlist screen. It loads, expands or builds its track list, shows it in a
 * RecyclerView, and sends play, pause, seek, shuffle and repeat requests to a bound AudioService,
 * while a bound AudioCacheService keeps download state. The activity and the service can hold the
 * same Playlist. The service connection, syncServicePlaylist and the playlist manager receiver
 * decide which copy each side uses and keep the current index in line. Playback state comes back
 * as local broadcasts. onStart binds both services and registers three receivers, and onStop saves
 * the playlist, unbinds and unregisters them. Shuffle and repeat modes are kept in shared
 * preferences and pushed into both playlist copies on every change.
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
 * The activity is its own listener for the control buttons, row taps and row context menus, so
 * every user action ends up in onClick, onItemClick or onContextItemSelected.
 */
public class Audioplayer_1588165654_28adac9eb8 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles local broadcasts from the audio service. Each one is dropped unless the service
	 * currently holds this activity's playlist, so events about playback started from another
	 * screen never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
				intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws if the STATE extra is null or is not one of the
				// enum's constant names, so a STATE_CHANGED broadcast has to carry a valid name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// While a track is preparing, the title is taken from the service and the
					// controls show the pause button with the clock at 0:00, before the first
					// position update arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// On stop the title is cleared only when it is not already the "no track"
					// text, so that placeholder stays visible rather than being blanked.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						showCurrentTimeView();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						break;
					// When paused, the blink timer starts toggling the current-time view. The
					// Preparing, Stopped and Playing branches stop it again through
					// showCurrentTimeView.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					default:
						break;
				}
				// Rows are redrawn after every state change so the adapter can show the new
				// playing, paused or stopped marker on the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// refreshPlaybackUi sets from audioService.getDuration(), so it can go
					// straight into setProgress and TimeFormatter.
					int position = intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the "no track" string. When the service is
				// stopped, a real title is blanked unless the screen already shows the
				// placeholder. For example, if the screen shows "Song A" while stopped, the title
				// becomes "". If it shows the placeholder, the incoming text is displayed.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
				// there has been an error
				String message = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * Applies the playlist manager's results: a loaded or expanded list replaces the current one,
	 * a missing saved list starts an expansion from resources, and an expansion error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed against the playlist held before the swap, and it is also true
				// when the service has no playlist yet. In either case the service is switched to
				// the new object further down.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Both modes are read before the playlist is replaced, because getRepeatMode and
				// getShuffleMode fall back to the current playlist's fields. The loaded list then
				// takes on the modes the user already had.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1588165654_28adac9eb8_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the adapter is refreshed, so the new list
					// already has the index of the track the service is playing when the rows are
					// drawn.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the LOADED branch saves. The EXPANDED branch does not, because
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be loaded, so the list is rebuilt from the bundled resource
				// arrays through the manager's EXPAND action.
				expandPlaylist();
			} else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1588165654_28adac9eb8_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is stopped even when the manager reports no current playlist, so a
				// finished expansion never leaves the refresh action spinning.
				stopRefreshAnimation();
			} else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// PlaylistStatus.valueOf throws on a name it does not know. A null STATUS
					// extra is skipped by the check above.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	/**
	 * A background pass that compares each playlist item's cache entry with the files on disk and
	 * with the service's playback state, and returns whether any entry changed. The activity field
	 * has to be assigned before execute, because doInBackground reads through it without a null
	 * check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1588165654_28adac9eb8 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepDownloads = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// samePlaylist decides whether the service's current item can be matched
					// against this list at all. When the service plays another playlist,
					// AudioItem.empty() is used as the current item instead.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					// Cancellation is checked once per item, so onStop's cancel(true) ends the
					// loop at the next item rather than mid-update.
					for (int i = 0, playlistSize = activity.playlist.size(); i < playlistSize; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean sameAsServiceItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isItemLoaded(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// A cached entry loses its flag when caching is off, the entry has
								// no file name, or its file no longer exists at the path the cache
								// service reports.
								if (cacheItem.cached) {
									boolean resetFlag = !keepDownloads
											|| activity.audioCacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName.length() <= 0
											|| !new File(activity.audioCacheService.getItemPath(key)).exists();
									if (resetFlag) {
										activity.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean setFlag = keepDownloads
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getItemPath(key)).exists();
									if (setFlag) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued entries start downloading here,
								// except items that are not downloadable or are live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									// start download automatically
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// reset the state if it isn't the current song
									if (!samePlaylist || !sameAsServiceItem) {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item is re-marked from the live player:
							// STREAMING or PLAYING while playing, depending on isStreaming, and
							// PAUSED while paused. A stopped player leaves the mark unchanged.
							if (samePlaylist) {
								if (sameAsServiceItem) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound audio service there is no current item to compare against,
					// so only the cached-flag and file checks run.
					for (int i = 0, playlistSize = activity.playlist.size(); i < playlistSize; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.isItemLoaded(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.cached) {
									boolean resetFlag = !keepDownloads
											|| activity.audioCacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName.length() <= 0
											|| !new File(activity.audioCacheService.getItemPath(key)).exists();
									if (resetFlag) {
										activity.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean setFlag = keepDownloads
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getItemPath(key)).exists();
									if (setFlag) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean update = false;
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the pass finished without cancellation and reported at
			// least one change.
			if (!isCancelled() && changed) {
				update = true;
			}
			if (update && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private static boolean enabled = true;
	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * Always returns "audio_event". The callers below discard the value.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Holds -1 until onCreate fills it from AppInfo.getAppNameResId. It is then passed to
	 * AppInfo.getAppName when building fallback share text.
	 */
	int accentColorCache = -1;
	private int toolbarColor;

	/**
	 * Holds the pending operation code (1 ringtone, 2 notification sound, 3 alarm sound) while a
	 * permission step is in progress, or -1 when none is pending.
	 */
	private int pendingPermissionTrack = -1;
	/**
	 * Holds the playlist index of the track waiting for the permission step, or -1. It is set and
	 * cleared together with pendingPermissionTrack.
	 */
	private int pendingPermissionType = -1;
	private PlayerType playerType = PlayerType.STREAM;

	// metadata dialog
	private View trackInfoView;
	/**
	 * The vertical scroll of the track info dialog. It is saved in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog, so the description keeps its place across
	 * recreation.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details dialog 3 is fetching. It is saved in the bundle so a recreated
	 * activity knows a lookup was in progress, and it is cleared when the lookup ends or is
	 * cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * The location compared by isDifferentBadHtml. A live stream whose uri equals it skips the
	 * metadata lookup and gets an empty result.
	 */
	volatile String lastBadHtml;
	private boolean playlistIsExpandable;
	/**
	 * Requests playback of track 0 once both the playlist and the service are available. onCreate
	 * resets it to false, and it is consumed in onServiceConnected or refreshAdapter.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	private Toast toast = null;
	/**
	 * Initial value only. applyControlColors replaces it in onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int defaultControlColor = -536870913;
	private int activeControlColor = -536870913;
	/**
	 * Mirrors the text last given to setTrackTitle, even when the view was missing. It is saved
	 * and restored so the title survives recreation, and receivers compare it with the "no track"
	 * string.
	 */
	private String statusText;
	/**
	 * serviceBound is set in onServiceConnected. bindRequested covers the gap between bindService
	 * and that callback, so onStart never binds twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These feature switches start enabled and are only read, by the context menu builder, the
	 * context item handler and the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean titleBlinkVisible = false;
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	private Playlist playlist;
	/**
	 * A track index taken from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
	 * onServiceConnected and refreshAdapter first runs with both a playlist and a service plays it
	 * and resets it to -1.
	 */
	private int pendingAutoPlayTrack = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private CacheSession trackInfoHolder;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item exists. onCreateOptionsMenu
	 * replays it once the item is found, and the flag is saved across recreation.
	 */
	private boolean refreshSpinnerActive;
	/**
	 * Decides whether the refresh action stays in the options menu. It is set when the playlist
	 * can be expanded and saved across recreation.
	 */
	private boolean needRefreshAction;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder carries a reference to the service, and get() may return null, which is
			// why the steps below check audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's list.
				// Auto-play is turned off so binding alone starts no sound.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds the same playlist, the activity adopts the
					// service's object, so the current index and playback state match what is
					// actually playing, and the adapter is pointed at it.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play may start only if the service is stopped, or is paused on a different
				// playlist. Paused on this playlist blocks it, so a pending request does not
				// override the user's pause on returning to the screen.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				// An explicit track from the intent takes priority over autoPlayPending. Both are
				// cleared either way, so a blocked request is dropped rather than retried.
				if (pendingAutoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Once the cache service connects, it is switched to the shared audio_cache.dat first, and
	 * only then is mergeAndDelete called with this activity's own cache file name.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audioplayer_1588165654_28adac9eb8_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// The cache session reference goes with the service connection, so it is dropped on
			// disconnect.
			trackInfoHolder = null;
		}
	};
	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager localBroadcastManager;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each tick shows or hides the current-time view and flips titleBlinkVisible, so the clock
	 * flashes while paused. showCurrentTimeView stops it and forces the view visible.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Moves the seek bar and clock to the service's position, then reposts itself after 1000 ms
	 * only while the service is playing. Pausing or stopping ends the chain after one more tick. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// update once a second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	private SeekBar seekBar;
	boolean showingTrackInfo;

	/**
	 * A controlColor of -1 means the toolbar theme's text color is used. The colors are then
	 * recomputed: defaultControlColor tints the play, pause, previous and next buttons and the
	 * text, and activeControlColor, taken from ThemeUtils.getInactiveColor, tints the shuffle and
	 * repeat indicators.
	 */
	private void applyControlColors(final int controlColor) {
		if (controlColor == -1) {
			int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// A theme attribute that does not resolve leaves defaultControlColor at its previous
			// value.
			if (themeResourceId != 0) {
				this.defaultControlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
			}
		} else {
			this.defaultControlColor = controlColor;
		}
		this.activeControlColor = this.defaultControlColor;
		int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResourceId != 0) {
			int textColor = this.defaultControlColor;
			this.activeControlColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResourceId), textColor);
		}
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) playImageView.setColorFilter(this.defaultControlColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) pauseImageView.setColorFilter(this.defaultControlColor, PorterDuff.Mode.SRC_IN);
		TextView statusTextView = (TextView) findViewById(R.id.track_title);
		if (statusTextView != null) statusTextView.setTextColor(this.defaultControlColor);
		TextView currentTextView = (TextView) findViewById(R.id.time_current);
		if (currentTextView != null) currentTextView.setTextColor(this.defaultControlColor);
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) prevImageView.setColorFilter(this.defaultControlColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) nextImageView.setColorFilter(this.defaultControlColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) shuffleImageView.setColorFilter(this.activeControlColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) repeatImageView.setColorFilter(this.activeControlColor, PorterDuff.Mode.SRC_IN);
		TextView endTextView = (TextView) findViewById(R.id.time_total);
		if (endTextView != null) endTextView.setTextColor(this.defaultControlColor);
	}

	/**
	 * From API 23 on, ringtone changes need the user-granted write-settings permission. Earlier
	 * versions always report true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Rebuilds the list from resource arrays through the playlist manager. The builder carries the
	 * current modes and this class's name, and it is published to the manager's static slot before
	 * the service starts. The manager saves the result after expanding and later answers with
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588165654_28adac9eb8_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audioplayer_1588165654_28adac9eb8/playlist_12";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audioplayer_1588165654_28adac9eb8_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588165654_28adac9eb8_track_files);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588165654_28adac9eb8_track_titles);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588165654_28adac9eb8_track_descriptions);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588165654_28adac9eb8_track_types);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588165654_28adac9eb8_playlist.json");
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner starts now. If the menu is not inflated yet, the request is recorded and
		// replayed in onCreateOptionsMenu.
		startRefreshAnimation();
	}

	/**
	 * The stored preference comes first, then the playlist's own mode, then the service's mode,
	 * then OFF. With no stored value, loadRepeatMode already returns OFF, so the fallbacks are
	 * used only when it returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();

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
	 * The same lookup order as getRepeatMode, ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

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

	@Override
	public void onClick(View view) {
		if (view == null) return;

		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService == null) return;
			// Play hands this playlist to the service before sending PLAY, so the TRACK_INDEX
			// extra refers to this list. The index is the playlist's current index, or 0 when
			// there is no list.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null) return;
			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService == null) return;
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// When the service is playing this list, previous and next go to the service.
			// Otherwise only the local cursor moves and the rows are redrawn, so the choice takes
			// effect on the next play.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Anything other than SEQUENTIAL counts as on, so one tap switches between the two
			// modes and shows the matching toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a tap while
			// in ONE_TRACK switches to ALL_TRACKS and shows the "repeating all songs" toast.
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

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row tap with no adapter position, are ignored.
		if (position < 0) return;

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The row position is passed as each menu item's id and the action as its group.
		// onContextItemSelected gets the position back from getItemId and chooses the action by
		// getGroupId.
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only when the device reports a phone type. hasTelephony also
		// counts a missing TelephonyManager as having one.
		if (ringtoneEnabled && hasTelephony()) {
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1588165654_28adac9eb8_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;

	}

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
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 returns from the system write-settings screen. If the permission is now
		// granted and an operation is pending, the flow goes on to the storage permission step.
		// Otherwise the pending operation is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionTrack != -1 && pendingPermissionType != -1) {
						requestRingtonePermission(pendingPermissionTrack, pendingPermissionType);
					}
				} else {
					pendingPermissionTrack = -1;
					pendingPermissionType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu item ids carry the row position. An id of -1 marks an item that did not come from
		// the row menus, so it goes to the base class unchanged.
		int position = item.getItemId();
		if (item.getItemId() == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// switch on the group of the item (see the group argument to the add method)
		switch (groupId) {
			case 6:
				if (playlist != null) {
					AudioItem select = playlist.getItem(position);
					if (select != null) {
						// The item is stored before showDialog(3), because onPrepareDialog reads
						// pendingTrackInfoItem to decide which lookup to start.
						pendingTrackInfoItem = select;
						showDialog(3);
					}
				}
				break;
			// Groups 1 to 3 share one flow. If settings are writable, the storage permission step
			// runs at once. Otherwise the user is sent to the write-settings screen first, and
			// onActivityResult resumes with the same operation and index.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					AudioItem item1;
					Intent shareIntent = null;
					if (playlist != null) {
						item1 = playlist.getItem(position);
						if (item1 != null) {
							// Share text comes from buildNowPlayingText. It falls back to the app
							// name message only when the built text is empty.
							String nowPlaying = buildNowPlayingText(item1);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColorCache));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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
			case 14:
			case 15: {
				// Groups 14 and 15 play the row the same way as a plain row tap.
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Download then play: a PLAY intent for this row and playlist is wrapped in a
			// PendingIntent and given to the cache download as its autoplay intent. Live streams
			// and non-downloadable items do nothing.
			case 11: {
				if (playlist != null) {
					AudioItem select = playlist.getItem(position);
					if (select != null && select.isDownloadable() && !select.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String mediaTitle = select.title;
						Intent playIntent = new Intent("net.ixlerel.dev28822.app708857.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
						playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588165654_28adac9eb8_PlaylistManager.getActionPrefix());
						if (mediaTitle != null && !mediaTitle.isEmpty()) {
							playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE", mediaTitle);
						}
						// A PendingIntent for the manager's load action, for this playlist file,
						// is attached to the play intent under PLAYLIST_LOAD_INTENT.
						Intent loadIntent = Audioplayer_1588165654_28adac9eb8_PlaylistManager.loadIntent(this, "Audioplayer_1588165654_28adac9eb8_playlist.json");
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the system does not treat it as one already created for an equal intent.
						PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						PendingIntent startPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (startPlayIntent != null) {
							// A bound cache service is called directly. Otherwise the cache
							// service is started with a DOWNLOAD intent carrying the same autoplay
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(select.uri, false, true, startPlayIntent);
							} else {
								Intent cacheIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", select.uri);
								cacheIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", true);
								cacheIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT", startPlayIntent);
								startService(cacheIntent);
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
			// Pause, stop and restart from the row menu act only when the service holds this
			// playlist and the row is its current index. Any other row is ignored for groups 16
			// and 17.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isSelectable = samePlaylist && (playlist.isCurrentIndex(position));
					if (samePlaylist && isSelectable) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isSelectable = samePlaylist && (playlist.isCurrentIndex(position));
					if (samePlaylist && isSelectable) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// On the playing row, restart seeks the service to 0 and resets the cached size for
			// its uri. On any other row, only the size is reset, and only when the cache service
			// is bound.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isSelectable = samePlaylist && (playlist.isCurrentIndex(position));
					if (samePlaylist && isSelectable) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem select = playlist.getItem(position);
					if (select != null) {
						// downloadFile is true when the item must not be downloaded, that is when
						// it is not downloadable or is a live stream. So the body below runs only
						// for downloadable non-live items.
						boolean downloadFile = !select.isDownloadable() || select.type.isLiveStream();
						if (!downloadFile) {
							if (audioCacheService == null) {
								Intent intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", select.uri);
								intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.downloadFile(select.uri);
							}
						}
					}
				}
				break;
			}
			// Cancel needs a bound cache service. Unlike download and delete, it has no
			// startService fallback.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem select = playlist.getItem(position);
					if (select != null) {
						audioCacheService.cancelDownload(select.uri);
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem select = playlist.getItem(position);
					if (select != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", select.uri);
							startService(intent);
						} else {
							audioCacheService.deleteFile(select.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports the selection as consumed. Unknown groups returned to the
		// base class above.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager is created first, because onStart registers every receiver
		// through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1588165654_28adac9eb8_activity_title);

		// The music controls are inflated from a ViewStub. The button lookups below come after
		// this so they can find the inflated views.
		ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = ((ImageButton) findViewById(R.id.indicator_repeat));
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// The recycler view is used without null checks in many places, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColorCache == -1) {
			accentColorCache = AppInfo.getAppNameResId(this);
		}
		boolean stillGettingTrackInfo = false;
		// Restores track info, dialog and spinner state. A pending lookup item counts as still
		// fetching, even if the dialog flag was false.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			stillGettingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				stillGettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so re-creating the activity after
		// rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is already loading or expanding, the activity waits for its broadcast
		// instead of starting another request. It only decides whether the refresh action is
		// needed and restarts the spinner during an expansion.
		if (Audioplayer_1588165654_28adac9eb8_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588165654_28adac9eb8_track_types, R.array.Audioplayer_1588165654_28adac9eb8_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audioplayer_1588165654_28adac9eb8_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588165654_28adac9eb8_track_types, R.array.Audioplayer_1588165654_28adac9eb8_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// A saved list may be up to 86400000 ms (24 hours) old. The age drops to 0 when
				// the activity is restored with a track info dialog showing or pending.
				long maxAgeMillis = 86400000;
				if (showingTrackInfo || stillGettingTrackInfo) {
					maxAgeMillis = 0;
				}
				startPlaylistLoad(maxAgeMillis);
			} else {
				// A list that cannot be expanded is built in place from the resource arrays, with
				// the stored modes, and shown at once without the manager.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.name = "Audioplayer_1588165654_28adac9eb8/playlist_12";
				Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this,
						R.array.Audioplayer_1588165654_28adac9eb8_track_files,
						R.array.Audioplayer_1588165654_28adac9eb8_track_titles,
						R.array.Audioplayer_1588165654_28adac9eb8_track_descriptions,
						R.array.Audioplayer_1588165654_28adac9eb8_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyControlColors(-1);
	}

	/**
	 * Dialog 2 shows the track details and clears showingTrackInfo on OK or cancel. Dialog 3 is an
	 * indeterminate progress dialog shown while the details are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running lookup and removes
						// dialog 3, so it is rebuilt fresh next time. With no task running,
						// cancelling has no further effect.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			// show the share item as an icon in the action bar
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int iconResId = R.drawable.ic_share_black_24dp;
					shareItem.setIcon(iconResId);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and its reference is stored for
		// the spinner. A spinner requested before this point is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerActive) {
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
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The lookup is cancelled and the service reference dropped. Unbinding already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		boolean itemSelected = true;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		// The scroll position is saved before expanding, so refreshAdapter can restore it when the
		// expanded list arrives.
		switch (itemId) {
			case R.id.refresh:
				saveListScroll();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// The shuffle and repeat entries apply the mode without a toast. The shuffle entries
			// then report not handled, so the base class also sees them. Repeat entries without a
			// playlist are also passed on.
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				itemSelected = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				itemSelected = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					itemSelected = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					itemSelected = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					itemSelected = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Share text: with a prepared service, "listening to" plus its now-playing text, then
			// the uri for a remote item. Otherwise the playlist's current item. If that is still
			// empty, the app name message.
			case R.id.share:
				String nowPlaying = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackName);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						String url = item1.uri;
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item1 = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(item1);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColorCache));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				break;
			default:
				itemSelected = false;
				break;
		}
		return itemSelected || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row is saved on every pause, so the list reopens at the same
		// place.
		saveListScroll();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section of dialog 2 (artist, album, year, stream status, description) is
				// shown only when its text is non-empty. Otherwise its heading, line and text are
				// hidden.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// the new description text. Until then, scrollTo would have no
								// content to scroll within.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: {
				// Live streams get metadata from a lookup unless the location equals lastBadHtml,
				// in which case an empty result is shown at once. Files and assets are probed for
				// artist, album and year.
				final AudioItem select = pendingTrackInfoItem;
				if (select != null) {
					if (select.type.isLiveStream()) {
						boolean newBadHtml = isDifferentBadHtml(select.uri);
						if (newBadHtml) {
							pendingTrackInfoItem = select;
							MetadataTask metadataTask = new MetadataTask(new Audioplayer_1588165654_28adac9eb8$16(this, select));
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] { select.uri });
						} else {
							showTrackInfo(select, LookupResult.empty());
						}
					} else {
						pendingTrackInfoItem = select;
						TrackInfoCallback fdTaskObserver = new Audioplayer_1588165654_28adac9eb8$17(this, select);
						if (select.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(fdTaskObserver);
							trackInfoTask = assetInfoTask;
							try {
								String location = select.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder when it is set.
								// For example, folder "music" and uri "a.mp3" open "music/a.mp3",
								// while a null or empty folder opens "a.mp3".
								String fileName = folder != null && !"".equals(folder) ? (folder + "/" + location) : location;
								AssetFileDescriptor assetFd = getAssets().openFd(fileName);
								assetInfoTask.execute(new AssetFileDescriptor[] { assetFd });
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null) mainHandler.post(new Audioplayer_1588165654_28adac9eb8$18(this, select));
							}
						} else {
							FileInfoTask locationInfoTask = new FileInfoTask(fdTaskObserver);
							trackInfoTask = locationInfoTask;
							locationInfoTask.execute(new String[] { select.uri });
						}
					}
				} else {
					// With no item to look up, dialog 3 is removed through a post, after
					// onPrepareDialog returns, rather than while it is still being prepared.
					if (mainHandler != null) mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is shown. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int repeatModeItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(repeatModeItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the operation code passed to requestPermissions (1 to 3), and the
		// track index comes from pendingPermissionType.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Both pending fields are cleared after every result, granted or not, including codes
		// passed to the base class.
		pendingPermissionTrack = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list, the manager's stored status decides the refresh on return.
		// EXPANDED means the list is expanded again, and SAVED means it is reloaded with the
		// 24-hour age limit. Other statuses do nothing.
		if (playlistIsExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audioplayer_1588165654_28adac9eb8_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000;
				startPlaylistLoad(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is set only while the activity is being retained across a configuration change.
		// onPause resets it to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy
		// state
		super.onSaveInstanceState(savedInstanceState);
		// The keys written here are the ones onCreate reads back, so a key renamed on only one
		// side would lose that state.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll is captured only while it is showing. Otherwise the last stored
		// value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stays true from bindService until onStop, so a second onStart before the
		// connection arrives does not bind again.
		if (!serviceBound && !bindRequested) {
			// Bind to the service
			bindRequested = true;
			Intent intent = new Intent("net.ixlerel.dev28822.app708857.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so a start and stop always come as a pair.
		if (audioServiceReceiver == null) {
			// Set up a local broadcast receiver and register to
			// listen to the state of the service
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
			// Set up a local broadcast receiver and register to
			// listen to the state of the service
			IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Set up a local broadcast receiver and register to
			// listen to the state of the service
			IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The playback controls are redrawn on every start, so they reflect changes that happened
		// while the screen was stopped.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on stop, unless the manager is already saving or expanding, since
		// that work ends by saving a list of its own.
		if (playlistIsExpandable && !Audioplayer_1588165654_28adac9eb8_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from the service
		if (serviceBound) {
			// Unbinding resets both serviceBound and bindRequested, so the next onStart binds
			// again.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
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
		// The cached views are dropped, so the next lookups reload them from the current layout.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch color of -1 leaves the controls background unchanged. The text color is passed
		// on to applyControlColors either way, and a text color of -1 means theme-derived.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyControlColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The view is found on first use and kept. onStop does not clear it.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(timeText);
	}

	/**
	 * Stops the paused-state blinking and makes sure the clock is left visible rather than stuck
	 * hidden mid-blink.
	 */
	private void showCurrentTimeView() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Makes the service play from newPlaylist while keeping the track it is on. If the service's
	 * list matches neither the current playlist nor the new one, the method returns and the
	 * service keeps its own list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
				}
				// If the service list's current slot still holds the service's current item, that
				// index number is used for the new list as it stands. Otherwise the item is
				// searched in the new list, first as an item and then by uri. For example, a track
				// at index 3 that is at index 5 in the new list gives index 5.
				int serviceItemIndex = servicePlaylist.getCurrentIndex();
				if (serviceItemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceItemIndex), audioService.getCurrentItem())) {
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null) {
						serviceItemIndex = newPlaylist.indexOf(trackItem);
						if (serviceItemIndex == -1) {
							// not found, look it up by its location
							serviceItemIndex = newPlaylist.indexOfUri(trackItem.uri);
						}
					} else {
						serviceItemIndex = -1;
					}
				}
				// An index not found or out of range leaves the new list's own current index
				// unchanged.
				if (newPlaylist.isValidIndex(serviceItemIndex)) {
					// if the track has moved note its new index
					newPlaylist.setCurrentIndex(serviceItemIndex);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no list or the lists matched. The service then takes
			// newPlaylist, and startIndex is reset as in every other place this class hands a
			// playlist over.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the saved scroll.
	 * A pending auto-play is also handled here for when the list arrives after the service has
	 * connected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1588165654_28adac9eb8));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Pending autoplay starts only if the service is stopped, or is paused on another
				// playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * True only when a service is bound, a playlist exists, and the service's playlist is the same
	 * playlist by isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only a device that reports
		// PHONE_TYPE_NONE is treated as having none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps a RingtoneManager type to its label. Any type other than alarm, notification or
	 * ringtone throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		int resId;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts present, then appends the uri for
	 * remote items. Untitled items use the uri alone. For example, title "Song", album "LP" and
	 * year "1999" give "Song (LP, 1999)", which is then wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String itemText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				itemText = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasArtist = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasYear = false;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasAlbum || hasArtist || hasYear) {
					itemText += " (";
					if (hasAlbum) {
						itemText += album;
						if (hasArtist) {
							itemText += ", " + artist;
						}
						if (hasYear) {
							itemText += ", " + year;
						}
					} else if (hasArtist) {
						itemText += artist;
						if (hasYear) {
							itemText += ", " + year;
						}
					} else if (hasYear) {
						itemText += year;
					}
					itemText += ")";
				}
				if (item.isRemote()) {
					String url = item.uri;
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += url;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					itemText = item.uri;
				}
			}
		}

		String text = getString(R.string.listening_to, itemText);
		return text;
	}

	/**
	 * Moves the playlist cursor first, then takes the row item from the adapter. Without an item
	 * or a bound service, nothing is sent, but the cursor has already moved.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item == null || audioService == null) return;

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", index);
		startService(intent);
		// Clearing the title view makes refreshPlaybackUi take the new now-playing text instead of
		// keeping the old title.
		trackTitleView = null;
		// If the service is not bound yet, the same PLAY intent is used to bind. refreshPlaybackUi
		// then runs from onServiceConnected.
		if (!serviceBound) {
			// Bind to the service
			bindRequested = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Looks up the seek bar again on every call, since onStop clears it. The seek bar and its
	 * listener are active only for this playlist. For any other playlist, the controls are reset
	 * to a stopped, "no track" look.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

		boolean playingThisPlaylist = false;
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				playingThisPlaylist = true;
			}
		}
		if (playingThisPlaylist) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no title view has been looked up yet, or no
				// status text exists, or it still reads "no track". A title shown from a broadcast
				// is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// update once a second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only drags by the user seek the service. The clock follows the drag even when
			// another playlist is playing, but the service is not moved then.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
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
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			showCurrentTimeView();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * In SEQUENTIAL mode the indicator uses activeControlColor. In SHUFFLE mode it uses
	 * defaultControlColor and keeps its current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageView indicatorShuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleView != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicatorShuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeControlColor;
					break;
				case SHUFFLE:
					color = defaultControlColor;
					break;
				default:
					indicatorShuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeControlColor;
					break;
			}
			indicatorShuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. The other modes use the plain repeat icon. OFF is
	 * tinted with activeControlColor, while ONE_TRACK and ALL_TRACKS end up with
	 * defaultControlColor from the filter applied last.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeatView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					indicatorRepeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeControlColor;
					break;
				case ONE_TRACK:
					indicatorRepeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultControlColor;
					break;
				case ALL_TRACKS:
					indicatorRepeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = defaultControlColor;
					break;
				default:
					indicatorRepeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeControlColor;
					break;
			}
			indicatorRepeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing this playlist. Otherwise the play button
		// shows, even if another playlist is playing.
		boolean isMatchedAndPlaying = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isMatchedAndPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isMatchedAndPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the title view is missing, so the receivers and
		// onSaveInstanceState still see the latest text.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	private void showToast(String message) {
		if (message == null || message.length() <= 0) return;

		// A single Toast is reused, so quick taps on shuffle or repeat replace the message rather
		// than queuing several.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Records the operation and index, then asks for external storage write access. If access is
	 * already granted, the sound is set at once and the pending fields are cleared. Otherwise the
	 * result arrives in onRequestPermissionsResult with the operation as the request code.
	 */
	private void requestRingtonePermission(int operation, int index) {
		pendingPermissionTrack = operation;
		pendingPermissionType = index;
		if (ContextCompat.checkSelfPermission(Audioplayer_1588165654_28adac9eb8.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audioplayer_1588165654_28adac9eb8.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After an earlier refusal, an explanation dialog is shown first. OK requests the
				// permission, while cancel or dismissal clears the pending operation.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audioplayer_1588165654_28adac9eb8.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionTrack);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionTrack = -1;
										pendingPermissionType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionTrack = -1;
								pendingPermissionType = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audioplayer_1588165654_28adac9eb8.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, operation);
			}
		} else {
			// Operation codes map to ringtone, notification sound and alarm. An unknown code sets
			// nothing but still clears the pending fields.
			switch (operation) {
				case 1:
					setItemAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionTrack = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Stores the operation and index, then offers the system write-settings screen for this
	 * package. onActivityResult resumes with request code 50, and declining clears the pending
	 * fields.
	 */
	private void requestWriteSettingsPermission(int operation, int index) {
		// defer ringtone permission request until permission write settings has been granted
		pendingPermissionTrack = operation;
		pendingPermissionType = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent manageWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								manageWriteSettingsIntent.setData(Uri.parse("package:" + "net.ixlerel.dev28822.app708857"));
								startActivityForResult(manageWriteSettingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionTrack = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionTrack = -1;
						pendingPermissionType = -1;
					}
				});
	}

	/**
	 * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for ringtones. Each failure shows a toast and stops. Only an item that passes
	 * them all is sent to SetRingtoneService with its folder and type.
	 */
	private void setItemAsRingtone(int index, int ringtoneType) {
		boolean isMounted = isExternalStorageMounted();
		if (!isMounted) {
			String errorMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = null;

		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				selectedItem = playlist.getItem(index);
			}

			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					String errorMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
					Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					String errorMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM", selectedItem);
				intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				String errorMsg = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			}
		} else {
			String errorMsg = getString(R.string.error_no_playlist);
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The same listener serves both buttons, and the which argument tells OK from Cancel.
	 * Dismissing by back or outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String question,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Audioplayer_1588165654_28adac9eb8.this)
				.setMessage(question)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the main handler. There, the
	 * progress dialog is removed, the fields are filled, the scroll is reset and the details
	 * dialog is shown, whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final LookupResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentBadHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, LookupResult result) {
		String shoutcastText;
		// Only a real lookup result adds stream details. An empty result gives just the item title
		// and no status block.
		if (result != null && result != LookupResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title goes below the item title after a blank line. For example,
			// "Radio X" with song "Tune" becomes "Radio X", an empty line, then "Tune".
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + result.getSongTitle()
					: item.title;
			// A non-zero status reads as online, zero as offline. It is followed by the listener
			// counts, peak, maximum and bitrate, each on its own line.
			shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections
		// for every lookup.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void startRefreshAnimation() {
		// With the menu item present, the spinner shows at once and the pending flag is cleared.
		// Otherwise the request is recorded and onCreateOptionsMenu replays it.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerActive = false;
		} else {
			refreshSpinnerActive = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerActive = false;
	}

	private boolean isDifferentBadHtml(final String location) {
		// A null location counts as not different, so it never triggers a lookup.
		return location != null && !location.equals(lastBadHtml);
	}

	private void savePlaylist() {
		Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8.PlaylistManager.action.SAVE", null, this, Audioplayer_1588165654_28adac9eb8_PlaylistManager.class);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588165654_28adac9eb8_playlist.json");
		// The manager takes the list from its static slot, so the playlist is published there
		// before the SAVE service starts.
		Audioplayer_1588165654_28adac9eb8_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8.PlaylistManager.action.LOAD", null, this, Audioplayer_1588165654_28adac9eb8_PlaylistManager.class);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588165654_28adac9eb8_playlist.json");
		// The manager is given the file name and the maximum age. It answers with a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named preferences file, apart from the activity's
		// own preferences used for the list scroll.
		SharedPreferences prefs = this.getSharedPreferences("net.ixlerel.dev28822.app708857.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing value gives OFF. valueOf throws if the stored string is not a RepeatMode
			// name.
			String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(repeatMode);
		}
		return null;
	}

	/**
	 * Applies the mode to the service, then the local playlist, then the indicator, then stores it
	 * with a synchronous commit, so getRepeatMode sees it at once. A toast shows only when a
	 * message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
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
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing value gives SEQUENTIAL. valueOf throws if the stored string is not a
			// ShuffleMode name.
			String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(shuffleMode);
		}
		return null;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reorders the local list immediately. Turning it off only changes
			// the mode field.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			boolean ordinaryShuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
			servicePlaylist.shuffleMode = shuffleMode;
			if (ordinaryShuffle) {
				boolean playlistJustLoaded = false;
				if (playlist != null) {
					// The service copy is shuffled only when hasSameOrder reports a different
					// order from the local list, or when there is no local list.
					playlistJustLoaded = !servicePlaylist.hasSameOrder(playlist);
				} else {
					playlistJustLoaded = true;
				}
				if (playlistJustLoaded) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Scrolls to the row index saved by saveListScroll, or to the top when none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int mListIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(mListIndex);
			}
		}
	}

	private void saveListScroll() {
		int mListIndex;

		if (layoutManager != null) {
			// NO_POSITION, when no row is fully visible, is stored as 0. The playback state name
			// and current index are stored next to it when a playlist exists.
			mListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (mListIndex == RecyclerView.NO_POSITION) mListIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", mListIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
}
