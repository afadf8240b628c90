/*
 * Drives an audio player screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService, while a bound AudioCacheService tracks
 * downloaded files. Loading, expanding and saving the playlist go through the PlaylistManager
 * service, and PlaylistManagerReceiver handles its local broadcasts by swapping in the new
 * playlist, handing it to the player service and redrawing the list. Player broadcasts reach
 * AudioServiceReceiver, which updates the seek bar, times, title and play/pause buttons, but only
 * while this screen's playlist is the one the service holds. Setting a track as ringtone,
 * notification or alarm sound passes a write-settings check and then a storage-permission request,
 * with the pending request code and track index kept in fields until the answer returns. Services
 * are bound and receivers registered in onStart, and all are released again in onStop.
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
 * Acts as its own button click, row click and row context-menu listener, so the control bar and
 * the PlaylistAdapter both call back into this one instance.
 */
public class Audioplayer_1588168339_e671daf656 extends
		AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * One helper shared by every instance of this screen; in this class it is used only to answer
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	private static boolean enabled = true;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Request code (1 ringtone, 2 notification sound, 3 alarm sound) of an action waiting on a
	 * permission answer, or -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist row index for the pending action; it travels with pendingRequestCode and both are
	 * reset to -1 once the action runs, is refused or is cancelled.
	 */
	private int pendingRequestArg = -1;
	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner is asked for before the options menu exists, so
	 * onCreateOptionsMenu can show it once refreshItem is found; also kept across restarts.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item; onCreate sets it for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to start once both the playlist and the service are ready; cleared
	 * after one check so auto play runs at most once.
	 */
	private boolean pendingAutoPlay;
	private Playlist playlist;
	private CacheSession cacheSession;
	private Toast toast = null;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view was found, saved in instance
	 * state and compared with the no-track string to decide whether a title may be overwritten.
	 */
	private String statusText;
	private boolean retainingInstance;
	// theme colors
	int defaultColor = -1;
	private int toolbarColor;
	/**
	 * Tint for active controls, as ARGB; applyThemeColors replaces this default with the toolbar
	 * text color.
	 */
	private int highlightColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; derived from
	 * highlightColor in applyThemeColors.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	// controls and views
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	// service, cache and player
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private View trackInfoView;
	/**
	 * True while the track-info dialog is shown; saved across restarts and checked by
	 * onPrepareDialog before it fills the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track-info description, captured in onSaveInstanceState and reapplied
	 * when the dialog is prepared again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; saved as a parcelable so a fetch cut off by a
	 * restart counts as pending in onCreate.
	 */
	AudioItem gettingTrackInfoItem;
	private CacheSyncTask cacheTask;
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URI compared by isDifferentFromLastBad; when a live stream's URI equals it, the
	 * metadata lookup is skipped. Volatile, so a write from any thread is seen by the next read.
	 */
	volatile String lastBadHtml;
	// others
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	// Blinking current position
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each run flips the position text between shown and hidden and then flips the flag; e.g. with
	 * blinkVisible false the view goes INVISIBLE and the flag becomes true, so the next run shows
	 * it again.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	// Rotation handling
	private int lastRotation = -1;
	// Auto play
	private int autoPlayTrack = -1;

	/**
	 * Formats an item as "title (artist, album, year)", dropping empty parts and the parentheses
	 * when all three are empty, and wraps the result in the listening_to string. Example: title
	 * "Song", no artist, album "A", year "1999" gives "Song (A, 1999)". A null item yields
	 * listening_to with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		if (audioItem != null) {
			String title = audioItem.title;
			StringBuilder sb = new StringBuilder();
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				sb.append(title);
				if (hasArtist || hasAlbum || hasYear) {
					sb.append(" (");
					if (hasArtist) {
						sb.append(artist);
						if (hasAlbum) {
							sb.append(", ").append(album);
						}
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else if (hasAlbum) {
						sb.append(album);
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else if (hasYear) {
						sb.append(year);
					}
					sb.append(")");
				}
				// Only remote items get their URI appended after the tags; a local item shows the
				// tag text alone.
				if (audioItem.isRemote()) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(audioItem.uri);
				}
			} else {
				String stream = audioItem.uri;
				if (stream != null && stream.length() > 0) {
					sb.append(audioItem.uri);
				}
			}
			title = sb.toString();
			// The builder is reused for the final string, so the formatted track text is read out
			// first.
			sb.setLength(0);
			sb.append(getString(R.string.listening_to, title));
			return sb.toString();
		}
		return getString(R.string.listening_to, "");
	}

	/**
	 * Records the action, then either asks for storage write permission or, when it is already
	 * held, runs the action at once. A permission request uses the action code as its request
	 * code, so onRequestPermissionsResult can tell which sound type to set with pendingRequestArg.
	 */
	private void retryStoragePermissionAction(int requestCode, int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog only asks again when OK is pressed; its listener reads
			// pendingRequestCode rather than the parameter, which holds the same value.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audioplayer_1588168339_e671daf656.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							// Cancel, or any other button, drops the pending action so a later
							// permission answer cannot reuse a stale index.
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showPermissionRationale(getString(R.string.file_save_permission_request), listener, cancelListener);
				return;
			} else {
				// No rationale needed, so the system prompt is shown directly and this call
				// returns; the action resumes in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(Audioplayer_1588168339_e671daf656.this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
				return;
			}
		}
		// Permission already held: codes 1, 2 and 3 map to the ringtone, notification and alarm
		// types; any other code does nothing, and the pending fields are cleared in every case.
		switch (requestCode) {
			case 1: {
				setAsRingtoneOrSound(arg, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsRingtoneOrSound(arg, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsRingtoneOrSound(arg, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Asks the PlaylistManager service to load this screen's saved playlist file, sending maxAge
	 * in milliseconds; outcomes come back as broadcasts handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588168339_e671daf656.PlaylistManager.action.LOAD", null, this, Audioplayer_1588168339_e671daf656_PlaylistManager.class);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588168339_e671daf656_playlist.json");
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; cancelling
	 * through back or an outside touch goes to cancelListener instead.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Receives the outcome of a track-info lookup, clears the lookup state, and on the main thread
	 * closes the progress dialog (3), fills the track-info fields and opens the info dialog (2).
	 * Posting through the Handler created with the activity keeps the dialog work on the main
	 * thread whatever thread delivers the result.
	 */
	void loadTrackInfo(final AudioItem audioItem, final LookupResult result) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String status = "";
					// The empty result is compared by reference, so only a filled lookup produces
					// the server status text; otherwise only the item's own title is shown.
					if (result != null && result != LookupResult.empty()) {
						String br = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							// When the stream reports its own song title, it follows the item
							// title after a blank line.
							trackInfoTitle = audioItem.title + br + br + result.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Status 0 reads as offline and any other value as online, followed by
						// listener counts and bitrate, one per line.
						status =
								getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
										+ br
										+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
										+ br
										+ getString(R.string.metadata_peak_listeners, result.peakListeners)
										+ br
										+ getString(R.string.metadata_max_listeners, result.maxListeners)
										+ br
										+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = status;
					// Album, artist and year are cleared, so onPrepareDialog hides those sections
					// for every lookup that ends here.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}

	/**
	 * The pause button shows only when the service is playing and holds this screen's playlist; in
	 * every other case the play button shows. Both buttons are looked up lazily, since they come
	 * from an inflated stub.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			// try to get the button by ID
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			// try to get the button by ID
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * True only for a non-null path that differs from lastBadHtml; a null path counts as not
	 * different.
	 */
	private boolean isDifferentFromLastBad(String path) {
		if (path != null && !path.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the highlight color; SEQUENTIAL and
	 * anything else restore the plain shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and the service's playlist, updates the indicator,
	 * stores the mode name under PLAYLIST_MODE (which getShuffleMode reads back) and shows an
	 * optional toast. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffle;
			// The service copy is shuffled only when there is no local playlist or hasSameOrder
			// reports a different order from the local one just shuffled above.
			if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffle);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted with the
	 * highlight color, while OFF and any other mode use the plain icon in the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and stores the
	 * mode name under REPEAT_MODE, which getRepeatMode reads back; a non-empty message is shown as
	 * a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Records the pending action and explains why write-settings access is needed; OK opens the
	 * system write-settings screen for this package with request code 50, and onActivityResult
	 * resumes the action from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettings.setData(Uri.parse("package:net.ixlerel.dev28822.app708857"));
						startActivityForResult(writeSettings, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showPermissionRationale(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * One Toast is reused and only its text changes, so fast repeated taps replace the message
	 * instead of queuing new toasts.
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
	 * A color of -1 means take the toolbar theme's text color; if the theme has no toolbar
	 * attribute, highlightColor keeps its previous value. The inactive color is then derived from
	 * the highlight color with the toolbar theme, and the controls are tinted with one or the
	 * other.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeToolbarHolder = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeToolbarHolder != 0) {
				Context themeToolbar = ThemeUtils.getThemedContext(this, themeToolbarHolder);
				color = ThemeUtils.getTextColor(themeToolbar);
				highlightColor = color;
			}
		} else {
			highlightColor = color;
		}
		// Without a toolbar theme the inactive color equals the highlight color, so the indicators
		// look the same on and off.
		inactiveColor = highlightColor;
		Context themeToolbar;
		int themeToolbarHolder = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeToolbarHolder != 0) {
			themeToolbar = ThemeUtils.getThemedContext(this, themeToolbarHolder);
			inactiveColor = ThemeUtils.getInactiveColor(themeToolbar, highlightColor);
		}
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleNameTextView = (TextView)findViewById(R.id.track_title);
		if (trackTitleNameTextView != null) {
			trackTitleNameTextView.setTextColor(highlightColor);
		}
		TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentTextView != null) {
			timeCurrentTextView.setTextColor(highlightColor);
		}
		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		// Both indicators get the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator tint them again to match the active mode.
		ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
		if (timeTotalTextView != null) {
			timeTotalTextView.setTextColor(highlightColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a valid row, not a live stream, and telephony
	 * when the type is ringtone; the first failure shows a long toast and stops. Otherwise the
	 * item, the playlist folder and the type go to SetRingtoneService. The type must be one of the
	 * three RingtoneManager constants, since getRingtoneTypeName throws for others.
	 */
	private void setAsRingtoneOrSound(int index, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
				setRingtoneService.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM", audioItem);
				setRingtoneService.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneService.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtoneService);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use and kept in the field.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Moves the local cursor to the row, hands the playlist to the service and starts playback of
	 * that index through a play intent. When the adapter has no item at the position or the
	 * service is not bound yet, only the cursor moves.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(position);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent next = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			next.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
			startService(next);
			// reset title view,
			// otherwise item info (instead of service status) may get overwritten
			titleView = null;
			// While unbound, the bind triggers onServiceConnected, which calls updatePlayerUi;
			// when already bound the UI is refreshed directly.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(next, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Lower-cases the activity type, giving "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int typeDescription;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeDescription = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeDescription = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeDescription = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(typeDescription);
	}

	/**
	 * statusText is recorded even when no title view exists, so later checks and the saved state
	 * still see the text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Registers an empty, named playlist carrying the current shuffle and repeat modes as the
	 * PlaylistManager's current one, then asks the service to expand it from the four track
	 * resource arrays and save the result. The refresh spinner shows until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588168339_e671daf656.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588168339_e671daf656_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same cache key as the non-expandable path in onCreate, so both ways of building the list
		// give it the same name.
		String cacheKey = "Audioplayer_1588168339_e671daf656/playlist_19";
		expander.name = cacheKey;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist expandPlaylist = expander.build();
		Audioplayer_1588168339_e671daf656_PlaylistManager.setCurrentPlaylist(expandPlaylist);
		expand.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588168339_e671daf656_track_files);
		expand.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588168339_e671daf656_track_titles);
		expand.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588168339_e671daf656_track_descriptions);
		expand.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588168339_e671daf656_track_types);
		expand.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588168339_e671daf656_playlist.json");
		expand.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first call and otherwise swaps its playlist, then restores the saved
	 * scroll position. Last, it runs at most one pending auto play, since autoPlayTrack and
	 * pendingAutoPlay are both cleared once checked.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1588168339_e671daf656));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// An explicit track from the launch intent takes precedence over pendingAutoPlay,
			// which then starts row 0.
			if (autoPlayTrack >= 0) {
				boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto play starts only if the service is stopped, or paused on another playlist,
				// so a paused track of this same playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
				return;
			}
			if (pendingAutoPlay) {
				boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Shared preferences for repeat and shuffle modes, kept apart from the activity preferences
	 * that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.ixlerel.dev28822.app708857.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * While preferences are available the saved mode, or OFF when none is stored, is returned; the
	 * playlist and service fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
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
	 * Works like getRepeatMode: the stored name, or SEQUENTIAL when none is stored, wins whenever
	 * preferences exist.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException when the stored name matches no constant.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Reads the row saved by saveListPosition, 0 by default, and scrolls the list there.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, together with
	 * the playback state name and current index when a playlist exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
					}
					if (playlist != null) {
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gate used across the screen: true only when a service is bound and holds the same playlist
	 * as this screen.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 (M) writing system settings needs an explicit user grant; older releases always
	 * count as allowed.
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
	 * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a device
	 * without a phone radio, returns false and hides the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view to show progress; before the menu exists,
	 * progressWhenReady defers this to onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on each call, since onStop clears it. When the service holds
	 * this playlist it is filled from the service's duration and position and a listener is
	 * installed; otherwise the screen is reset to the no-track state.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view or status exists, or it shows
					// the no-track text, so a message already shown, such as an error, is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					// A position of -1 from the service means none is known, shown as 0 and 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTime(TimeFormatter.format(dur));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// progressUpdater reposts itself every 1000 ms while playback continues,
						// so posting it once here starts the polling.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; setProgress calls from the updater and the
						// receivers arrive with fromUser false.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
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
				// Stops any paused-state blinking and leaves the position visible.
				startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is registered with PlaylistManager before the SAVE request, so the service
	 * writes this screen's current state to the JSON file.
	 */
	private void savePlaylist() {
		Intent save = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588168339_e671daf656.PlaylistManager.action.SAVE", null, this, Audioplayer_1588168339_e671daf656_PlaylistManager.class);
		save.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588168339_e671daf656_playlist.json");
		Audioplayer_1588168339_e671daf656_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	// Hands a newly loaded playlist to the service, keeping its current track
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// If the service plays a playlist that matches neither this screen's old one nor the new
		// one, it returns at once and the other playlist keeps playing. Otherwise the service's
		// index carries over when its item is the one playing; if not, the playing item is found
		// in the new list by item, then by URI. Example: the service shows index -1 while playing
		// URI X, which sits at row 5 of the new list, so row 5 becomes current. With no service
		// playlist the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
				}
				int index = servicePlaylist.getCurrentIndex();
				AudioItem currentItem;
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					currentItem = audioService.getCurrentItem();
					index = -1;
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
				}
				// An index the new list cannot hold, including -1, leaves the new playlist's own
				// current index unchanged.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Connection for the player service; the service instance comes from the reference held by the
	 * binder.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder cached) {
			audioService = (AudioService)(((ServiceBinder)cached).serviceRef.get());
			serviceBound = true;
			// Runs as soon as the service is known, so the seek bar and buttons reflect the
			// service's state before any playlist handling.
			updatePlayerUi();
			// A paused track blinks its position.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// An empty service is seeded with this playlist without playing; a service already on
			// this playlist has its instance adopted, so both share one cursor and state. A
			// service on another playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// start up a playlist that
					// was previously inactive
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// use the service's instance of the playlist
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto play runs only if the service is stopped, or paused on another playlist, so
				// a paused track of this playlist is not restarted.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && differentPlaylist);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else {
					if (pendingAutoPlay) {
						if (canAutoPlay) {
							playTrack(0);
						}
						pendingAutoPlay = false;
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service; on connect it switches to the shared cache file and passes
	 * this screen's own cache file to mergeAndDelete, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder cached) {
			audioCacheService = (AudioCacheService)(((ServiceBinder)cached).serviceRef.get());
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audioplayer_1588168339_e671daf656_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The session is dropped together with the connection.
			cacheSession = null;
		}
	};

	/**
	 * Polls the service once a second while it plays and stops rescheduling once it does not;
	 * updatePlayerUi starts it again. A -1 position is passed to the seek bar, which clamps it to
	 * 0, while the time shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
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
	 * Stops the blink controller and forces the position visible, so a toggle left from the paused
	 * state does not keep it hidden.
	 */
	private void startTitleBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as a row no longer in the adapter, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1588168339_e671daf656_activity_title);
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
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen; the grant is re-checked with
	 * canWriteSettings rather than read from resultCode, and a granted access resumes the action
	 * through the storage check.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					// Both fields must still be set; a cancelled dialog or a finished action
					// leaves them at -1, and nothing resumes.
					if (pendingRequestCode != -1 && pendingRequestArg != -1) {
						retryStoragePermissionAction(pendingRequestCode, pendingRequestArg);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts at its current index, or 0 without a
	 * playlist. Previous and next go through the service while it plays this playlist; otherwise
	 * they only move the local cursor and redraw the rows.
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
				Intent next = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				next.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				next.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
				startService(next);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent next = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(next);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent next = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(next);
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prev);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(next);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes based on the stored mode.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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

	/**
	 * The item id is the playlist row and the group id is the action; groups this switch does not
	 * know set handled to false and go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position == -1) {
			// item is not for audio
			return super.onContextItemSelected(item);
		}
		boolean handled = true;
		switch (item.getGroupId()) {
			// Write-settings access is checked first, since setting a sound needs it; the storage
			// permission follows in retryStoragePermissionAction.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						retryStoragePermissionAction(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						retryStoragePermissionAction(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						retryStoragePermissionAction(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			// Shares the formatted now-playing text of the row; an empty text falls back to
			// listening_to with the app name.
			case 4: {
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
									String hashTag = AppInfo.getAppName(this, defaultColor);
									nowPlaying = getString(R.string.listening_to, hashTag);
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			}
			// Starts a download that plays the row once cached: the play intent carries the index,
			// playlist id, manager prefix, title and a PendingIntent that reloads the playlist
			// file. Each PendingIntent gets its own code from RequestCodes.next, since
			// PendingIntents that differ only in extras would otherwise be matched as the same
			// one.
			case 11: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Download the track and play it once it is cached
						final Playlist playlistFinal = playlist;
						final String trackTitle = audioItem.title;
						final int requestCode = RequestCodes.next();
						Intent playEpisodeIntent = new Intent("net.ixlerel.dev28822.app708857.audio.action.PLAY", null, Audioplayer_1588168339_e671daf656.this, AudioService.class);
						playEpisodeIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
						playEpisodeIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
						if (playlistFinal != null) {
							playEpisodeIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID", playlistFinal.id);
						}
						playEpisodeIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588168339_e671daf656_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playEpisodeIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE", trackTitle);
						}
						final Intent loadPlaylistIntent = Audioplayer_1588168339_e671daf656_PlaylistManager.createLoadIntent(Audioplayer_1588168339_e671daf656.this, "Audioplayer_1588168339_e671daf656_playlist.json");
						playEpisodeIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Audioplayer_1588168339_e671daf656.this, RequestCodes.next(), loadPlaylistIntent, 0));
						PendingIntent startIntent = PendingIntent.getService(Audioplayer_1588168339_e671daf656.this, requestCode, playEpisodeIntent, 0);
						if (startIntent != null) {
							// A bound cache service is called directly; otherwise the cache
							// service is started with a DOWNLOAD intent carrying the same autoplay
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, startIntent);
							} else {
								Intent intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", true);
								intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT", startIntent);
								startService(intent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audioplayer_1588168339_e671daf656.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					// Downloads without playing, under the same downloadable and non-live checks
					// as group 11.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Download without playing
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				// Play track at position
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				break;
			}
			case 18: {
				if (audioService != null && playlist != null) {
					// Rewinding the current track seeks to 0 without a new play intent; in either
					// case a bound cache service has the row's size reset to 0 and the rows are
					// redrawn.
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					boolean needRefresh = false;
					if (isCurrentTrack) {
						// Rewind without restarting the service
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
						}
						needRefresh = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
							needRefresh = true;
						}
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				// Delete the downloaded file
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			// Shows the progress dialog (3); onPrepareDialog then starts the lookup for
			// gettingTrackInfoItem.
			case 6: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			default: {
				// group id is not for audio
				handled = false;
				break;
			}
		}
		if (handled) {
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the control bar from its stub, wires the buttons, restores track-info and menu
	 * state, then gets a playlist in one of three ways: load or expand through PlaylistManager,
	 * build it directly from resources, or wait on a load already in progress. Theme colors are
	 * applied last, after all views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1588168339_e671daf656_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // A stub that inflates to nothing is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
		if (playButton == null) {
			// try to get play button by ID
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			// try to get pause button by ID
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the list's size, so the RecyclerView can skip a full relayout on item
		// changes.
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
		}
		// track info was showing or being fetched before the restart
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				// A fetch that was still running counts as pending even if the dialog was not yet
				// showing.
				trackInfoPending = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a rotation does not replay the
		// launch track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// When no load is running, an expandable playlist is loaded from its file with a maximum
		// age of 86,400,000 ms (one day), or 0 while track info is showing or pending. Any other
		// playlist is built at once from the four resource arrays and shown.
		if (!Audioplayer_1588168339_e671daf656_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1588168339_e671daf656_track_types, R.array.Audioplayer_1588168339_e671daf656_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				String cacheKey = "Audioplayer_1588168339_e671daf656/playlist_19";
				expander.name = cacheKey;
				expander = expander.fromResources(this, R.array.Audioplayer_1588168339_e671daf656_track_files,
						R.array.Audioplayer_1588168339_e671daf656_track_titles, R.array.Audioplayer_1588168339_e671daf656_track_descriptions, R.array.Audioplayer_1588168339_e671daf656_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
                playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already running: its broadcast delivers the playlist, so only the refresh
			// state is set, and the spinner shows if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1588168339_e671daf656_track_types, R.array.Audioplayer_1588168339_e671daf656_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audioplayer_1588168339_e671daf656_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it on each
	 * showing; dialog 3 is an indeterminate progress dialog shown during a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		android.support.v7.app.AlertDialog.Builder builder;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				DialogInterface.OnClickListener dialogButtonClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				};
				builder.setTitle(R.string.audio_context_menu_track_info);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, dialogButtonClickListener);
				builder.setOnCancelListener(cancelListener);
				dialog = builder.create();
				break;
			}
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops a running lookup and removes the
						// dialog so it is rebuilt next time; with no task the cancel does nothing
						// further.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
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
	 * The share item is pinned to the toolbar or removed; the refresh item stays only when
	 * needRefreshAction is set, and a spinner deferred by showRefreshAction is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops a running lookup and drops the service reference so nothing touches it after the
	 * activity is gone.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent next = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(next);
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved before expanding, so refreshPlaylistView can restore
				// it when the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				// Share text prefers the service's now-playing text when it is prepared and not
				// the no-track string, plus the URI of a remote item; otherwise the local current
				// item; otherwise listening_to with the app name.
				String musicUrl = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							musicUrl = getString(R.string.listening_to, title);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (musicUrl.length() > 0) {
							musicUrl += " ";
						}
						musicUrl += "" + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					musicUrl = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (musicUrl.length() == 0) {
					String str3 = AppInfo.getAppName(this, defaultColor);
					musicUrl = getString(R.string.listening_to, str3);
				}
				Intent localIntent = new Intent(Intent.ACTION_SEND);
				localIntent.setType("text/plain");
				localIntent.putExtra(Intent.EXTRA_TEXT, musicUrl);
				startActivity(localIntent);
				handled = true;
				break;
			}
			// handled stays false for both shuffle items, so the superclass also sees them after
			// the mode is set.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			// The repeat items change the mode only when a playlist exists, and otherwise fall
			// through to the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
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
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here, not in onStop, records the scroll position whenever the screen loses focus.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 gets one section each for title, artist, album, year, server status and
	 * description; empty sections hide their heading, divider and text. Dialog 3 starts the lookup
	 * that fills those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing is filled when the dialog is no longer meant to show or its view is gone.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				String text;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					text = trackInfoTitle;
				} else {
					text = getString(R.string.track_has_no_title);
				}
				titleTextView.setText(text);
			}
			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text has been laid out and
						// the restored offset is in range.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = gettingTrackInfoItem;
			if (audioItem != null) {
				// A live stream whose URI equals lastBadHtml gets an empty result at once and no
				// network lookup; other streams are looked up with a MetadataTask.
				if (audioItem.type.isLiveStream()) {
					if (!isDifferentFromLastBad(audioItem.uri)) {
						LookupResult result = LookupResult.empty();
						loadTrackInfo(audioItem, result);
						return;
					}
					gettingTrackInfoItem = audioItem;
					MetadataTask metadataTask = new MetadataTask(new Audioplayer_1588168339_e671daf656$16(this, audioItem));
					trackInfoTask = metadataTask;
					String url = audioItem.uri;
					metadataTask.execute(url);
				} else {
					gettingTrackInfoItem = audioItem;
					TrackInfoCallback callback = new Audioplayer_1588168339_e671daf656$17(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String path = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							String folderPath = null;
							// Assets are opened under the playlist folder when one is set; e.g.
							// folder "audio" and URI "a.mp3" give "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								folderPath = folder + "/" + path;
							} else {
								folderPath = path;
							}
							AssetFileDescriptor afd = getAssets().openFd(folderPath);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audioplayer_1588168339_e671daf656$18(this, audioItem));
							}
							return;
						}
					} else {
						// Other items are read as file paths from their URI.
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						String filePath = audioItem.uri;
						task.execute(filePath);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audioplayer_1588168339_e671daf656$19(this));
					return;
				}
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes; any unexpected
	 * repeat mode maps to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					default:
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant runs the action stored in pendingRequestArg for codes 1 to 3; a denial, or any other
	 * code, still clears the pending fields.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Only an expandable playlist is refreshed: EXPANDED re-expands it, SAVED reloads the file
	 * with a maximum age of 24*60*60*1000 = 86,400,000 ms, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			switch (Audioplayer_1588168339_e671daf656_PlaylistManager.readStatus(this)) {
				case EXPANDED: {
					expandPlaylist();
					break;
				}
				case SAVED: {
					loadPlaylist(24 * 60 * 60 * 1000L);
					break;
				}
				default: {
					break;
				}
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
	 * Set when the instance is being retained across a configuration change; onPause sets it back
	 * to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the saved trackInfoScrollY is left out.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and cache services and registers the three local receivers, each only if
	 * not already bound or registered, so a repeated onStart does not bind or register twice.
	 * updatePlayerUi then shows the reset state until onServiceConnected refreshes it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent next = new Intent("net.ixlerel.dev28822.app708857.audio.action.START", null, this, AudioService.class);
			next.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
			bindService(next, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        if (audioServiceReceiver == null) {
            IntentFilter filter = null;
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
			IntentFilter setRingtonicFilter = new IntentFilter("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET");
			setRingtonicFilter.addAction("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR");
			setRingtonicFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtonicFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588168339_e671daf656.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588168339_e671daf656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588168339_e671daf656.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588168339_e671daf656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588168339_e671daf656.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services and unregisters the receivers. The cached title and seek bar
	 * references are dropped so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audioplayer_1588168339_e671daf656_PlaylistManager.isSaving(this)) {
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
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A background of -1 means no toolbar swatch, so the control bar keeps its color; the text
	 * color is always passed on, and -1 there means applyThemeColors reads it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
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
	 * Keeps the controls in step with player service broadcasts, dropping every broadcast while
	 * the service plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// ignore broadcasts when this playlist is not the one playing
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateName = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
				intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
				// valueOf throws for a state name that matches no constant, and for a missing one.
				switch(AudioService.PlaybackState.valueOf(playbackStateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing shows the pause button already, so a second tap cannot start
						// playback again while the track loads.
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						// A stopped player blanks the title unless it already shows the no-track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused starts the position blink; Playing and Stopped stop it through
						// startTitleBlink.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn on every state change so the row states follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				String nowPlaying = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
				// An empty text shows no-track; while the service is stopped any other text is
				// blanked unless the title already shows no-track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
	 * Swaps in the playlists PlaylistManager delivers, loaded or expanded, and hides the refresh
	 * spinner when expanding ends, in success or with an ERROR_EXPANDING status.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.ixlerel.dev28822.app708857.Audioplayer_1588168339_e671daf656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, since afterwards it would compare the
				// service with the new list; it is also true when the service has no playlist.
				boolean isCurrentlyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1588168339_e671daf656_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The stored repeat and shuffle modes override whatever the loaded file
					// carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					// Make sure indicators are updated
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Save changes to the playlist, e.g. current position
					savePlaylist();
					if (isCurrentlyPlaying) {
						// Put the playlist back in the service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588168339_e671daf656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built again by expanding the
				// resources.
				expandPlaylist();
			} else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588168339_e671daf656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentlyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1588168339_e671daf656_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					// Make sure indicators are updated
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrentlyPlaying) {
						// Put the playlist back in the service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588168339_e671daf656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588168339_e671daf656.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws when the status name matches no constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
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

	/**
	 * Background pass that reconciles the cache service's records for each row with the files on
	 * disk and with the player's state; it returns true when any record changed, and onPostExecute
	 * then redraws the rows. The activity field must be set before execute, since every read goes
	 * through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1588168339_e671daf656 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean needRefresh = false;
			if (playlist != null && activity.audioCacheService != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Rows of another playlist are never treated as current, because isCurrentItem
					// is only acted on together with samePlaylist.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (samePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int size = activity.playlist.size();
					// The loop checks isCancelled on each row, so cancel in onStop stops it
					// between rows.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (audioCacheService.isItemLoaded(path)) {
							CacheItem cacheItem = audioCacheService.getItem(path);
							// A record flagged as cached whose file is gone, or with caching off,
							// has its flag cleared.
							if (cacheItem.cached) {
								boolean exists = false;
								if (cachingEnabled && audioCacheService != null) {
									String fileName = cacheItem.fileName;
									exists = fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
								}
								if (exists) {

								} else {
									audioCacheService.setItemFlag(path, false);
									needRefresh = true;
								}
							} else {
								// A DOWNLOADED record that is not flagged gets the flag when its
								// file exists, or is reset to NONE when it does not.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (cachingEnabled && audioCacheService != null) {
										String fileName = cacheItem.fileName;
										exists = fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
									}
									if (exists) {
										audioCacheService.setItemFlag(path, true);
									} else {
										audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued rows start downloading when auto download is on; rows marked
							// PLAYING or STREAMING that are not the current track are set back to
							// STOPPED.
							if (autoCache && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									audioCacheService.downloadFile(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!samePlaylist || !isCurrentItem) {
									audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}
						}
						// The current row's state follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if (samePlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									audioCacheService.setItemState(path, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setItemState(path, CacheItem.CacheState.PLAYING);
								}
								needRefresh = true;
							} else if (activity.audioService.isPaused()) {
								audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
								needRefresh = true;
							}
						}
					}
				} else {
					// With no player service bound, only the record-versus-file checks run.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						if (audioCacheService.isItemLoaded(path)) {
							CacheItem cacheItem = audioCacheService.getItem(path);
							if (cacheItem.cached) {
								boolean exists = false;
								if (cachingEnabled && audioCacheService != null) {
									String fileName = cacheItem.fileName;
									exists = fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
								}
								if (exists) {
									continue;
								}
								audioCacheService.setItemFlag(path, false);
								needRefresh = true;
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (cachingEnabled && audioCacheService != null) {
										String fileName = cacheItem.fileName;
										exists = fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
									}
									if (exists) {
										audioCacheService.setItemFlag(path, true);
									} else {
										audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return needRefresh;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needRefresh = (Boolean) result;
			// A cancelled task redraws nothing even if records changed.
			if (!isCancelled() && needRefresh) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
