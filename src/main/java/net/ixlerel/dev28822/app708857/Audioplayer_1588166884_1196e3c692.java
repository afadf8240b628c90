/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next and seek controls.
 * Playback runs in a bound AudioService: buttons and menu entries send it intents through
 * startService, and its state comes back as local broadcasts to AudioServiceReceiver. The playlist
 * is either built directly from resource arrays, or loaded and expanded by the PlaylistManager
 * service, which stores the result as its static current playlist and then broadcasts. onCreate
 * sets up views and starts a load; onStart binds AudioService and AudioCacheService and registers
 * three receivers; onStop saves the playlist, unbinds and unregisters. Shuffle and repeat modes
 * persist in shared preferences and are applied to both the UI playlist and the service's
 * playlist.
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
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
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
 * Acts as the click listener for the transport buttons and as both adapter callbacks, so item taps
 * and context-menu building for list rows all land on this activity's methods.
 */
public class Audioplayer_1588166884_1196e3c692 extends AndromoActivity
                                      implements View.OnClickListener,
                                                 PlaylistAdapter.ItemClickListener,
                                                 PlaylistAdapter.ContextMenuListener {
	private LocalBroadcastManager localBroadcastManager;
	private Audioplayer_1588166884_1196e3c692.AudioServiceReceiver audioServiceReceiver;
	private Audioplayer_1588166884_1196e3c692.SetRingtoneReceiver setRingtoneReceiver;
	private Audioplayer_1588166884_1196e3c692.PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * UI-side playlist. When the service already holds the same playlist, onServiceConnected
	 * replaces this reference with the service's instance, so both sides then share one object and
	 * later index or mode changes reach the service directly.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy; it can be
	 * null before the first connection, so every use checks it first.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Records that refresh progress was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays showRefreshItem when this is set, and it is saved across
	 * recreation.
	 */
	private boolean progressWhenReady;
	private static boolean flagEnabled = true;
	/**
	 * Cancelled and cleared in onStop so a background cache sync cannot touch the adapter after
	 * the activity stops.
	 */
	private Audioplayer_1588166884_1196e3c692.CacheSyncTask cacheTask;
	private AudioCacheService audioCacheService;

	/**
	 * The value -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and it is
	 * later passed to AppInfo.getAppName when building fallback share text.
	 */
	int accentColor = -1;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist can be
	 * expanded from remote sources.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist's resource arrays allow expansion; controls saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * True while the track info content dialog is open; saved in instance state so a rotation can
	 * restore the dialog and skip the playlist age limit.
	 */
	boolean showingTrackInfo;

	/**
	 * The trackInfo fields hold the texts for the content dialog; showTrackInfo fills them,
	 * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared by hasNewBadHtml against a stream URI; read from and written to instance state
	 * under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	private boolean retainingConfig;
	/**
	 * Request to start track 0 once both the playlist and the service are ready; onCreate always
	 * resets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none. It is
	 * consumed once, by refreshAdapter or onServiceConnected, whichever finds both playlist and
	 * service present.
	 */
	private int autoPlayTrackIndex = -1;
	private TextView trackTitleView;
	/**
	 * Starting tint for the transport icons until applyToolbarColors replaces it with a theme or
	 * swatch text color.
	 */
	private int primaryTint = -536870913;
	private int secondaryTint = -536870913;
	/**
	 * Item whose info lookup is in progress; a non-null value is saved as a parcelable so onCreate
	 * can tell that the lookup was interrupted.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info lookup (metadata, asset or file task); cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	private int toolbarColor;
	/**
	 * Vertical scroll of the description in the info dialog, saved and restored so rotation keeps
	 * the reading position.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	private boolean cacheServiceBound = false;

	/**
	 * Connection for AudioCacheService; on connect it switches the service to the shared cache
	 * file and then merges this activity's own cache file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
		                               IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// Switching first makes audio_cache.dat the active cache, so the following merge moves
			// the per-activity records into it.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audioplayer_1588166884_1196e3c692_cache.dat");
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;

			pendingCacheItem = null;
		}
	};
	private CacheSession pendingCacheItem;
	/**
	 * Guards onStart against a second bindService while a bind requested by onStart or playTrack
	 * is still pending; onStop resets it together with serviceBound.
	 */
	private boolean bindPending = false;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the live playback state, returning Boolean true when any record changed so
	 * onPostExecute redraws the list. The activity field has no null check in doInBackground, so
	 * it must be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audioplayer_1588166884_1196e3c692 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Both a playlist and a bound cache service are required; otherwise the task ends with
			// false and the list is not redrawn.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean changed = false;
				// Settings are read once per run, so a setting changed mid-run applies only to the
				// next run.
				boolean allowCache = CacheSettings.isCacheEnabled();
				boolean allowAutoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// The current item only matters when the service is playing this very
					// playlist; otherwise AudioItem.empty() is compared instead of null.
					boolean isUsingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem currentItem = isUsingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int nItems = activity.playlist.size();

					// isCancelled is checked on every iteration so cancel(true) from onStop stops
					// the loop at the next item.
					for (int i = 0; i < nItems && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String key = item.uri;
						boolean itemIsCurrent = item.isSameAs(currentItem);

						// Only items that already have a cache record are checked; items never
						// cached are left alone.
						if (activity.audioCacheService.isItemLoaded(key)) {

							boolean save = false;

							CacheItem cacheItem = activity.audioCacheService.getItem(key);

							// A record flagged as cached stays valid only when caching is enabled,
							// it has a file name and that file exists; if any check fails the flag
							// is cleared and the record counts as changed.
							if (cacheItem.cached) {
								boolean isValid = false;

								if (allowCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String cacheFile = activity.audioCacheService.getItemPath(key);
									File cache = new File(cacheFile);
									isValid = cache.exists();
								}

								if (!isValid) {
									activity.audioCacheService.setItemFlag(key, false);
									save = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// item was previously downloaded
								boolean isValid = false;

								if (allowCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String cacheFile = activity.audioCacheService.getItemPath(key);
									File cache = new File(cacheFile);
									isValid = cache.exists();
								}

								if (isValid) {
									activity.audioCacheService.setItemFlag(key, true);
								} else {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
								}
								save = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items start downloading only when auto download is enabled
							// and the item is downloadable and not a live stream.
							if (allowAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!isUsingPlaylist || !itemIsCurrent) {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
									save = true;
								}
							}

							if (save) {
								changed = true;
							}
						}

						// caching status of the current item follows the audio service
						if (isUsingPlaylist && itemIsCurrent) {
							if (activity.audioService.isPlaying()) {
								changed = true;
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								changed = true;
								activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
							}
						}
					}
				} else {
					// Without a bound audio service only the file validation steps run; there is
					// no status syncing or auto download.
					int nItems = activity.playlist.size();

					for (int i = 0; i < nItems && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String key = item.uri;

						if (activity.audioCacheService.isItemLoaded(key)) {

							boolean save = false;

							CacheItem cacheItem = activity.audioCacheService.getItem(key);
							if (cacheItem.cached) {
								boolean isValid = false;

								if (allowCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String cacheFile = activity.audioCacheService.getItemPath(key);
									File cache = new File(cacheFile);
									isValid = cache.exists();
								}

								if (!isValid) {
									activity.audioCacheService.setItemFlag(key, false);
									save = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isValid = false;

								if (allowCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String cacheFile = activity.audioCacheService.getItemPath(key);
									File cache = new File(cacheFile);
									isValid = cache.exists();
								}

								if (isValid) {
									activity.audioCacheService.setItemFlag(key, true);
								} else {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
								}

								save = true;
							}

							if (save) {
								changed = true;
							}
						}
					}
				}

				// Boxed because the task is a raw AsyncTask; onPostExecute casts the result back.
				return Boolean.valueOf(changed);
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}

			return Boolean.valueOf(false);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Every path of doInBackground returns a Boolean, so this cast holds.
			boolean changed = ((Boolean) result).booleanValue();

			// A cancelled task or an unchanged cache leaves the adapter untouched.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Permission type 1, 2 or 3 (ringtone, notification, alarm) and the playlist index of the
	 * chosen item. They travel across the asynchronous dialogs, the settings screen and the
	 * permission callback; -1 in either field means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionValue = -1;
	
	/**
	 * Second step of the set-as-sound chain. If WRITE_EXTERNAL_STORAGE is missing it asks for it,
	 * with a rationale dialog first when the system advises one, using the permission type as
	 * request code so onRequestPermissionsResult can map the answer back. If already granted it
	 * applies the sound at once.
	 */
	private void handleStoragePermission(int permissionType, int menuIndex) {
		this.pendingPermissionType = permissionType;
		this.pendingPermissionValue = menuIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously*
				String message = 
						getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClickListener =
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK requests the permission; Cancel and any other button drop the pending
						// request.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audioplayer_1588166884_1196e3c692.this,
									new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionValue = -1;
							break;

						default:
							pendingPermissionType = -1;
							pendingPermissionValue = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener =
						new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionValue = -1;
					}
				};

				// The dialog returns immediately; the outcome arrives later through the listeners,
				// so the pending fields carry the item index onward.
				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		} else {
			// permission already granted
			switch (permissionType) {
			// Type numbers match the context menu group ids: 1 ringtone, 2 notification, 3 alarm;
			// other values do nothing.
			case 1:
				setAsRingtoneOrSound(menuIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setAsRingtoneOrSound(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setAsRingtoneOrSound(menuIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			
			// Cleared after the synchronous path because no callback will follow.
			pendingPermissionType = -1;
			pendingPermissionValue = -1;
		}
	}

	/**
	 * Asks the PlaylistManager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver. Example: 24 hours is 1 × 60 × 60 × 24 × 1000 = 86,400,000 ms.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent playlistManagerIntent =
				new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.action.LOAD",
						   null,
						   Audioplayer_1588166884_1196e3c692.this,
						   Audioplayer_1588166884_1196e3c692_PlaylistManager.class);
		playlistManagerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
									   "Audioplayer_1588166884_1196e3c692_playlist.json");
		playlistManagerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistManagerIntent);
	}

	/**
	 * Visibility the blinker applies on its next run; flipped after each run.
	 */
	private boolean statusVisible = false;

	/**
	 * Feature switches checked when building the row context menu, handling its choices and
	 * building the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	// blinks the current time while playback is paused
	private BlinkController statusBlinker = new BlinkController(new Runnable() {

		@Override
		public void run() {
			// Each run applies the current visibility and then flips it, so repeated runs
			// alternate between visible and invisible.
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});
	/**
	 * Created with the activity on the main thread and used to post dialog work there from task
	 * callbacks.
	 */
	private final Handler uiHandler = new Handler();
	private int screenRotation = -1;

	/**
	 * Applies the mode to the UI playlist and the service playlist, shuffling each when the mode
	 * is SHUFFLE, then updates the icon, persists the choice and shows an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}

		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle = true;
				if (playlist != null) {
					// A second shuffle is skipped when the service list already has the same order
					// as the UI list, so the two lists do not get shuffled independently when they
					// match.
					if (serviceList.hasSameOrder(playlist)) {
						reshuffle = false;
					}
				}

				if (reshuffle) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name; loadShuffleMode reads it back with valueOf. commit writes
				// synchronously, so the value is on disk before the toast shows.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private Toast toast = null;

	/**
	 * A single Toast is reused and its text replaced, so quick repeated toggles update one toast
	 * instead of queueing several.
	 */
	private void showToast(String toastText) {
		if (toastText == null || toastText.length() == 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this,
					       "",
					       Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(toastText);
			toast.show();
		}
	}
	
	/**
	 * Sends the mode to the service first, then to the UI playlist, redraws the icon and persists
	 * REPEAT_MODE the same way setShuffleMode persists its mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * True only when the service and playlist both exist and the service's list is the same
	 * playlist; broadcasts, seeks and previous/next requests are ignored or handled locally when
	 * this is false.
	 */
	private boolean isServicePlayingThisPlaylist() {
		boolean isPlaylist = audioService != null && playlist != null
							 && playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlaylist;
	}

	/**
	 * On connect: redraw the controls, resume the blinker when paused on this list, reconcile the
	 * two playlists, consume any pending auto-play and redraw the mode icons from the stored
	 * settings.
	 */
	private ServiceConnection serviceConnection =  new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
		                               IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isServicePlayingThisPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (statusBlinker != null) {
					statusBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						// Adopting the service's instance means later changes to the UI playlist
						// act on what the service is playing.
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// give list to service from UI
					audioService.setPlaylist(playlist);

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play only starts when the service is stopped, or paused on a different
				// list. Example: if the service is paused on this same list, the paused track is
				// kept and nothing new starts.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
				// An explicit index wins over pendingAutoPlay, and both are cleared even when
				// playback was not started, so the request runs once at most.
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					if (canAutoPlay) {
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}

			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon(shuffleMode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * SEQUENTIAL shows the shuffle icon in the secondary tint; SHUFFLE keeps the current drawable
	 * and uses the primary tint. A null icon view makes this a no-op.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int tint;
			switch (shuffleMode) {
			case SEQUENTIAL:
				Drawable drawable = getResources().getDrawable(
												R.drawable.ic_shuffle_black_24dp);
				shuffleIcon.setImageDrawable(drawable);
				tint = secondaryTint;
				break;
			case SHUFFLE:
				tint = primaryTint;
				break;
			default:
				Drawable drawable1 = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				shuffleIcon.setImageDrawable(drawable1);
				shuffleIcon.setColorFilter(secondaryTint, Mode.SRC_IN);
				return;
			}

			shuffleIcon.setColorFilter(tint, Mode.SRC_IN);
		}
	}
	
	/**
	 * Sets the repeat drawable and tint for the mode. The setColorFilter at the end replaces the
	 * colorPrimary filter set for ALL_TRACKS, so ONE_TRACK and ALL_TRACKS both end in primaryTint
	 * and differ only by drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int tint;
			switch (repeatMode) {
			case OFF:
				Drawable drawable = getResources().getDrawable(
												R.drawable.ic_repeat_black_24dp);
				repeatIcon.setImageDrawable(drawable);
				tint = secondaryTint;
				break;
			case ONE_TRACK:
				Drawable drawable1 = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
				repeatIcon.setImageDrawable(drawable1);
				tint = primaryTint;
				break;
			case ALL_TRACKS:
				Drawable drawable2 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				repeatIcon.setImageDrawable(drawable2);
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				tint = primaryTint;
				break;
			default:
				Drawable drawable3 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				repeatIcon.setImageDrawable(drawable3);
				repeatIcon.setColorFilter(secondaryTint, Mode.SRC_IN);
				return;
			}
			repeatIcon.setColorFilter(tint, Mode.SRC_IN);
		}
	}

	/**
	 * Stored preference first. loadShuffleMode returns null only when there are no preferences,
	 * and only then does the playlist, the service or SEQUENTIAL decide.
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

	/**
	 * Shows exactly one of play or pause. playing counts only when the service plays this list.
	 * Example: with playing true but another list playing, the play button is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isServicePlayingThisPlaylist();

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

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when sourceInfo is non-null and differs from lastBadHtml both by reference and by
	 * content; a null lastBadHtml with a non-null source gives true.
	 */
	private boolean hasNewBadHtml(String sourceInfo) {
		boolean newHtml = sourceInfo != null
				&& lastBadHtml != sourceInfo
				&& !sourceInfo.equals(lastBadHtml);

		return newHtml;
	}
	
	/**
	 * Checks mounted storage, a playlist, a valid index, a non-live item and, for ringtones,
	 * telephony support, then starts SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type. Each failed check shows a long toast instead.
	 */
	private void setAsRingtoneOrSound(int itemIndex, int ringtoneType) {

		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Audioplayer_1588166884_1196e3c692.this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
									       Toast.LENGTH_LONG).show();

						return;
					}

					if (!hasTelephony() &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// cannot set ringtone on wifi only devices
						Toast.makeText(Audioplayer_1588166884_1196e3c692.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();

						return;
					}

					Intent ringtoneIntent
							= new Intent(Audioplayer_1588166884_1196e3c692.this,
					                     SetRingtoneService.class);
					ringtoneIntent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE",
					                        ringtoneType);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(Audioplayer_1588166884_1196e3c692.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audioplayer_1588166884_1196e3c692.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audioplayer_1588166884_1196e3c692.this,
					getString(R.string.unable_to_set_no_external_storage,
								getRingtoneTypeName(ringtoneType)),
				       Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false,
	 * which hides and refuses the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		else
			return false;
	}

	/**
	 * From Android M the app needs an explicit write-settings grant; on older versions it is
	 * treated as always allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings; any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
		
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
		
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
		
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * First step of the set-as-sound chain when settings cannot be written. It stores the pending
	 * request and asks the user; OK opens the system write-settings screen for this package with
	 * PERMISSION_REQUEST_CODE, and onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(final int menuGroupId, final int itemIndex) {

		this.pendingPermissionType = menuGroupId;
		this.pendingPermissionValue = itemIndex;

		// Show a dialog explaining the permission
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClickListener =
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.ixlerel.dev28822.app708857"));
						startActivityForResult(intent, PERMISSION_REQUEST_CODE);
					break;
	
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionValue = -1;
						break;

					default:
						pendingPermissionType = -1;
						pendingPermissionValue = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener =
				new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionValue = -1;
			}
		};

		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Request code matched in onActivityResult to recognise the return from the write-settings
	 * screen.
	 */
	private static final int PERMISSION_REQUEST_CODE = 50;
	
	/**
	 * statusText is kept even when the view is missing, because it is saved in instance state and
	 * compared with the no_track text elsewhere.
	 */
	private void setTrackTitle(String newText) {
		statusText = newText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newText);
		}
	}
	
	/**
	 * Moves the UI playlist to the index, looks the item up through the adapter, and with a
	 * connected service hands over the playlist and sends a play intent carrying TRACK_INDEX. With
	 * no service or no item, only the UI index changes.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// recyclerView is set in onCreate, so it is assumed non-null here.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}

		if (audioItem != null) {
			// load internal player with given track and play it

			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent playIntent =
						new Intent(audioService.getPlayAction(),
								   null,
								   Audioplayer_1588166884_1196e3c692.this,
								   audioService.getClass());
				playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);

				// track title view must be obtained again
				trackTitleView = null;

				// If not bound, binding with the play intent lets onServiceConnected redraw the
				// controls; if bound, they are redrawn at once.
				if (serviceBound == false) {
					bindPending = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}

			return;
		}

		return;
	}
	
	/**
	 * A swatchTextColor of -1 selects the toolbar theme's default text color. The secondary tint
	 * is the theme's inactive variant of the primary one. Primary goes to the play, pause, prev
	 * and next icons and the time and title labels; secondary goes to the shuffle and repeat
	 * indicators.
	 */
	private void applyToolbarColors(int swatchTextColor) {
		if (swatchTextColor == -1 ) {
			// use the default text color of the toolbar theme
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryTint = defaultTextColor;
			}
		} else {
			// use the primary/title color from the swatch
			primaryTint = swatchTextColor;
		}

		// Without a toolbar theme the secondary tint simply equals the primary.
		secondaryTint = primaryTint;

		// now get the secondary text color
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int defaultTextColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryTint);
			secondaryTint = defaultTextColor;
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(primaryTint, Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(primaryTint, Mode.SRC_IN);
		}

		TextView trackLabel = (TextView) findViewById(R.id.track_title);
		if (trackLabel != null) {
			trackLabel.setTextColor(primaryTint);
		}

		trackLabel = (TextView) findViewById(R.id.time_current);
		if (trackLabel != null) {
			trackLabel.setTextColor(primaryTint);
		}

		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(primaryTint, Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(primaryTint, Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(secondaryTint, Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(secondaryTint, Mode.SRC_IN);
		}

		trackLabel = (TextView) findViewById(R.id.time_total);
		if (trackLabel != null) {
			trackLabel.setTextColor(primaryTint);
		}
	}
	
	/**
	 * Looks the view up lazily and caches it; onStop does not clear this cache, unlike
	 * trackTitleView.
	 */
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTimeText(String totalTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(totalTime);
		}
	}
	
	/**
	 * Looks the seek bar up again on every call. When the service plays this list, it enables the
	 * bar, sets max to the duration, shows position and total time, restarts the one-second
	 * updater while playing and attaches the seek listener. Otherwise it resets everything to 0:00
	 * and no_track and redraws the list.
	 */
	private void refreshPlaybackUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isServicePlayingThisPlaylist()) {

			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {

				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when there is no title view yet, no text, or the
				// no_track text, so a title already set by a broadcast is kept.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				String trackDuration = "0:00";

				int currentPosition = audioService.getCurrentPosition();
				// A position of -1 means unknown and is shown as 0 and 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress((int) currentPosition);

					trackDuration = TimeFormatter.format(currentPosition);
					setCurrentTimeText(trackDuration);
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int totalDuration = audioService.getDuration();
				if (totalDuration != -1) {
					trackDuration = TimeFormatter.format(totalDuration);
					setTotalTimeText(trackDuration);
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {

					// Starts the once-a-second progress cycle that progressUpdater keeps alive
					// while playback lasts.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
													  boolean fromUser) {
							// Only user drags seek; programmatic setProgress calls have fromUser
							// false. The time label follows the drag even when the service is on
							// another list.
							if (fromUser && audioService != null) {

								if (isServicePlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}

								String timeText = TimeFormatter.format(progress);
								setCurrentTimeText(timeText);
							}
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

			// Stops the blinker and leaves the current time visible while nothing plays from this
			// list.
			startStatusBlink();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * With the refresh item present, expanding its action view shows progress; without it, the
	 * request is remembered in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		boolean progress = true;
		if (refreshMenuItem != null) {
			progress = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		progressWhenReady = progress;
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Stops blinking and forces the current time visible; called when playback starts or stops and
	 * when the controls are reset.
	 */
	private void startStatusBlink() {
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing. The cycle ends when playback
	 * stops, when the service reference is gone, or when onStop nulls seekBar.
	 */
	private Runnable progressUpdater =  new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress((int) position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// -1 is passed as is; ProgressBar clamps it to the bar's minimum.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {

						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds an empty playlist shell with name, modes and owner class, publishes it as the
	 * manager's current playlist, then sends EXPAND with the resource array ids and the JSON file
	 * name to save to. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist() {

		Intent playlistManagerIntent =
				new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audioplayer_1588166884_1196e3c692_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.name = "Audioplayer_1588166884_1196e3c692/playlist_18";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;

		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		pe.shuffleMode = shuffleMode;

		Playlist.RepeatMode repeatMode = getRepeatMode();
		pe.repeatMode = repeatMode;

		pe.ownerClassName = getClass().getName(); // set list ID

		// Must be set before startService so the manager finds the shell when it handles EXPAND.
		Audioplayer_1588166884_1196e3c692_PlaylistManager.setCurrentPlaylist(pe.build()); // set playlist that will be used
		playlistManagerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1588166884_1196e3c692_track_files);
		playlistManagerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1588166884_1196e3c692_track_titles);
		playlistManagerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1588166884_1196e3c692_track_descriptions);
		playlistManagerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1588166884_1196e3c692_track_types);
		playlistManagerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
						"Audioplayer_1588166884_1196e3c692_playlist.json");
		playlistManagerIntent.putExtra(
				"net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(playlistManagerIntent);

		showRefreshItem();
	}

	/**
	 * The first call creates the PlaylistAdapter with this activity as context and both listeners;
	 * later calls only swap its playlist. It then restores the scroll position and, if the service
	 * is connected, consumes pending auto-play by the same rule as onServiceConnected; otherwise
	 * the request waits for the connection.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
			                                            this,
			                                            this,
			                                            playlist,
			                                            R.layout.audio_list_row_audioplayer_1588166884_1196e3c692));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {

			if (autoPlayTrackIndex >= 0) {

				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {

				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}

				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; separate from getPreferences,
	 * which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs
				= getSharedPreferences("net.ixlerel.dev28822.app708857.AudioActivity",
		                               MODE_PRIVATE);
		return prefs;
	}

	/**
	 * A missing key yields SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {

		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleName =
					prefs.getString("PLAYLIST_MODE",
					                Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(shuffleName);
		}

		return result;
	}

	/**
	 * A missing key yields OFF; an unknown stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {

		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatName =
					prefs.getString("REPEAT_MODE",
									Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatName);
		}

		return result;
	}

	/**
	 * Same fallback order as getShuffleMode, ending in OFF.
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
	 * Scrolls to the saved first visible row, or row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, with NO_POSITION stored as 0, plus the playlist's
	 * playback state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastPosition == RecyclerView.NO_POSITION) {
				lastPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastPosition);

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
	 * Publishes this playlist as the manager's current one before sending SAVE, so the service
	 * writes this list to the JSON file.
	 */
	private void savePlaylist() {
		Intent playlistManagerIntent =
				new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.action.SAVE",
						null,
						Audioplayer_1588166884_1196e3c692.this,
						Audioplayer_1588166884_1196e3c692_PlaylistManager.class);
		playlistManagerIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
				"Audioplayer_1588166884_1196e3c692_playlist.json");

		Audioplayer_1588166884_1196e3c692_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistManagerIntent);
	}

	/**
	 * Carries the service's current track and playback state into newList, then makes newList the
	 * service's list. If the service has no list, newList is handed over directly. If the service
	 * list matches neither the UI list nor newList, nothing changes.
	 */
	private void mergeWithNewList(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();

				// A service list equal to the UI list skips the same-playlist check below; the track
				// index is carried over in both cases.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
				}

				// keep the track the service is currently on
				int trackIndex = serviceList.getCurrentIndex();
				if (trackIndex == -1 ||
						!AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						trackIndex = newList.indexOf(currentItem);
						if (trackIndex == -1) {
							trackIndex = newList.indexOfUri(currentItem.uri);
						}
					} else {
						trackIndex = -1;
					}
				}

				// -1 or an out-of-range index leaves newList's own current index unchanged.
				if (newList.isValidIndex(trackIndex)) {
					newList.setCurrentIndex(trackIndex);
				}

				newList.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1588166884_1196e3c692_activity_title);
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
	 * Routes control clicks by view id. Play hands the UI playlist to the service and starts its
	 * current index (0 without a playlist); pause and stop send their actions; previous and next
	 * go to the service when it plays this list and otherwise only move the UI index.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		final int viewId = view.getId();
		if (viewId == R.id.play) {
			// Play needs a connected service; before the first connection the tap does nothing.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent playIntent
						= new Intent(audioService.getPlayAction(),
				                     null,
				                     Audioplayer_1588166884_1196e3c692.this,
				                     audioService.getClass());
				int trackIndex;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				} else {
					trackIndex = 0;
				}
				playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				String event = getAnalyticsEventName();
				String label = getActivityTitleForAnalytics();
			}

			return;
		}

		if (viewId == R.id.pause) {

			if (audioService != null) {

				Intent playIntent
						= new Intent(audioService.getPauseAction(),
				                     null,
				                     Audioplayer_1588166884_1196e3c692.this,
				                     audioService.getClass());
				startService(playIntent);
			}

			return;
		}

		if (viewId == R.id.stop) {

			if (audioService != null) {

				Intent playIntent
						= new Intent(audioService.getStopAction(),
				                     null,
				                     Audioplayer_1588166884_1196e3c692.this,
				                     audioService.getClass());
				startService(playIntent);
			}

			return;
		}

		if (viewId == R.id.prev) {

			if (isServicePlayingThisPlaylist()) {

				Intent playIntent
						= new Intent(audioService.getPreviousAction(),
				                     null,
				                     Audioplayer_1588166884_1196e3c692.this,
				                     audioService.getClass());
				startService(playIntent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audioplayer_1588166884_1196e3c692.this,
					               R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			return;
		}

		if (viewId == R.id.next) {

			if (isServicePlayingThisPlaylist()) {

				Intent playIntent
						= new Intent(audioService.getNextAction(),
				                     null,
				                     Audioplayer_1588166884_1196e3c692.this,
				                     audioService.getClass());
				startService(playIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audioplayer_1588166884_1196e3c692.this,
					               R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			return;
		}

		// Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
		if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
				               getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
				               getString(R.string.audio_shuffle_is_off));
			}

			return;
		}

		if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, confirming each step with a
			// toast.
			switch (repeatMode) {
			case OFF:
				// change to one track
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							  getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				// change to all
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							  getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				// change to OFF
				setRepeatMode(Playlist.RepeatMode.OFF,
							  getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}

			return;
		}

		return;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
	}
	
	/**
	 * The item id carries the playlist index and the group id the action: 6 info, 1 to 3 sound
	 * types, 4 share, 11 to 19 download and playback actions. Id -1 goes straight to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int choice = item.getGroupId();

		// Stores the item and opens the progress dialog; onPrepareDialog starts the actual lookup.
		if (choice == 6) {
			// track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {

					pendingTrackItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_MODE);
				}
			}

			return true;
		}

		switch (choice) {

			// Write-settings permission comes first; once it is granted, handleStoragePermission
			// handles storage and then applies the sound.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						// permission is obtained when needed
						handleStoragePermission(1, item.getItemId());
					} else {
						requestWriteSettingsPermission(1, item.getItemId());
					}
				}

				return true;

			case 2:
				if (notificationEnabled) {
					// permission is obtained when needed
					if (canWriteSettings()) {
						handleStoragePermission(2, item.getItemId());
					} else {
						requestWriteSettingsPermission(2, item.getItemId());
					}
				}

				return true;

			case 3:
				if (alarmEnabled) {
					// permission is obtained when needed
					if (canWriteSettings()) {
						handleStoragePermission(3, item.getItemId());
					} else {
						requestWriteSettingsPermission(3, item.getItemId());
					}
				}

				return true;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					String shareText;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The share text lists title, album, artist and year, and adds the URI
							// for remote items.
							shareText = formatTrackText(audioItem);

							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										AppInfo.getAppName(this, accentColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(Audioplayer_1588166884_1196e3c692.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audioplayer_1588166884_1196e3c692.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				return true;

			// Download then play. It builds a PendingIntent for AudioService's play action with
			// the index, playlist id, manager prefix, optional title and a nested PendingIntent to
			// reload the playlist. That is handed to the bound cache service, or sent in a
			// DOWNLOAD intent with AUTOPLAY when unbound. Each PendingIntent gets its own code
			// from RequestCodes.next().
			case 11:
				// download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String itemTitle = audioItem.title;

							Intent playIntent =
									new Intent("net.ixlerel.dev28822.app708857.audio.action.PLAY",
											   null,
											   Audioplayer_1588166884_1196e3c692.this,
											   AudioService.class);
							playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
							playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null) {
								String playlistId = currentPlaylist.id;
								playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID", playlistId);
							}

							playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX",
									Audioplayer_1588166884_1196e3c692_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE", itemTitle);
							}
							Intent playlistLoadIntent =
									Audioplayer_1588166884_1196e3c692_PlaylistManager.createLoadIntent(
											this,
											"Audioplayer_1588166884_1196e3c692_playlist.json");
							playIntent.putExtra(
									"net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											this,
											RequestCodes.next(),
											playlistLoadIntent,
											0));
							PendingIntent pendingIntent
									= PendingIntent.getService(this,
									                             requestCode,
									                             playIntent,
									                             0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri,
												false,
												true,
												pendingIntent);

								} else {
									Intent startIntent
											= new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
											             null,
											             getApplicationContext(),
											             AudioCacheService.class);
									startIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI",
									                     audioItem.uri);
									startIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", true);
									startIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT",
					                                        pendingIntent);

									startService(startIntent);
								}

								String event = getAnalyticsEventName();
								String label = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Audioplayer_1588166884_1196e3c692.this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}

				return true;

			// Download only, with no autoplay; goes through a service intent when the cache
			// service is unbound.
			case 12:
				// download audio file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent startIntent
										= new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
										             null,
										             getApplicationContext(),
										             AudioCacheService.class);
								startIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI",
								                     audioItem.uri);
								startIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);

								startService(startIntent);
							} else {
								audioCacheService.downloadFile(audioItem.uri);
							}
						}
					}
				}

				return true;

			// Cancelling needs the bound cache service; otherwise the choice does nothing.
			case 13:
				// cancel download
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}

				return true;


			// Groups 14 and 15 both start the track through playTrack.
			case 14:
				playTrack(position);

				String event14 = getAnalyticsEventName();
				String label14 = getActivityTitleForAnalytics();

				return true;

			case 15:

				playTrack(position);

				String event15 = getAnalyticsEventName();
				String label15 = getActivityTitleForAnalytics();

				return true;

			// Pauses only when the service plays this list and the chosen row is its current
			// track.
			case 16:
				// pause if we are playing from this list and we have the track selected

				if (audioService != null && playlist != null) {
					boolean reallyPause =
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (reallyPause) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent playIntent
								= new Intent(audioService.getPauseAction(),
						                     null,
						                     Audioplayer_1588166884_1196e3c692.this,
										     audioService.getClass());
						startService(playIntent);
					}
				}

				return true;

			case 17:
				// stop playback if we are playing from this list and we have the track selected
				if (audioService != null && playlist != null) {
					boolean reallyStop = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					if (reallyStop) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						Intent stopIntent
								= new Intent(audioService.getStopAction(),
						                     null,
						                     Audioplayer_1588166884_1196e3c692.this,
						                     audioService.getClass());
						startService(stopIntent);
					}
				}

				return true;

			// Resets the chosen track: if it is playing from this list, the service seeks to 0; in
			// both branches the cached size is set to 0 when the cache service is bound. The list
			// is redrawn only when something changed.
			case 18:
				// reset playback position and cache entry of the track
				boolean playlistChanged = false;

				if (audioService != null && playlist != null) {
					boolean reallyStop = playlist.isSamePlaylist(audioService.getPlaylist())
										 && playlist.isCurrentIndex(position);
					if (reallyStop) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
						}

						playlistChanged = true;

					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);

							playlistChanged = true;
						}
					}
					if (playlistChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				return true;

			case 19:
				// delete downloaded file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent startIntent
									= new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DELETE",
									             null,
									             getApplicationContext(),
									             AudioCacheService.class);
							startIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI",
							                     audioItem.uri);

							startService(startIntent);
						} else {
							audioCacheService.deleteFile(audioItem.uri);
						}
					}
				}

				return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls stub, wires the click listeners and the list, restores saved state,
	 * reads the auto-play index from a fresh launch only, then either starts a playlist load for
	 * expandable lists or builds the list from resources directly, and finally sets volume keys,
	 * ads, rotation and tints.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1588166884_1196e3c692_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id from the inflated layout's own root instead of giving it a new
			// one.
			stub.setInflatedId(View.NO_ID);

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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Set the LayoutManager that this RecyclerView will use.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}

		boolean restoreDialog = false;

		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means an info lookup was interrupted by recreation.
			restoreDialog = pendingTrackItem != null;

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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Read only on a fresh start, so a rotation does not trigger auto-play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// Only autoPlayTrackIndex can start playback from here; pendingAutoPlay always starts out
		// false.
		pendingAutoPlay = false;

		// While the manager is already loading or expanding, no new request is sent; the running
		// one answers by broadcast, and the progress item shows only while expanding.
		if (!Audioplayer_1588166884_1196e3c692_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1588166884_1196e3c692_track_types,
					R.array.Audioplayer_1588166884_1196e3c692_track_files);

			if (playlistExpandable) {
				// activate autorefresh
				needRefreshAction = true;

				boolean hasDialog = showingTrackInfo || restoreDialog;
				long maxAge;
				// With a dialog to restore, maxAge 0 is sent; otherwise 86,400,000 ms.
				if (hasDialog) {
					maxAge = 0; // ignore age limit
				} else {
					maxAge = 1 * 60 * 60 * 24 * 1000; // 24 hours in milliseconds
				}

				startPlaylistLoad(maxAge);
			} else {
				// A list that cannot be expanded is built synchronously and shown at once, with no
				// manager round trip.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.name = "Audioplayer_1588166884_1196e3c692/playlist_18";

				pe = pe.fromResources(this,
						R.array.Audioplayer_1588166884_1196e3c692_track_files,
						R.array.Audioplayer_1588166884_1196e3c692_track_titles,
						R.array.Audioplayer_1588166884_1196e3c692_track_descriptions,
						R.array.Audioplayer_1588166884_1196e3c692_track_types);
				pe.source = Playlist.PlaylistSource.AUTOMATIC;

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				pe.shuffleMode = shuffleMode;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				pe.repeatMode = repeatMode;

				pe.ownerClassName = getClass().getName(); // set list ID

				playlist = pe.build();

				refreshAdapter();
			}
		} else {
			// After recreation both flags come from saved state; only a fresh start computes them
			// again.
			if (savedInstanceState == null) {
				// activate autorefresh
				playlistExpandable
								= needRefreshAction
								= Playlist.isExpandable(
										this,
										R.array.Audioplayer_1588166884_1196e3c692_track_types,
										R.array.Audioplayer_1588166884_1196e3c692_track_files);
			}

			if (Audioplayer_1588166884_1196e3c692_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// make the volume keys control our app
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout mainAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, mainAdLayout);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

		// -1 requests the theme's default text color until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		LinearLayout mainAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, mainAdLayout);
	}

	/**
	 * Stops any info lookup so its callback finds no pending item; unbinding and receivers are
	 * handled earlier, in onStop.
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

	@Override
	public void onItemClick(int itemIndex) {
		// Negative indexes do nothing.
		if (itemIndex < 0) {
			return;
		}

		playTrack(itemIndex);

		String event = getAnalyticsEventName();
		String label = getActivityTitleForAnalytics();
	}

	/**
	 * Group ids used here must match the switch in onContextItemSelected, and the index goes in as
	 * the item id. The ringtone entry appears only on devices with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {

		if (playlist != null) {

			if (playlist.isValidIndex(itemIndex)) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(
							6,
							itemIndex,
							0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * The same listener serves OK and Cancel; callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Dialog ids: the info view and the progress shown while its data is fetched.
	 */
	private static final int DIALOG_CONTENT_MODE = 2;
	private static final int DIALOG_TRACK_INFO_MODE = 3;

	/**
	 * The progress dialog's cancel stops the lookup and removes the dialog. The content dialog
	 * inflates the info view, keeps it in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and clears showingTrackInfo on OK or cancel.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		switch(id) {
			case DIALOG_TRACK_INFO_MODE:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cleanup runs only while a task exists; cancelling after the task
						// finished leaves the dialog to showTrackInfo.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_TRACK_INFO_MODE);
						}
					}
				});

				result = progressDialog;
				break;

			case DIALOG_CONTENT_MODE:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView
								= factory.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info);
						
				builder.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				result = builder.create();

				break;

			default:
				result = super.onCreateDialog(id);
		}

		return result;
	}

	/**
	 * Pins share to the action bar or removes it, keeps refresh only when needRefreshAction is
	 * set, and replays a progress request recorded before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Reset because the menu is being rebuilt; keeping the old item would point at a stale
		// menu.
		refreshMenuItem = null;
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		} else {
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The shuffle choices return false after applying the mode, so the superclass also sees them;
	 * the repeat choices count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean isHandled;

		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		switch (item.getItemId()) {
			// respond to menu item selection

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				isHandled = false;
				break;

				case R.id.shuffle_mode_on:
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, null);
					isHandled = false;
					break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					isHandled = true;
				} else {
					isHandled = false;
				}
				break;

				case R.id.repeat_mode_single:
					if (playlist != null) {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, null);
						isHandled = true;
					} else {
						isHandled = false;
					}
					break;

				case R.id.repeat_mode_all:
					if (playlist != null) {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, null);
						isHandled = true;
					} else {
						isHandled = false;
					}
					break;

			case R.id.stop: {
				isHandled = true;

				if (audioService != null) {
					Intent stopIntent
							= new Intent(audioService.getStopAction(),
					                     null,
					                     Audioplayer_1588166884_1196e3c692.this,
					                     audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			// Prefers the service's now-playing text plus the URI of a remote item; then the UI
			// playlist's current track; finally an app-name message when the text is still empty.
			case R.id.share: {
				isHandled = true;
				String currentTrackTitle = "";
				if (audioService != null && audioService.isPrepared()) {

					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 &&
							!text.equals(getString(R.string.no_track))) {

						currentTrackTitle = getString(R.string.listening_to, text);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {

						if (currentTrackTitle.length() > 0) {
							currentTrackTitle += " ";
						}

						currentTrackTitle += audioItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {

					AudioItem currentTrack = playlist.getCurrentItem();

					currentTrackTitle = formatTrackText(currentTrack);
				}

				if (currentTrackTitle.length() == 0) {
					currentTrackTitle = getString(R.string.listening_to,
												  AppInfo.getAppName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackTitle);

				startActivity(shareIntent);
				break;
			}

			case R.id.goto_current_track: {
				isHandled = true;

				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			}

			// Saves the scroll position before expanding so refreshAdapter can restore it when the
			// new list arrives.
			case R.id.refresh: {
				isHandled = true;

				saveListPosition();

				expandPlaylist();

				String event = getAnalyticsEventName();
				String label = getActivityTitleForAnalytics();

				break;
			}

			default:
			isHandled = false;
		}

		// The superclass is asked only when this method did not handle the item.
		return isHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause; retainingConfig is reset here after
	 * onRetainCustomNonConfigurationInstance sets it.
	 */
	@Override
	public void onPause() {

		super.onPause();

		saveListPosition();

		retainingConfig = false;
	}

	/**
	 * For the content dialog it fills each section, hiding its heading, rule and text when empty,
	 * and restores the description scroll. For the progress dialog it starts the lookup: metadata
	 * for live streams with a new URI, asset or file info otherwise; without a pending item it
	 * posts a runnable.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		TextView textView;
		View heading;
		View line;

		switch (id) {

			case DIALOG_CONTENT_MODE :
				if (showingTrackInfo && trackInfoView != null) {

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title;
						// An empty title is shown as the track_has_no_title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after layout, when the
								// description's height is known.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}

						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}

				break;

			case DIALOG_TRACK_INFO_MODE:
				if (pendingTrackItem != null) {
					final AudioItem itemForDialog = pendingTrackItem;
					// A live stream whose URI hasNewBadHtml rejects skips the network lookup and
					// shows the info without metadata.
					if (itemForDialog.type.isLiveStream()) {
						boolean hasNewBadHtml = hasNewBadHtml(itemForDialog.uri);

						if (hasNewBadHtml) {
							pendingTrackItem = itemForDialog;

							trackInfoTask = new MetadataTask(
									new Audioplayer_1588166884_1196e3c692$16(this, itemForDialog));
							trackInfoTask.execute(new String[] {itemForDialog.uri});
						} else {
							showTrackInfo(itemForDialog, LookupResult.empty());
						}
					} else {
						pendingTrackItem = itemForDialog;

						TrackInfoCallback listener =
								new Audioplayer_1588166884_1196e3c692$17(this, itemForDialog);

						if (itemForDialog.isAsset()) {
							trackInfoTask = new AssetInfoTask(listener);
							try {
								String assetPath = itemForDialog.uri;

								// Example: folder "tracks" and URI "a.mp3" open the asset
								// "tracks/a.mp3"; a null or empty folder uses the URI alone.
								if (playlist != null && playlist.folder != null &&
										!"".equals(playlist.folder)) {
									assetPath = playlist.folder + "/" + assetPath;
								}

								AssetFileDescriptor assetFileDescriptor =
										getAssets().openFd(assetPath);

								trackInfoTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
							} catch (IOException ioe) {
								ioe.printStackTrace();

								trackInfoTask = null;
								pendingTrackItem = null;

								if (uiHandler != null) {
									uiHandler.post(new Audioplayer_1588166884_1196e3c692$18(this, itemForDialog));
								}
							}
						} else {
							trackInfoTask = new FileInfoTask(listener);
							trackInfoTask.execute(new String[] {itemForDialog.uri});
						}
					}
				} else {
					if (uiHandler != null) {
						uiHandler.post(new Audioplayer_1588166884_1196e3c692$19(this));
					}
				}

				break;
		}
	}

	/**
	 * Clears the task and pending item at once, then on the UI thread closes the progress dialog,
	 * builds title and stream status texts from the lookup result, fills the info fields and opens
	 * the content dialog.
	 */
	void showTrackInfo(final AudioItem itemForDialog, final LookupResult metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {

					removeDialog(DIALOG_TRACK_INFO_MODE);

					String audioTitle;
					String shoutcastInfo;
					// Compared by identity with LookupResult.empty(); that result gives just the
					// item title and no status text.
					if (metadata != null && metadata != LookupResult.empty()) {
						String newline = System.getProperty("line.separator");

						String title = metadata.getSongTitle();
						// The song title goes after two line separators. Example: item title
						// "Morning Show" with song "Intro" becomes "Morning Show", a blank line,
						// then "Intro".
						if (title.length() > 0) {
							audioTitle = itemForDialog.title 
									+ newline + newline
									+ title;
						} else {
							audioTitle = itemForDialog.title;
						}

						// Online when status is non-zero, then current and unique listeners, peak,
						// maximum and bitrate, each on its own line.
						shoutcastInfo =
								getString(metadata.status != 0 ?
												R.string.metadata_status_online :
												R.string.metadata_status_offline) + newline
								+
								getString(R.string.metadata_current_listeners,
											metadata.currentListeners, metadata.uniqueListeners) + newline
								+
								getString(R.string.metadata_peak_listeners,
											metadata.peakListeners) + newline
								+
								getString(R.string.metadata_max_listeners,
											metadata.maxListeners) + newline
								+
								getString(R.string.metadata_bitrate,
											metadata.bitrate);
					} else {
						audioTitle = itemForDialog.title;
						shoutcastInfo = "";
					}

					trackInfoTitle = audioTitle;
					trackInfoShoutcast = shoutcastInfo;
					// Set to empty so their dialog sections are hidden.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = itemForDialog.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_CONTENT_MODE);
					hasNewBadHtml(itemForDialog.uri);
				}
			});
		}
	}

	/**
	 * Checks the submenu entry for the stored modes: shuffle off for SEQUENTIAL and on otherwise;
	 * repeat defaults to off unless ONE_TRACK or ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				int id = R.id.shuffle_mode_on;
				switch (shuffleMode) {
					case SEQUENTIAL:
						id = R.id.shuffle_mode_off;
						break;
				}
				
				item = subMenu.findItem(id);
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
				
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the permission types sent by handleStoragePermission. A grant applies the
	 * sound to the stored index; a denial does nothing. The pending fields are cleared in every
	 * case, including unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				
					setAsRingtoneOrSound(this.pendingPermissionValue,
										 RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtoneOrSound(this.pendingPermissionValue,
					                     RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case 3:
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

						setAsRingtoneOrSound(this.pendingPermissionValue,
						                     RingtoneManager.TYPE_ALARM);
					}
					break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermissionType = -1;
		pendingPermissionValue = -1;
	}

	/**
	 * After the write-settings screen returns, the chain continues to storage if the grant now
	 * exists and a request is still pending; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionValue != -1) {
					handleStoragePermission(pendingPermissionType, pendingPermissionValue);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionValue = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * For expandable lists: an EXPANDED status expands again and a SAVED one reloads the file with
	 * the 24-hour age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audioplayer_1588166884_1196e3c692_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(1 * 60 * 60 * 24 * 1000); // 24 hours in milliseconds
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

	/**
	 * Marks that a configuration change is under way; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;

		Object data = super.onRetainCustomNonConfigurationInstance();

		return data;
	}

	/**
	 * Keys mirror those read in onCreate. The description scroll is read from the live view only
	 * while the info dialog is showing, otherwise the last stored value stays.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {

				trackInfoScrollY = scroller.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);

		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds AudioService (PLAYER_TYPE 0) and AudioCacheService, registers
	 * the audio, ringtone and playlist receivers, then redraws the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindPending skips binding when playTrack already requested one.
		if (!serviceBound && bindPending == false) {
			bindPending = true;

			Intent intent =
					new Intent("net.ixlerel.dev28822.app708857.audio.action.START",
							null,
							Audioplayer_1588166884_1196e3c692.this,
							AudioService.class);
			intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);

			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when null; onStop unregisters and nulls them, so every
		// start registers them once.
		if (audioServiceReceiver == null) {

			IntentFilter intentFilter =
					new IntentFilter("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver =
					new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver,
						intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {

			IntentFilter intentFilter =
					new IntentFilter("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver =
					new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {

			IntentFilter intentFilter =
					new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver =
					new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver,
						intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
	 * cache task, unbinds both services, unregisters the receivers, drops cached views and hides
	 * refresh progress.
	 */
	@Override
	public void onStop() {

		super.onStop();

		if (playlistExpandable &&
				!Audioplayer_1588166884_1196e3c692_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);

			// Resetting bindPending lets the next onStart bind again.
			serviceBound = false;
			bindPending = false;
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

		// Nulling seekBar also ends the progressUpdater cycle on its next run.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A statusBarColor of -1 leaves the controls background unchanged; the text color is applied
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int textColor) {

		if (statusBarColor != -1) {
			toolbarColor = statusBarColor;

			View view = findViewById(R.id.music_controls);
			if (view != null) {
				LinearLayout layout = (LinearLayout) view;
				if (layout != null) {
					layout.setBackgroundColor(toolbarColor);
				}
			}
		}
		applyToolbarColors(textColor);

		return;
	}

	@Override
  	protected void onUserLeaveHint() {
	}
	
	/**
	 * Builds "title (album, artist, year)" from the parts present, adds the URI for remote items,
	 * uses the URI when there is no title, and wraps the result in the listening_to text. Example:
	 * title "Song", artist "Band", year "1999", no album gives "Song (Band, 1999)".
	 */
	private String formatTrackText(AudioItem audioItem) {

		String trackTitle = "";

		if (audioItem != null) {

			trackTitle = audioItem.title;
			if (trackTitle == null || trackTitle.length() == 0) {
				trackTitle = "";
				String trackFile = audioItem.uri;
				if (trackFile != null && trackFile.length() > 0) {
					trackTitle = audioItem.uri;
				}
			} else {

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += album;

						if (hasArtist) {
							trackTitle += ", " + artist;
						}

						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else {

						if (hasArtist) {
							trackTitle += artist;

							if (hasYear) {
								trackTitle += ", " + year;
							}
						} else if (hasYear) {
							trackTitle += year;
						}
					}

					trackTitle += ")";
				}

				if (audioItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
			}
		}

		String streamTitle = getString(R.string.listening_to, trackTitle);

		return streamTitle;
	}
	
	/**
	 * Ignores every broadcast unless the service plays this list. STATE_CHANGED updates the
	 * controls per state and redraws the list; the other actions update position, title or error
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isServicePlayingThisPlaylist()) {
				return;
			}

			if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
				intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);

				// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
				// name throws IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Paused:

					updatePlayPauseButtons(false);

					// resume status blink
					if (statusBlinker != null) {
						statusBlinker.start();
					}
					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);

					startStatusBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					break;

				case Playing:
					refreshPlaybackUi();

					updatePlayPauseButtons(true);

					startStatusBlink();
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(
								R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);

					startStatusBlink();

					// On stop the title is blanked, unless it already shows no_track.
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {

					// A missing SEEK_POSITION extra counts as 0.
					int currentPosition = intent.getIntExtra(
							"net.ixlerel.dev28822.app708857.extra.SEEK_POSITION", 0);

					seekBar.setProgress(currentPosition);

					String trackDuration = TimeFormatter.format(currentPosition);

					setCurrentTimeText(trackDuration);
				}

				return;
			}

			if ("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped, any other title is
				// blanked unless no_track is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() ==
								AudioService.PlaybackState.Stopped) {
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);

				return;
			}

			if ("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED".equals(action)) {

				return;
			}

			if ("net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {

				String errorMessage = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}

				return;
			}

		}
	}
	
	/**
	 * Accepts the set and error results of SetRingtoneService and returns without changing the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET".equals(action)) {

				return;
			}

			if ("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR".equals(action)) {

				return;
			}

		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist with the stored modes, merge it
	 * with the service and redraw the list. LOADED also saves the list and redraws the controls;
	 * NOT_LOADED falls back to expanding; an ERROR_EXPANDING status hides the progress item.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because isSamePlaylist has to compare
				// against the old list.
				boolean usePlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist))) {
					usePlaylist = true;
				}

				// load new modes before overwriting
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audioplayer_1588166884_1196e3c692_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// store modes in new playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeWithNewList(playlist);

					refreshAdapter();

					// update modes in UI
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the adopted list back to the JSON file.
					savePlaylist();

					if (usePlaylist) {
						// audio service is operating on playlist - update it
						audioService.setPlaylist(playlist);

						audioService.startIndex = 0;
					}

					refreshPlaybackUi();
					
					if (audioService != null && isServicePlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (statusBlinker != null) {
							statusBlinker.start();
						}
					}
				}

				return;
			}

			if ("net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				expandPlaylist();
						
				return;
			}

			if ("net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean usePlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist))) {
					usePlaylist = true;
				}

				// load new modes before overwriting
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audioplayer_1588166884_1196e3c692_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// store modes in new playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeWithNewList(playlist);

					refreshAdapter();

					// update modes in UI
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (usePlaylist) {
						// audio service is operating on playlist - update it
						audioService.setPlaylist(playlist);

						audioService.startIndex = 0;
					}
				}

				// Progress is hidden even when the manager had no playlist to return.
				hideRefreshItem();

				return;
			}

			if ("net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				return;
			}

			if ("net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusString = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
				if (statusString != null) {

					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {

						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}

				return;
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}
}
