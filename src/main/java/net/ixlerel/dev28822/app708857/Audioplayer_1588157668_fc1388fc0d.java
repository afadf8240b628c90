/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * mirrors the state of a bound AudioService in a seek bar, time labels, a title and play, pause,
 * shuffle and repeat controls. Playback runs in the service. The screen sends it actions through
 * startService intents and hears back through local broadcasts, which are registered in onStart
 * and removed in onStop. Loading, expanding and saving the playlist go through a separate playlist
 * manager service, whose result broadcasts replace the playlist field and push it into the audio
 * service. Context-menu items lead to ringtone setting behind a settings-then-storage permission
 * chain, to sharing, to track-info lookups shown in dialogs 2 and 3, and to cache downloads.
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

public class Audioplayer_1588157668_fc1388fc0d extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabledByDefault = true;
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set while a bindService call is still outstanding, so onStart does not bind a second time
	 * before onServiceConnected arrives.
	 */
	private boolean serviceBinding = false;
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * by showTrackInfo and the dialog code run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Receives the AudioService instance through the ServiceBinder's serviceRef and reconciles its
	 * playlist with this screen's playlist before any pending auto-play is honoured.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Later steps test audioService for null rather than assume the get() call returned an
			// instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlayerUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // the paused state broadcast may have been missed while this activity was stopped
                startTitleBlink();
            }

			if (playlist != null && audioService != null) {
                // the service may already hold a playlist from an earlier run
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds this same playlist, the service's object
					// becomes the screen's playlist and the adapter is pointed at it, so both
					// sides share one current index and state. A different non-empty service
					// playlist is left untouched here.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// startIndex is reset and auto-play is turned off each time a playlist is
						// handed over or adopted. playTrack and the pause and stop context actions
						// use the same pair of steps.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
                    // the audio service didn't have a playlist; give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Auto-play is allowed only when the service is stopped, or paused on some other
				// playlist. For example, a service paused on this very playlist stays paused and
				// the intent's AutoPlayTrack is dropped. Either way the request is consumed, so a
				// later reconnect does not replay it.
				final boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingCurrentPlaylist);
				// A requested track index takes precedence over autoPlayPending, which would start
				// track 0.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// Runs after the playlist exchange above, so the playlist and service fallbacks in
			// getShuffleMode and getRepeatMode see the final objects.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Binding to the cache service lets the cache sync and the download, cancel and delete context
	 * actions call it directly instead of sending intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			// Right after binding, the shared cache file name goes to switchCache and this
			// screen's own cache file name goes to mergeAndDelete, in that order.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audioplayer_1588157668_fc1388fc0d_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	
	private CacheSession cacheSession;
	
	/**
	 * Both buttons share one click listener, which tells them apart by its which argument.
	 * Dismissing the dialog goes to the cancel listener instead.
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}
	
	/**
	 * Second step of the ringtone chain. requestCode 1, 2 or 3 selects ringtone, notification or
	 * alarm. ringtoneType actually carries the playlist position from onContextItemSelected, which
	 * setTrackAs takes as its first argument. Both are stored first so the rationale dialog and
	 * onRequestPermissionsResult can pick them up after the asynchronous prompt. When the
	 * permission is already granted, the track is set at once and the pending pair is reset to -1.
	 */
	private void requestStoragePermission(int requestCode, int ringtoneType) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when the system says a rationale should be shown.
			// OK then issues the real request with the stored code, while Cancel or dismissal
			// clears the pending pair so no later result can set a track.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audioplayer_1588157668_fc1388fc0d.this, 
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}, 
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
				return;
			}
			// Without a rationale the request goes straight out, and its result comes back in
			// onRequestPermissionsResult keyed by requestCode.
			ActivityCompat.requestPermissions(this, 
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
					requestCode);
			return;
		}
		switch (requestCode) {
		case 1:
            setTrackAs(ringtoneType, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
            setTrackAs(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
            setTrackAs(ringtoneType, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with what the
	 * service is playing, off the UI thread. The activity field must be set before execute, since
	 * every step dereferences it. doInBackground returns whether any record changed, and
	 * onPostExecute, which runs on the UI thread, then redraws the adapter unless the task was
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		// don't modify any views from the background; report changes through the result
		Audioplayer_1588157668_fc1388fc0d activity;
		
		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns Boolean.TRUE or Boolean.FALSE, so this unboxing cast
			// holds.
			boolean itemsChanged = (Boolean) result;
			if (!isCancelled() && itemsChanged && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
			// nothing to cleanup
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean itemsChanged = false;

			// With no playlist or no bound cache service, nothing is checked and FALSE is
			// returned.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean allowDownloading = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null){
					boolean isCurrentPlaylistPlaying = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());

					// isCurrentItem is only acted on together with isCurrentPlaylistPlaying, so
					// the item compared here matters only when this playlist is the service's.
					AudioItem currentItem = isCurrentPlaylistPlaying ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					// The loop checks isCancelled on each pass, so onStop's cancel(true) ends the
					// scan early. Records already changed before that stay changed.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem itemi = activity.playlist.getItem(i);
						if (itemi != null) {
							final String audioURL = itemi.uri;
							boolean isCurrentItem = itemi.isSameAs(currentItem);

							if (activity.cacheService.isItemLoaded(audioURL)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(audioURL);

								// A record flagged cached keeps the flag only while caching is
								// enabled, a file name is set and the file at getItemPath exists.
								// For example, with caching disabled every cached flag is cleared
								// and the list is marked changed.
								if (cacheItem.cached) {
									boolean fileFound = cacheEnabled
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(
											activity.cacheService
													.getItemPath(audioURL)))
											.exists();
									if (!fileFound) {
										activity.cacheService.setItemFlag(
												audioURL, false);
										itemsChanged = true;
									}
								} else {
									// a downloaded item is kept only if its file is still present
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// A DOWNLOADED record not yet flagged is promoted to
										// cached when its file exists, or reset to NONE when it
										// doesn't. Both outcomes count as a change.
										boolean fileFound = cacheEnabled
												&& activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName
												.length() > 0
												&& (new File(
												activity.cacheService
														.getItemPath(audioURL)))
												.exists();
										if (fileFound) {
											activity.cacheService.setItemFlag(
													audioURL, true);
										} else {
											activity.cacheService
													.setItemState(
															audioURL,
															CacheItem.CacheState.NONE);
										}
										itemsChanged = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued items start downloading only when auto-download is on and
								// the item is downloadable and not a live stream. Starting a
								// download does not mark the list changed.
								if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
									// queued items start downloading
									if (itemi.isDownloadable()
											&& !itemi.type.isLiveStream())
										activity.cacheService.downloadFile(itemi.uri);
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// clear a playing or streaming state left on an item that isn't playing
									if (!isCurrentPlaylistPlaying
											|| !isCurrentItem) {
										// A record left in PLAYING or STREAMING for an item the
										// service isn't playing from this playlist is set back to
										// STOPPED.
										activity.cacheService
												.setItemState(audioURL,
														CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}

							// For the item actually in the service, the record is rewritten from
							// live service state on each pass: STREAMING or PLAYING while playing,
							// PAUSED while paused. A stopped service leaves the record as it is.
							// These writes always mark a change, so the adapter is redrawn on
							// every run while something plays or is paused.
							if (isCurrentPlaylistPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									AudioCacheService service = activity.cacheService;
									CacheItem.CacheState state = activity.audioService
											.isStreaming() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
									service.setItemState(audioURL, state);
									itemsChanged = true;
								} else if (activity.audioService
										.isPaused()) {
									AudioCacheService service = activity.cacheService;
									CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
									service.setItemState(audioURL, state);
									itemsChanged = true;
								}
							}
						}
					}
				}
				else {
					// the service isn't bound, so nothing is playing
					int n = activity.playlist.size();
					// Without the audio service only the file checks run. Downloads are not queued
					// and playing states are not repaired.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem itemi = activity.playlist.getItem(i);
						if (itemi != null) {
							final String audioURL = itemi.uri;
							if (activity.cacheService.isItemLoaded(audioURL)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(audioURL);

								if (cacheItem.cached) {
									boolean fileFound = cacheEnabled
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(
											activity.cacheService
													.getItemPath(audioURL)))
											.exists();
									if (!fileFound) {
										activity.cacheService.setItemFlag(
												audioURL, false);
										itemsChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileFound = cacheEnabled
												&& activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName
												.length() > 0
												&& (new File(
												activity.cacheService
														.getItemPath(audioURL)))
												.exists();
										if (fileFound) {
											activity.cacheService.setItemFlag(
													audioURL, true);
										} else {
											activity.cacheService
													.setItemState(
															audioURL,
															CacheItem.CacheState.NONE);
										}
										itemsChanged = true;
									}
								}
							}
						}
					}
				}
			}
			
			return itemsChanged ? Boolean.TRUE : Boolean.FALSE;
		}

	}
	
	/**
	 * Both fields hold -1 when no ringtone request is pending. permissionRequestCode is 1, 2 or 3
	 * for ringtone, notification or alarm. pendingRingtoneType holds the playlist position of the
	 * chosen track, not a RingtoneManager type.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	private Toast toast = null;
	
	/**
	 * Records that the refresh progress action should be expanded once the options menu exists
	 * (see showRefreshItem and onCreateOptionsMenu). It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True when the track resources describe a playlist that must be expanded and loaded through
	 * the playlist manager, rather than built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Track-info dialog state is kept in fields so onSaveInstanceState can store it and
	 * onPrepareDialog can redraw dialog 2 after recreation.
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
	 * pendingItem and pendingTask are set while a track-info lookup for dialog 3 runs. They are
	 * cleared by showTrackInfo, by cancelling the progress dialog and in onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int colorIdle = -536870913;
	private int colorActive = -536870913;
	/**
	 * The value -1 means unset, and onCreate then fills it from AppInfo.getAppNameResId. The share
	 * code passes it to AppInfo.getAppName.
	 */
	int themeColor = -1;
	private int toolbarColor;

	/**
	 * URL of a live stream whose metadata is not queried again, compared in isNewErrorHtml.
	 * volatile makes a write from any thread visible to the UI-thread reads here.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;

	/**
	 * Moves the seek bar and current-time label to the service's position, then re-posts itself on
	 * the seek bar every 1000 ms while the service is playing. It stops on its own once the
	 * service no longer reports playing. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			
			if (progressBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					progressBar.setProgress(position);
					setCurrentTime(getTimeText(position));
				} else {
					progressBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * Each run flips textBlinkVisible and shows or hides the current-time label, so repeated runs
	 * from the BlinkController make the time blink while paused. stopTitleBlink forces the label
	 * visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (textBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	/**
	 * SEQUENTIAL draws the shuffle icon in colorActive and SHUFFLE draws it in colorIdle. Any
	 * other value is drawn like SEQUENTIAL and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = colorActive;
                break;
			case SHUFFLE:
				color = colorIdle;
                break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Repeat OFF uses the plain repeat icon in colorActive. ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in colorIdle. The color filter applied last is the one that
	 * stays on the view.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = colorActive;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = colorIdle;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = colorIdle;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The list shown on screen. It may be replaced by the service's own object in
	 * onServiceConnected or by the manager's loaded copy in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Asks for track 0 to start once both the playlist and the service exist. It is cleared after
	 * one attempt.
	 */
	private boolean autoPlayPending;
	
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	
	/**
	 * If the refresh item exists it is expanded now. Otherwise startProgressWhenReady is set, so
	 * onCreateOptionsMenu expands the item once the menu is built. Either way the flag ends up
	 * true only for a request that could not yet be carried out.
	 */
	private void showRefreshItem() {
	    boolean initialState = true;
	    if (refreshItem != null) {
	        MenuItemCompat.expandActionView(refreshItem);
	        initialState = false;
        }
        startProgressWhenReady = initialState;
	}
	
	private void hideRefreshItem() {
	    if (refreshItem != null) {
	        MenuItemCompat.collapseActionView(refreshItem);
        }
	    startProgressWhenReady = false;
	}
	
	/**
	 * Keeps the text in statusText so it survives recreation and can be compared with the no-track
	 * string. The view is found lazily and cached until onStop or playTrack nulls it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Finds and caches the label lazily. A missing view is ignored, as in setTotalTime below.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Acts only once the time label has been found, and leaves the label visible after the blinker
	 * stops.
	 */
	private void stopTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTitleBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private boolean textBlinkVisible = false;

	/**
	 * The pause button shows and the play button hides only when isPlaying is true and this
	 * screen's playlist is the service's. In every other case the play button is visible. Both
	 * buttons are found lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean isPlayerRelated = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayerRelated) {
				playButton.setVisibility(View.GONE);
			}
			else {
				 playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayerRelated) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				 pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private boolean resumed;

	/**
	 * The manager reads the playlist from its static current-playlist slot, so that slot is set
	 * before the SAVE intent starts. The intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588157668_fc1388fc0d.PlaylistManager.action.SAVE", null, this, Audioplayer_1588157668_fc1388fc0d_PlaylistManager.class);
		saveIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
				"Audioplayer_1588157668_fc1388fc0d_playlist.json");

		// hand the current playlist to the manager before saving
		Audioplayer_1588157668_fc1388fc0d_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}
	
	/**
	 * Asks the manager to load the saved JSON playlist and passes maxAgeMillis as
	 * MAX_AGE_MILLISECS. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588157668_fc1388fc0d.PlaylistManager.action.LOAD", null,
				this, Audioplayer_1588157668_fc1388fc0d_PlaylistManager.class);

		loadIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
				"Audioplayer_1588157668_fc1388fc0d_playlist.json");
		loadIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(loadIntent);
	}
	
	/**
	 * Lower-cases the activity type, giving audio_event.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumed = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll position and the current track before the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListScroll();

		resumed = false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Last step of the ringtone chain, reached after both permissions. Each failed check shows a
	 * long toast and returns: no mounted external storage, no playlist, a position out of range, a
	 * live-stream item, or a ringtone request on a device without telephony. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setTrackAs(final int position, final int ringtoneType) {
		if (!isExternalStorageMounted()) {
			final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		Playlist currentPlaylist = playlist;
		if (currentPlaylist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			final String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM", item);
		ringtoneIntent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
		ringtoneIntent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(ringtoneIntent);
	}

	/**
	 * Maps the three RingtoneManager types used here to display names for messages. Any other
	 * value throws IllegalArgumentException, so callers may pass only TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getRingtoneTypeName(final int type) {
		int nameId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
			case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
			default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
	 * counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Writing system settings needs a separate user grant only from API 23 (M). Older versions
	 * always report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}
	
	/**
	 * First step of the ringtone chain when writing settings isn't yet allowed. OK opens the
	 * system write-settings screen for this package with request code 50. onActivityResult then
	 * checks again and continues with requestStoragePermission using the stored pair. Cancel or
	 * dismissal clears the pair.
	 */
	private void requestSettingsPermission(final int requestCode, final int ringtoneType) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		final String rationale = getString(R.string.write_settings_permission_request);
		showPermissionRationale(rationale,
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.ixlerel.dev28822.app708857"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		}, 
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Shows a toast.
	 */
	private void showToast(String message) {
		// A single Toast is created lazily and reused, so a new message replaces the one on screen
		// instead of queueing behind it. Null or empty messages show nothing.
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
	 * @param mode
	 *            play mode (shuffle is on or off)
	 * @param message
	 *            message to output via toast; nothing is shown if null or empty
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The local playlist is reshuffled in place when shuffle is turned on. The service list's
		// order is compared after that local shuffle, so when both fields refer to the same object
		// it is shuffled only once. A separate service list in a different order is shuffled on
		// its own.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {

			serviceList.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
			{
				serviceList.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// The mode is stored under PLAYLIST_MODE with commit, which writes synchronously, so
		// getSavedShuffleMode reads it back at once.
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * @param mode
	 *            repeat mode
	 * @param message
	 *            message to output via toast
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The repeat mode goes to the service through setRepeatMode and to the local playlist
		// field. It is then stored under REPEAT_MODE, like the shuffle mode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * @return repeat mode, taken from the saved preferences, the playlist or
	 *         the service, in that order
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// getSavedRepeatMode yields null only when getAppPreferences does. Normally the stored
		// value, or OFF when nothing was stored, wins over the playlist and the service.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * @return shuffle mode, taken from the saved preferences, the playlist or
	 *         the service, in that order
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = getAppPreferences();
		return settings != null ? Playlist.RepeatMode.valueOf(settings
				.getString(
						"REPEAT_MODE",
						Playlist.RepeatMode.OFF.name())) : null;
	}
	
	/**
	 * Works like getSavedRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences settings = getAppPreferences();
		return settings != null ? Playlist.ShuffleMode.valueOf(settings
				.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	
	/**
	 * All mode preferences live in one private file named by the app package. The per-activity
	 * file used by saveListScroll is separate.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("net.ixlerel.dev28822.app708857.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen. Most UI
	 * updates and all service broadcasts are gated on it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Sets the local current index first, then reads the item from the adapter. With no item or no
	 * bound service it stops there, with the index already moved. Otherwise the service gets this
	 * playlist and a play intent carrying TRACK_INDEX starts it. When the service isn't bound yet,
	 * it is bound too, and onServiceConnected then refreshes the UI.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem itemToPlay = null;
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null) {
			itemToPlay = (AudioItem) adapter.getItem(index);
        }
		if (itemToPlay == null || audioService == null) {
		    return;
        }

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

		Intent player = new Intent(audioService.getPlayAction(), null, Audioplayer_1588157668_fc1388fc0d.this, audioService.getClass());
		player.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", index);
		startService(player);

		trackTitleView = null;

		if (!serviceBound) {
			serviceBinding = true;
			bindService(player, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlayerUi();
		}
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1588157668_fc1388fc0d_activity_title);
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
	
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The share item is forced into the toolbar with its icon. The refresh item is kept only when
	 * the playlist needs expanding, and a progress request recorded earlier by showRefreshItem is
	 * honoured now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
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
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
			    showRefreshItem();
			}
		}
		else {
            refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, checks the submenu entry that matches the current shuffle and
		// repeat modes. Repeat falls back to the off entry for any mode not listed.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for items it consumed, so the superclass doesn't handle them too. Unmatched
	 * ids, repeat choices made without a playlist, and both shuffle choices fall through to
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Refresh saves the list position and asks the manager to rebuild the playlist from
		// resources.
		case R.id.refresh:
			saveListScroll();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		// With a prepared service, the share text is the service's now-playing text wrapped in
		// listening_to, plus a space and the URI for a remote item. Otherwise the local current
		// track is described by describeTrack. An empty result falls back to listening_to with the
		// app name.
		case R.id.share: {
			String active = "";
			if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					active = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (active.length() > 0) {
						active = active + " ";
					}
					active = active + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				active = describeTrack(playlist.getCurrentItem());
			}
			String msg = active.length() == 0
					? getString(R.string.listening_to,
					AppInfo.getAppName(this, themeColor)) : active;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
    /**
     * Dialog 2 shows track info from the trackInfo fields, and dialog 3 is an indeterminate
     * progress dialog shown while a lookup runs. Cancelling dialog 3 cancels the running task with
     * interruption allowed, clears the pending pair and removes the dialog, so the next showDialog
     * builds it again.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops
						// recording the dialog as open.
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
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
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
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Runs on every showDialog. In dialog 2, the artist, album, year, shoutcast and description
	 * sections each have a heading, a divider line and a text. All three are shown with the value
	 * when it is non-empty and hidden with GONE otherwise. An empty title shows the no-title
	 * string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String displayTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
							trackInfoTitle : 
								getString(R.string.track_has_no_title);
					titleView.setText(displayTitle);
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
            	TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
            	}
            	else {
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
            	
            	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
            	TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
            	}
            	else {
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
            	
            	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
            	TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
            	}
            	else {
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
				
            	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
            	}
            	else {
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            	TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

						// restore scrolling
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted because the new description text isn't laid out
							// yet. trackInfoScrollY is restored after layout, and it is 0 for a
							// fresh lookup.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
            
            break;
		// Dialog 3 starts the lookup that matches the item in pendingItem: MetadataTask for live
		// streams, AssetInfoTask for assets and FileInfoTask for everything else.
		case 3:
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URL equals lastBadHtml is not queried again and goes
					// straight to showTrackInfo with LookupResult.empty().
					if (isNewErrorHtml(item.uri)) {
						pendingItem = item;
						MetadataTask task = new MetadataTask(new Audioplayer_1588157668_fc1388fc0d$16(this, item));
						pendingTask = task;
						
						task.execute(item.uri);
					} else {
						showTrackInfo(item, LookupResult.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback listener = new Audioplayer_1588157668_fc1388fc0d$17(this, item);
					// Asset items are opened through AssetManager, prefixed by the playlist folder
					// when one is set. For example, folder music and uri a.mp3 open music/a.mp3.
					// An IOException clears the pending pair and posts a runnable instead of
					// running the task.
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String url = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							if (folderName != null && !"".equals(folderName)) {
								url = folderName + "/" + url;
							}
							
							AssetFileDescriptor local = getAssets().openFd(url);
							task.execute(local);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audioplayer_1588157668_fc1388fc0d$19(this));
							}
						}
					} else {
						// Any other item is handed to FileInfoTask by its URI.
						final FileInfoTask task = new FileInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item, the dialog is removed by a posted runnable, so the removal
				// runs after the current showDialog call has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
            break;
		}
	}
	
	/**
	 * True for a non-null URL that differs from lastBadHtml. A null URL never counts as new.
	 */
	private boolean isNewErrorHtml(String itemURL) {
		return itemURL != null && !itemURL.equals(lastBadHtml);
	}
	
	/**
	 * Called when a lookup finishes. It clears the pending pair at once, then on the handler
	 * removes dialog 3, fills the trackInfo fields and shows dialog 2. With a non-empty
	 * LookupResult, the title gets two line separators and the song title appended, and the
	 * shoutcast section lists status, listeners, peak, maximum and bitrate, one per line.
	 * Otherwise only the item title and description appear. Artist, album and year are always
	 * cleared here.
	 */
	void showTrackInfo(final AudioItem item, final LookupResult result) {
		pendingTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					
					String shoutcastText;
					
					if (result != null && result != LookupResult.empty()) {
						String es = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + es + es + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						StringBuilder shoutcastBuilder = new StringBuilder();
						// A status of 0 reads as offline, and any other value as online.
						shoutcastBuilder.append(getString(result.status != 0 ? 
								R.string.metadata_status_online : 
									R.string.metadata_status_offline)).append(es);
						shoutcastBuilder.append(getString(
								R.string.metadata_current_listeners, 
								result.currentListeners,
								result.uniqueListeners)).append(es);
						shoutcastBuilder.append(getString(
								R.string.metadata_peak_listeners, 
								result.peakListeners)).append(es);
						shoutcastBuilder.append(getString(
								R.string.metadata_max_listeners, 
								result.maxListeners)).append(es);
						shoutcastBuilder.append(getString(R.string.metadata_bitrate, result.bitrate));
						shoutcastText = shoutcastBuilder.toString();
					}
					else {
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
				
					// The scroll position resets to the top for a fresh result. While the dialog
					// is open, onSaveInstanceState overwrites it from the live view.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the long-press menu for one row. Each menu item's id is the row position, and its
	 * group id names the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 * onContextItemSelected decodes both. An invalid position gets no items, and a null item still
	 * gets the sound and share entries under a generic title.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with telephony, matching the check in
			// setTrackAs.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * An item id of -1 carries no position and goes to the superclass. Otherwise the id is the
	 * playlist position and the group id picks the action. Every recognised group returns true,
	 * even when its guard skipped the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		
		AudioItem item;
		switch (menuItem.getGroupId()) {

		// Sound actions first need write-settings access. When it is present, the
		// storage-permission step runs directly, with the position passed as the second argument.
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(1, index);
				} else {
					requestSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, index);
				} else {
					requestSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, index);
				} else {
					requestSettingsPermission(3, index);
				}
			}
			break;
		case 4:
			if (shareMenuEnabled) {
				Intent intent = null;
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						String msg = describeTrack(item);
						if (msg.length() == 0) {
							String appName = AppInfo.getAppName(this, themeColor);
							msg = getString(R.string.listening_to, appName);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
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

		// pendingItem is set before showDialog(3) because onPrepareDialog starts the lookup from
		// it.
		case 6:
			if (playlist != null) {
				item = playlist.getItem(index);
				if (item != null) {
					pendingItem = item;
					showDialog(3);
				}
			}

			break;

		// Download then play. The service play intent (track index, player type 0, playlist id,
		// manager prefix and an optional title) embeds the manager's load intent as a
		// PendingIntent under PLAYLIST_LOAD_INTENT, and is itself wrapped in a PendingIntent for
		// the cache service. Each PendingIntent gets its own RequestCodes.next() code, so the
		// system doesn't treat the two as one.
		case 11:
			if (playlist != null) {
				item = playlist.getItem(index);
				if (item != null && item.isDownloadable()
						&& !item.type.isLiveStream()) {
					final int requestCode = RequestCodes.next();
					final Playlist currentPlaylist = playlist;
					final String albumTitle = item.title;
					Intent serviceIntent = new Intent(
							"net.ixlerel.dev28822.app708857.audio.action.PLAY", null, this,
							AudioService.class);
					serviceIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						serviceIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					serviceIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX",
							Audioplayer_1588157668_fc1388fc0d_PlaylistManager.getActionPrefix());
					if (albumTitle != null && !albumTitle.isEmpty()) {
						serviceIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE",
								albumTitle);
					}

					Intent managerIntent = Audioplayer_1588157668_fc1388fc0d_PlaylistManager.createLoadIntent(this,
							"Audioplayer_1588157668_fc1388fc0d_playlist.json");
					PendingIntent pending = PendingIntent.getService(this, RequestCodes.next(),
							managerIntent, 0);
					serviceIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT", pending);
					pending = PendingIntent.getService(this, requestCode,
							serviceIntent, 0);

					if (pending != null) {
						// A bound cache service is called directly. Otherwise an AudioCacheService
						// DOWNLOAD intent carries the URI, AUTOPLAY true and the pending play
						// intent.
						if (cacheService != null) {
							cacheService.download(item.uri, false, true,
									pending);
						} else {
							Intent cacheIntent = new Intent(
									"net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"net.ixlerel.dev28822.app708857.extra.FROM_URI", item.uri);
							cacheIntent
									.putExtra(
											"net.ixlerel.dev28822.app708857.extra.AUTOPLAY",
											true);
							cacheIntent.putExtra(
									"net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT",
									pending);
							startService(cacheIntent);
						}

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Download only, without auto-play, using the same split between the bound service and an
		// intent.
		case 12:
			if (this.playlist != null) {
				item = playlist.getItem(index);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadFile(item.uri);
					} else {
						Intent cacheIntent = new Intent(
								"net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent
								.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI",
										item.uri);
						cacheIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY",
								false);
						startService(cacheIntent);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service. Without it, nothing happens.
		case 13:
			if (this.playlist != null) {
				if (cacheService != null) {
					item = playlist.getItem(index);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
			}
			break;
		case 14:
		case 15:
			playTrack(index);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the row is the current track of the playlist the service is
		// playing. Other rows are ignored.
		case 16:
			if (this.audioService != null && this.playlist != null) {
				boolean isPlayingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (isPlayingCurrentPlaylist && this.playlist.isCurrentIndex(index)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			break;
		case 17:
			if (this.audioService != null && this.playlist != null) {
				boolean isPlayingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (isPlayingCurrentPlaylist && this.playlist.isCurrentIndex(index)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					
					startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
			}
			break;
		// Rewind. For the playing row the service seeks to 0. For that row, and for any other row
		// while the cache is bound, the cache size for the row's URI is set to 0 and the list is
		// redrawn.
		case 18:
			if (this.audioService != null && this.playlist != null) {
				boolean needResetCacheAndList = false;
				boolean isPlayingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (isPlayingCurrentPlaylist && this.playlist.isCurrentIndex(index)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.audioService.seekTo(0);
					
					if (this.cacheService != null) {
						this.cacheService.setItemSize(playlist.getUri(index), 0);
					}
					needResetCacheAndList = true;
				} else if (this.cacheService != null) {
					this.cacheService.setItemSize(playlist.getUri(index), 0);
					needResetCacheAndList = true;
				}

				if (needResetCacheAndList) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}							
				}
			}
			break;
		// Deletes the cached file through the bound service or, without one, through a DELETE
		// intent to AudioCacheService.
		case 19:
			if (this.playlist != null) {
				item = playlist.getItem(index);
				if (item != null) {
					if (this.cacheService != null) {
						cacheService.deleteCachedFile(item.uri);
					} else {
						Intent cacheIntent = new Intent(
								"net.ixlerel.dev28822.app708857.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent
								.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI",
										item.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		
		return true;
	}
	
	/**
	 * Returns listening_to filled with a track label. With a title, any non-empty artist, album
	 * and shoutcast info are added in parentheses, separated by commas. For example, title Song,
	 * artist A and album B give "Song (A, B)". Remote items add a space and the URI. Without a
	 * title the URI alone is used, and with neither the label is empty.
	 */
	private String describeTrack(AudioItem item) {
		String activeTrack = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String shoutcastInfo = item.shoutcastInfo;

				boolean hasArtist = trackArtist != null
						&& trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null
						&& trackAlbum.length() > 0;
				boolean hasShoutcastData = shoutcastInfo != null
						&& shoutcastInfo.length() > 0;

				if (hasArtist || hasAlbum || hasShoutcastData) {
					StringBuilder detailedTrackInfo = new StringBuilder(
							trackTitle);
					detailedTrackInfo.append(" (");
					if (hasArtist) {
						detailedTrackInfo.append(trackArtist);
						if (hasAlbum) {
							detailedTrackInfo.append(", ").append(trackAlbum);
						}
						if (hasShoutcastData) {
							detailedTrackInfo.append(", ").append(
									shoutcastInfo);
						}
					} else {
						if (hasAlbum) {
							detailedTrackInfo.append(trackAlbum);
							if (hasShoutcastData) {
								detailedTrackInfo.append(", ").append(
										shoutcastInfo);
							}
						} else {
							if (hasShoutcastData) {
								detailedTrackInfo.append(shoutcastInfo);
							}
						}
					}
					detailedTrackInfo.append(")");
					trackTitle = detailedTrackInfo.toString();
				}
				if (item.isRemote()) {
					StringBuilder activeTrackBuilder = new StringBuilder();
					activeTrackBuilder.append(trackTitle);
					if (trackTitle.length() > 0) {
						activeTrackBuilder.append(" ");
					}
					activeTrackBuilder.append(item.uri);
					activeTrack = activeTrackBuilder.toString();
				} else {
					activeTrack = trackTitle;
				}
			}
			else {
                String trackLink = item.uri;
                if (trackLink != null && trackLink.length() > 0) {
                    activeTrack = item.uri;
                }
			}
		}
		String message = getString(R.string.listening_to, activeTrack);
		return message;
	}
	
	/**
	 * Handles the player controls. Play, pause and stop need a bound service. Prev and next go to
	 * the service only while it plays this playlist; otherwise they just move the local index and
	 * redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		Intent serviceIntent;
		Playlist currentPlaylist;

		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService == null) {
				return;
			}

			// The service always receives this screen's playlist before playing, starting from the
			// playlist's current index, or 0 without a playlist.
			audioService.setPlaylist(playlist);
			// reset the current offset
			audioService.startIndex = 0;

			Intent player = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int index = playlist != null ? playlist.getCurrentIndex() : 0;
			player.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", index);
			player.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
			startService(player);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		} else if (viewId == R.id.pause) {
			if (audioService == null) {
				return;
			}

			serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(serviceIntent);
		} else if (viewId == R.id.stop) {
			if (audioService == null) {
				return;
			}

			serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(serviceIntent);
		} else if (viewId == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				currentPlaylist = playlist;
				if (currentPlaylist != null) {
					currentPlaylist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				currentPlaylist = playlist;
				if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// cycle shuffle state

			Playlist.ShuffleMode mode = getShuffleMode();

			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and setShuffleMode reshuffles and
			// stores the result.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// cycle repeat state

			Playlist.RepeatMode mode = getRepeatMode();

			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
			// for the new state at each step.
			switch (mode) {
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

	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
	 * grant is now present and a request is pending, the chain continues with the storage step.
	 * Otherwise the pending pair is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
					requestStoragePermission(permissionRequestCode, pendingRingtoneType);
				}
			} else {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 match the ringtone, notification and alarm requests from
	 * requestStoragePermission. An empty grantResults array counts as denied. The pending pair is
	 * reset whatever the outcome, after setTrackAs has used the stored position.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the pending lookup item, the last bad stream URL, the track-info fields, the
	 * refresh-action flags and the status text, under the keys onCreate reads back. The scroll
	 * offset is taken from the live scroll view only while the dialog is open. Otherwise no offset
	 * is saved and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);			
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
		
		// for refresh menu item
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Reads listIndex from this activity's own preferences, 0 when absent, and scrolls the list
	 * there.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state name and current index. commit writes it before onPause returns.
	 */
	private void saveListScroll() {
		if (layoutManager == null) {
			return;
		}
		
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.playbackState.name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Refreshes the player area from the service. The seek bar is found on every call, and without
	 * it nothing happens. If the service is absent or playing another playlist, the controls are
	 * reset to 0:00 and no-track, blinking stops and the list is redrawn. Otherwise, once the
	 * service is prepared, the maximum and position come from it and progressUpdater is scheduled
	 * while playing.
	 */
	private void updatePlayerUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null) {
			return;
		}

        if (audioService == null || !isCurrentPlaylistPlaying()) {
			// no service bound or service bound but not ours, don't show player status
			progressBar.setEnabled(false);
			progressBar.setProgress(0);

			updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}
		progressBar.setEnabled(true);

		if (audioService.isPrepared()) {
			progressBar.setMax(audioService.getDuration());
			// The now-playing text replaces the title only when no title view is cached, no title
			// is stored, or the title still reads no-track. A title already set by a broadcast is
			// kept.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getCurrentPosition();
			String timeText;
			if (position != -1) {
				progressBar.setProgress(position);
				timeText = getTimeText(position);
			} else {
				progressBar.setProgress(0);
				timeText = "0:00";
			}
			setCurrentTime(timeText);

			int duration = audioService.getDuration();
			String totalTimeText = duration != -1 ? getTimeText(duration) : "0:00";
			setTotalTime(totalTimeText);

			if (audioService.isPlaying()) {
				progressBar.postDelayed(progressUpdater, 1000L);
			}
		}
		else {
			progressBar.setProgress(0);
		}

		// The listener is replaced on each call. The time label follows a user drag even when the
		// service isn't playing this playlist.
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser && audioService != null) {
					// only seek when the user moved the bar while our playlist is playing
					if (isCurrentPlaylistPlaying()) {
						audioService.seekTo(progress);
					}
					
					setCurrentTime(getTimeText(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	/**
	 * Only expandable playlists are reloaded here. An EXPANDED status asks for expansion again,
	 * and a SAVED one loads the file with a maximum age of 86400000 ms, which is 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			final PlaylistStatus playlistStatus = Audioplayer_1588157668_fc1388fc0d_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds the audio service with a START intent unless it is bound or binding, binds the cache
	 * service, and registers each of the three local receivers once. onStop undoes all of these.
	 * The UI is updated right away, before the bind completes, and again in onServiceConnected.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			Intent player = new Intent("net.ixlerel.dev28822.app708857.audio.action.START", null, this, AudioService.class);
			player.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
			bindService(player, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED");
			filter.addAction("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED");
			filter.addAction("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED");
			filter.addAction("net.ixlerel.dev28822.app708857.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588157668_fc1388fc0d.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588157668_fc1388fc0d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588157668_fc1388fc0d.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588157668_fc1388fc0d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588157668_fc1388fc0d.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		updatePlayerUi();
	}

	/**
	 * Cancels a running track-info lookup and drops the service reference. Unbinding is done in
	 * onStop.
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
	
	@Override
	protected void onUserLeaveHint() {
		// intentionally does nothing
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving. Then it cancels the cache
	 * task, unbinds both services, unregisters the receivers and forgets cached views, which the
	 * lazy lookups find again later.
	 */
	@Override
	public void onStop()
	{
	    super.onStop();

		if (playlistExpandable && !Audioplayer_1588157668_fc1388fc0d_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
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
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		progressBar = null;
		
		hideRefreshItem();
    }
	
	/**
	 * An accentColor of -1 means none was supplied. colorIdle is then taken from the toolbar
	 * theme's text color when that theme attribute resolves, and keeps its old value otherwise.
	 * colorActive is derived from colorIdle by getInactiveColor under the same theme. Play, pause,
	 * prev, next and the time and title texts use colorIdle; shuffle and repeat start in
	 * colorActive.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				colorIdle = accentColor;
			}
		}
		else {
			colorIdle = accentColor;
		}
		colorActive = colorIdle;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			colorActive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), colorIdle);
		}
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
        	playButton.setColorFilter(colorIdle, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setColorFilter(colorIdle, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
        	titleView.setTextColor(colorIdle);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
        	currentTimeView.setTextColor(colorIdle);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setColorFilter(colorIdle, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setColorFilter(colorIdle, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
        	totalTimeView.setTextColor(colorIdle);
        }
	}
	
	/**
	 * A themeColor of -1 leaves the controls' background alone. The buttons are recoloured in
	 * every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int themeColor, int accentColor) {
		if (themeColor != -1) {
			toolbarColor = themeColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
            	musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		// either way, recolor the buttons here
		applyThemeColors(accentColor);
	}

	private int autoPlayTrack = -1;

	/**
	 * Sets up the views and restores saved state, then decides how the playlist arrives. If the
	 * manager isn't loading, an expandable playlist is loaded asynchronously and a plain one is
	 * built from resources at once. If the manager is loading, its result broadcast supplies the
	 * playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1588157668_fc1388fc0d_activity_title);
		
		// The controls come from a ViewStub inflated with the music_controls layout.
		// setInflatedId(-1) keeps the inflated root's own id instead of assigning a new one.
		final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(-1);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		
        // use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getAppNameResId(this);
		}

		// gettingTrackInfo marks a lookup that was still running when the state was saved.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;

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
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}		

		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh start, so recreating the activity doesn't request
		// playback again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
        if (!Audioplayer_1588157668_fc1388fc0d_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1588157668_fc1388fc0d_track_types,
					R.array.Audioplayer_1588157668_fc1388fc0d_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved file is accepted when up to 86400000 ms (24 hours) old. A maximum age
				// of 0 is passed instead when a track-info dialog was showing or loading.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
                // A non-expandable playlist is built synchronously from the track resource arrays
                // with the stored modes, and shown at once.
                Playlist.PlaylistExpander task = new Playlist.PlaylistExpander(this);
                task.name = "Audioplayer_1588157668_fc1388fc0d/playlist_5";
                task = task.fromResources(this, R.array.Audioplayer_1588157668_fc1388fc0d_track_files,
                        R.array.Audioplayer_1588157668_fc1388fc0d_track_titles,
                        R.array.Audioplayer_1588157668_fc1388fc0d_track_descriptions,
                        R.array.Audioplayer_1588157668_fc1388fc0d_track_types);
				task.source = Playlist.PlaylistSource.AUTOMATIC;
				task.shuffleMode = getShuffleMode();
				task.repeatMode = getRepeatMode();
				task.ownerClassName = getClass().getName();

				playlist = task.build();
				refreshPlaylistView();
			}
		} else {
            // On a fresh start during a load, expandability is worked out again. After recreation
            // the saved flags stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1588157668_fc1388fc0d_track_types,
                        R.array.Audioplayer_1588157668_fc1388fc0d_track_files);
            }
			if (Audioplayer_1588157668_fc1388fc0d_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// get rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display!=null) {
        	rotation = display.getRotation();
        }

		applyThemeColors(-1);
	}
	
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	
    	AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
	/**
	 * Creates the adapter on first use or hands it the new playlist, then restores the scroll
	 * position. It then makes one auto-play attempt under the same rule as onServiceConnected:
	 * only when the service is stopped or paused on another playlist. A requested track wins over
	 * autoPlayPending, which plays track 0.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1588157668_fc1388fc0d));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListScroll();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				final boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	private int rotation = -1;
	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays and save it to the
	 * JSON file afterwards. Before the intent starts, a playlist built from an expander given only
	 * the name, source, modes and owner class goes into the manager's current slot. The refresh
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588157668_fc1388fc0d.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1588157668_fc1388fc0d_PlaylistManager.class);

        Playlist.PlaylistExpander task = new Playlist.PlaylistExpander(this);
		task.name = "Audioplayer_1588157668_fc1388fc0d/playlist_5";
		task.source = Playlist.PlaylistSource.AUTOMATIC;
		task.shuffleMode = getShuffleMode();
		task.repeatMode = getRepeatMode();
		task.ownerClassName = getClass().getName();
		Audioplayer_1588157668_fc1388fc0d_PlaylistManager.setCurrentPlaylist(task.build());

		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1588157668_fc1388fc0d_track_files);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1588157668_fc1388fc0d_track_titles);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1588157668_fc1388fc0d_track_descriptions);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1588157668_fc1388fc0d_track_types);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME",
				"Audioplayer_1588157668_fc1388fc0d_playlist.json");
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshItem();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track
	 * when the service was playing a different copy of the same playlist.
	 */
	private void syncServicePlaylist(Playlist userPlaylist) {
		if (audioService == null || userPlaylist == null) {
			return;
		}
		Playlist currentServicePlaylist = audioService.getPlaylist();
		if (currentServicePlaylist != null) {
			Playlist.prepare();
			// When the service list matches this list or is the same playlist, its current track is
			// found in the user list, first by item and then by URL. A list that isn't the same is
			// left as it is. Here the method returns before setPlaylist.
			if (!currentServicePlaylist.matches(playlist)) {
				if (!currentServicePlaylist.isSamePlaylist(userPlaylist)) {
					return;
				}
			}
			// The service's own current index is trusted only if its item equals the service's
			// current item. For example, index 3 pointing at a different item triggers a search of
			// userPlaylist, first by item and then by URI. An index of -1 or a failed search
			// leaves userPlaylist's index unchanged, and its playback state is copied from the
			// service either way.
			int match = currentServicePlaylist.getCurrentIndex();
			if (match == -1 || !AudioItem.areSame(
					currentServicePlaylist.getItem(match), audioService.getCurrentItem())) {
				AudioItem servicePlaylistItem = audioService.getCurrentItem();
				if (servicePlaylistItem != null) {
					match = userPlaylist.indexOf(servicePlaylistItem);
					if (match == -1) {
						match = userPlaylist.indexOfUri(servicePlaylistItem.uri);
					}
				} else {
					match = -1;
				}
			}
			if (userPlaylist.isValidIndex(match)) {
				userPlaylist.setCurrentIndex(match);
			}
			userPlaylist.playbackState = audioService.getPlaybackState();
		}
		// With no service playlist, the checks above are skipped and the list is handed over
		// directly.
		audioService.setPlaylist(userPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Updates the player area from the service's local broadcasts. All of them are ignored unless
	 * this playlist is the one the service holds.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				// only our own playlist's player states matter
				return;
			}

			if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
				intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {

				// Preparing shows the new title and the pause button, stops blinking and rewinds
				// the progress. Stopped blanks any real title. Playing reruns updatePlayerUi, so
				// the seek bar gets its new maximum and the updater starts. Paused makes the time
				// blink. The list is redrawn after any state change.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTitleBlink();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}
			else if ("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int position = intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTime(getTimeText(position));
				}
			} else if ("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A non-empty now-playing text is blanked while the service is stopped and a real
				// title is shown. An empty or missing text becomes no-track.
				String currentStatus = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
				if (currentStatus != null && currentStatus.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						currentStatus = "";
					}
				}
				else {
					currentStatus = getString(R.string.no_track);
				}
				setTrackTitle(currentStatus);
			} else if (!"net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED".equals(action)
					&& "net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's result and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Broadcast receiver for Audioplayer_1588157668_fc1388fc0d_PlaylistManager
	 * 
	 * @see Audioplayer_1588157668_fc1388fc0d_PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's
		 * current playlist, give it the stored modes, sync it into the service and redraw. LOADED
		 * also saves it again and refreshes the player area, and EXPANDED hides the refresh
		 * spinner. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING hides the
		 * spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.ixlerel.dev28822.app708857.Audioplayer_1588157668_fc1388fc0d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced. It is false when there is no service or
                // the service holds a different playlist, and true when the service holds this
                // playlist or none. In the true case the new object is handed to the service even
                // if syncServicePlaylist returned early.
                boolean isPlaylistActive = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaylistActive = false;
                }

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// the loaded playlist gets the locally stored modes
				final Playlist loadedPlaylist = Audioplayer_1588157668_fc1388fc0d_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saving right after a load writes the playlist with the modes just applied.
                    savePlaylist();

                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
			}
			if ("net.ixlerel.dev28822.app708857.Audioplayer_1588157668_fc1388fc0d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
			}
			if ("net.ixlerel.dev28822.app708857.Audioplayer_1588157668_fc1388fc0d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistActive = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaylistActive = false;
                }

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audioplayer_1588157668_fc1388fc0d_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

				hideRefreshItem();
				return;
			}
			if (!"net.ixlerel.dev28822.app708857.Audioplayer_1588157668_fc1388fc0d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.ixlerel.dev28822.app708857.Audioplayer_1588157668_fc1388fc0d.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusObj = PlaylistStatus.valueOf(status);

					switch (statusObj) {
					case ERROR_EXPANDING:
                        hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Rows report their position. Negative positions are ignored, and any other position starts
	 * playback of that row.
	 */
	@Override
	public final void onItemClick(int currentPosition) {
		if (currentPosition < 0) {
			return;
		}
		
		playTrack(currentPosition);
		
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Returns time label produced from passed milliseconds value.
	 * 
	 * @param ms
	 *            value to convert to a time label
	 * @return time label
	 */
	private static String getTimeText(int ms) {
        // Delegates to TimeFormatter. Callers pass milliseconds, such as the values from
        // getCurrentPosition and getDuration.
        return TimeFormatter.format(ms);
	}

}
