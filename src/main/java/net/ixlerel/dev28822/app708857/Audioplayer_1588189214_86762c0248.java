/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, with a bound
 * AudioCacheService for downloads and cache state. The playlist is either built straight from
 * resource arrays or obtained from the PlaylistManager service, which loads, expands and saves it
 * and answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds both
 * services and registers three local receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so the service fields are only usable between those calls. Shuffle and repeat
 * modes are persisted in shared preferences and copied onto both the activity's playlist and the
 * service's playlist. Context menu actions chain through write-settings and storage permission
 * steps, held in pendingRequestCode and pendingTrackIndex, before a track is set as a ringtone,
 * notification or alarm sound.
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

public class Audioplayer_1588189214_86762c0248 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; they carry the track
	 * info dialog's text, its scroll offset and the title line, so a recreated activity can show
	 * the same dialog content again.
	 */
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY"; //$NON-NLS-1$
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle"; //$NON-NLS-1$
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum"; //$NON-NLS-1$
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist"; //$NON-NLS-1$
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear"; //$NON-NLS-1$
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast"; //$NON-NLS-1$
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription"; //$NON-NLS-1$
	private static final String TRACK_INFO_KEY = "ShowingTrackInfo"; //$NON-NLS-1$
	private static final String STATUS_TEXT_KEY = "StatusText"; //$NON-NLS-1$

	/**
	 * Further bundle keys, public; LAST_BAD_HTML_KEY carries lastBadHtml, GETTING_TRACK_INFO_KEY
	 * carries pendingItem as a Parcelable, and the last three carry the refresh spinner and
	 * expandable-playlist flags.
	 */
	public static final String LAST_BAD_HTML_KEY = "LastBad7Html"; //$NON-NLS-1$
	public static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo"; //$NON-NLS-1$
	public static final String NEED_REFRESH_KEY = "NeedRefreshAction"; //$NON-NLS-1$
	public static final String START_PROGRESS_KEY = "StartProgressWhenActionReady"; //$NON-NLS-1$
	public static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable"; //$NON-NLS-1$

	private static final int LAYOUT_ID = R.layout.audio_main;
	/**
	 * Request codes that also serve as pendingRequestCode values; requestStoragePermissionAndSet
	 * and onRequestPermissionsResult map each one to a RingtoneManager sound type, so the three
	 * must stay distinct.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION = 2;
	private static final int PERMISSION_SET_ALARM = 3;
	/**
	 * Ids for the managed dialogs passed to showDialog; onCreateDialog builds them and
	 * onPrepareDialog fills or starts work for them. They share numbers with the permission codes
	 * but live in a separate id space.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_WAIT = 3;

	/**
	 * Passed to startActivityForResult for the system write-settings screen; onActivityResult
	 * matches it to resume the pending sound action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	@SuppressWarnings("WeakerAccess")
	int themeIndex = -1;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audioplayer_1588189214_86762c0248_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Together these hold a sound action that is waiting on a dialog, a permission prompt or the
	 * settings screen; -1 in both means nothing is pending, and each completion or cancel path
	 * sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint colors for the control bar; applyThemeColors replaces both, and the shuffle and repeat
	 * indicators use normalColor when a mode is on and accentColor when it is off.
	 */
	private int normalColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound becomes true only in playerConnection.onServiceConnected; bindPending stops
	 * onStart and playTrackAt from binding a second time while a bind is still under way. onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; shareAsAction decides whether the share menu item is
	 * pinned or removed.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Tells the blink runnable which visibility to apply on its next tick; the runnable flips it
	 * after each tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate from the default display; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
	 * consumed once, either by refreshPlaylistAdapter or by playerConnection, whichever finds both
	 * playlist and service ready.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;

	/**
	 * Mirrors the last text given to setTrackTitleText; it is saved in the bundle and compared
	 * with the no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audioplayer_1588189214_86762c0248.CacheUpdateTask cacheTask;

	private View trackInfoView;

	/**
	 * Contents of the track info dialog, filled by showTrackInfo and restored from the bundle;
	 * onPrepareDialog hides each section whose text is null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the item whose info is being fetched while the wait dialog is up, and
	 * pendingTask is the running lookup; both are nulled when the result arrives, when the wait
	 * dialog is cancelled, when the asset cannot be opened, and in onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	/**
	 * Compared with a live stream's uri by isNewBadHtml; when they are equal the metadata lookup
	 * is skipped and an empty result is shown straight away.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is open; its OK button and cancel listener clear it, and
	 * onCreate uses it to pick the playlist load age.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * refreshInProgress records that the spinner was requested before the refresh menu item
	 * existed, so onCreateOptionsMenu can start it later; refreshNeeded decides whether the
	 * refresh item is kept in the menu at all.
	 */
	private boolean retainingInstance;
	private boolean refreshInProgress;
	private boolean refreshNeeded;

	private static boolean firstRun = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private Playlist playlist;
	/**
	 * Shared by all instances; only isParentReachable uses it.
	 */
	private static ActivityHelper platformHelper = new ActivityHelper();
	private CacheSession cacheItemTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Blinks the current time while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily by setCurrentTimeText, so a tick that runs before
			// the first lookup does nothing and leaves blinkVisible unchanged.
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
	});

	/**
	 * Refreshes the seek bar and current time once a second; it reposts itself only while the
	 * service reports playing, so the loop ends by itself after a pause or stop and must be
	 * restarted by updatePlayerControls.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the text then falls back to
					// "0:00" instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting through the seek bar runs the next tick on the UI thread that
						// owns the view.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ActivityHelper with the "material" argument.
		return platformHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(LAYOUT_ID);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int initColor) {
		// A background of -1 means no color was supplied, so the music controls keep their current
		// background; initColor is passed on to applyThemeColors, where -1 means derive the color
		// from the toolbar theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(initColor);
	}
	private void applyThemeColors(int color) {
		// With -1 the text color of the toolbar theme is used; if the toolbar_theme attribute does
		// not resolve, normalColor keeps its previous value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
							toolbarTheme));
			}
		}
		else {
			normalColor = color;
		}

		// The accent starts equal to normalColor and becomes the theme's inactive variant only
		// when toolbar_theme resolves; if it resolves to 0, on and off indicators are tinted
		// alike.
		accentColor = normalColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,
					toolbarTheme), normalColor);
		}

		// These locals shadow the fields of the same names, so this method tints views without
		// caching them in the fields.
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(normalColor);
		}
		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(normalColor);
		}
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(normalColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for ringtones only, the device is a phone; each failure
	 * shows a long toast. On success the item, folder and type go to SetRingtoneService, which
	 * answers with a local broadcast.
	 */
	private void setAsSound(int itemIndex, int ringtoneType) {
		int errorMessageId;
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type is refused on devices without telephony; notification
					// and alarm sounds are still allowed there.
					if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				} else
					errorMessageId = R.string.error_could_not_get_selected_item;
			} else
				errorMessageId = R.string.error_no_playlist;
			Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its localized name for toast messages; any other type throws
	 * IllegalArgumentException, so callers must pass one of the three constants.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int messageId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			messageId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			messageId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			messageId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(messageId);
	}

	private void setPlayControlsVisible(boolean isPlaying) {
		// Pause is shown only when the service is playing this activity's playlist, so playback
		// started from another playlist leaves the play button visible here.
		boolean playing = isPlaying && isServicePlaylistActive();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@SuppressWarnings("ResourceType")
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		setRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// A null or empty toastText suppresses the toast, which is how the options menu path
		// changes the mode silently.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	@SuppressWarnings("ResourceType")
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		Playlist otherPlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			otherPlaylist = audioService.getPlaylist();
		}
		if (otherPlaylist != null) {
			otherPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
			    boolean shouldShuffle = true;
				if (playlist != null) {
					shouldShuffle = !otherPlaylist.hasSameOrder(playlist);
				}
				if (shouldShuffle) {
					otherPlaylist.shuffle();
				}
			}
		}

		setShuffleIndicator(shuffleMode);
		// Stored under PLAYLIST_MODE, which loadShuffleMode reads back on later starts.
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * loadShuffleMode returns null only when the preferences object is null, because it defaults
	 * to SEQUENTIAL; the playlist and service fallbacks therefore apply only in that case.
	 * Example: with nothing stored the result is SEQUENTIAL from the default string.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order of sources as getShuffleMode: stored value first, defaulting to OFF, then
	 * playlist, then service.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Enum valueOf throws IllegalArgumentException if the stored string is not the name of a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(s);
		}

		return repeatMode;
	}

	/**
	 * SHUFFLE keeps whatever drawable the button has and tints it normalColor; SEQUENTIAL and any
	 * other mode reset the drawable and use accentColor.
	 */
	private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		int color;
		ImageButton iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = normalColor;
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int color;
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// This filter is replaced by the SRC_IN filter applied after the switch, so the
				// visible tint for ALL_TRACKS is normalColor.
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = normalColor;
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = normalColor;
				break;
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, adds the uri for remote items
	 * and wraps the result in the listening_to string. Example: title "Song", artist "A", no
	 * album, year "1999" gives "Song (A, 1999)"; with no title the uri alone is used and metadata
	 * is ignored.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String s = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				s = item.title;
				String text = "";

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text = text + "(";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}

				// For a remote item the uri follows the bracketed metadata after one space, or
				// stands alone after the title when there is no metadata.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					String shoutcastTitle = item.uri;
					text += shoutcastTitle;
				}
				if (text.length() > 0) {
					s = s + " " + text;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					s = item.uri;
				}
			}
		}
		// Even a null item or an item with neither title nor uri goes through the listening_to
		// format, so the string handed back is built from that template rather than being the bare
		// empty text.
		s = getString(R.string.listening_to, s);
		return s;
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. Autoplay runs only when both playlist and service exist: it plays if
	 * the service is stopped, or paused on a different playlist, and a pause on this same playlist
	 * is left alone.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			int layoutId = R.layout.audio_list_row_audioplayer_1588189214_86762c0248;
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this,
					playlist, layoutId);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean autoplayMatches = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !autoplayMatches)) {
				playTrackAt(autoPlayTrack);
			}
			// autoPlayTrack is consumed whether or not it played, so a later refresh never replays
			// it.
			autoPlayTrack = -1;
		}
		else {
			if (autoPlayPending) {
				boolean autoplayMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !autoplayMatches)) {
					playTrackAt(0);
				}
			}
			else {
				// With no autoplay request the method returns here and autoPlayPending keeps its
				// value.
				return;
			}
		}
		autoPlayPending = false;
	}

	/**
	 * Asks the PlaylistManager service to load the saved JSON playlist, passing maxAgeMillis
	 * through; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the latter leads to startPlaylistExpand.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588189214_86762c0248.PlaylistManager.action.LOAD", null, this, Audioplayer_1588189214_86762c0248_PlaylistManager.class);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588189214_86762c0248_playlist.json");
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Seeds the manager through setLoadedPlaylist with a playlist carrying the name, current modes
	 * and owner class, then sends the resource array ids so the service can expand and save it.
	 * The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives. The name
	 * must match the one onCreate uses.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588189214_86762c0248.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588189214_86762c0248_PlaylistManager.class);
		Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
		String baseFolder = "Audioplayer_1588189214_86762c0248" + "/" + "playlist_49";
		pb.name = baseFolder;
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.ownerClassName = getClass().getName();
		Audioplayer_1588189214_86762c0248_PlaylistManager.setLoadedPlaylist(pb.build());
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588189214_86762c0248_track_files);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588189214_86762c0248_track_titles);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588189214_86762c0248_track_descriptions);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588189214_86762c0248_track_types);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588189214_86762c0248_playlist.json");
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that is no longer attached, are ignored.
		if (position < 0)
			return;
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isPhone()) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position; -1 marks an item not created by
		// onCreateItemContextMenu, so it is left to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int requestCode = 0;
		boolean eventLogged = false;

		switch (item.getGroupId()) {
		case 1:
			if (ringtoneEnabled) {
				requestCode = PERMISSION_SET_RINGTONE;
				// Write-settings access is checked first and storage permission second. Example: a
				// ringtone request without write access opens the settings dialog; after
				// returning, onActivityResult calls requestStoragePermissionAndSet with the stored
				// code and position.
				if (!canWriteSettings()) {
					showWriteSettingsDialog(requestCode, position);
				}
				else {
					requestStoragePermissionAndSet(requestCode, position);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				requestCode = PERMISSION_SET_NOTIFICATION;
				if (!canWriteSettings()) {
					showWriteSettingsDialog(requestCode, position);
				}
				else {
					requestStoragePermissionAndSet(requestCode, position);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				requestCode = PERMISSION_SET_ALARM;
				if (!canWriteSettings()) {
					showWriteSettingsDialog(requestCode, position);
				}
				else {
					requestStoragePermissionAndSet(requestCode, position);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				// The share text is built from the chosen row's item; if that text is empty the
				// app name version of listening_to is used, and no chooser is started when the
				// playlist or item is missing.
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String nowPlayingText = buildNowPlayingText(audioItem);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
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
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingItem = audioItem;
					// Only records the item; showing the wait dialog triggers onPrepareDialog,
					// which starts the lookup for pendingItem.
					showDialog(DIALOG_TRACK_INFO_WAIT);
				}
			}
			break;
		// Download-then-play: a play intent with track index, playlist id, manager prefix,
		// optional title and a PendingIntent that reloads the playlist is wrapped in a
		// PendingIntent with a fresh request code, so it does not replace another pending play.
		// The cache service runs it after the download, or is started with the same extras when
		// unbound.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int playerRequestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("net.ixlerel.dev28822.app708857.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
					playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX",
							Audioplayer_1588189214_86762c0248_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE", title);
					}
					Intent loadIntent = Audioplayer_1588189214_86762c0248_PlaylistManager.createLoadIntent(this,
							"Audioplayer_1588189214_86762c0248_playlist.json");
					playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent pendingPlayIntent = PendingIntent.getService(this, playerRequestCode, playIntent, 0);
					if (pendingPlayIntent != null) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
						}
						else {
							Intent intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", true);
							intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(intent);
						}
						eventLogged = true;
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Plain download without autoplay; live streams and non-downloadable items are skipped,
		// and an unbound cache service is reached by starting it with a DOWNLOAD intent.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioItem.isDownloadable()) {
						if (audioItem.type.isLiveStream()) {
							;
						}
						else {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri);
							}
							else {
								Intent intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
			}
			break;
		// Cancelling needs a bound cache service; unlike download and delete there is no fallback
		// intent.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Both groups play the chosen row, and only these and the download-then-play group count
		// as analytics events.
		case 14:
		case 15:
			eventLogged = true;
			playTrackAt(position);
			break;
		// Pause and stop act only when the row is the current item of the playlist the service is
		// playing; startIndex and autoplay are reset before the service action is sent.
		case 16:
			if (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			if (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// Resets a track: when it is the service's current item it seeks to 0, and in either case
		// the cached size is set to 0 if the cache service is bound. The list is redrawn only when
		// one of those happened, so a non-current row with no cache service changes nothing.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(position), 0);
					}
					changed = true;
				}
				else {
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(position), 0);
						changed = true;
					}
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file directly when the cache service is bound, otherwise through a
		// DELETE intent that starts it.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						Intent intent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// The analytics helpers are called only for their effect, if any; their return values are
		// dropped.
		if (eventLogged) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Records the action, then either acts at once when storage permission is already held or asks
	 * for it; the answer comes back in onRequestPermissionsResult under the same request code. The
	 * rationale dialog's OK button reads pendingRequestCode, which holds the same value set here.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; the permission is requested
				// again once the user accepts it.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audioplayer_1588189214_86762c0248.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Only the three sound codes act; any other code just clears the pending state.
			switch (requestCode) {
			case PERMISSION_SET_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_SET_NOTIFICATION:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_SET_ALARM:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			// permission was already granted
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Records the action and offers the system write-settings screen for this package; its result
	 * returns to onActivityResult under REQUEST_WRITE_SETTINGS, while the negative button or a
	 * cancel clears the pending state.
	 */
	private void showWriteSettingsDialog(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:net.ixlerel.dev28822.app708857"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Both buttons share okListener, which tells them apart by whichButton; cancelListener covers
	 * back and outside touches.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE under a fixed name, apart from getPreferences, which
	 * stores the list position and playback state.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("net.ixlerel.dev28822.app708857.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reuses one Toast, so fast repeated mode changes replace the visible text instead of queueing
	 * several toasts.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the bundle and later
	 * comparisons still see the latest text.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Looks the seek bar up if needed, then returns both bar and time text to the start.
	 */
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
	 * Moves the local current index first, then fetches the item from the adapter; with no item or
	 * no service it returns after the index has already moved. Otherwise it hands over the
	 * playlist and sends the play action with the index, binding with that intent when not yet
	 * bound. recyclerView must already be set, as onCreate does.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) ((PlaylistAdapter)adapter).getItem(position);
		}
		if (audioItem == null)
			return;
		if (audioService == null)
			return;
		// Assign latest playlist
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
		startService(intent);
		// Dropping the cached title view makes the next lookup find it again and makes
		// updatePlayerControls replace the title with the service's now-playing text.
		titleView = null;
		if (!serviceBound) {
			bindPending = true;
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		else {
			updatePlayerControls();
		}
	}

	private boolean isServicePlaylistActive() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no per-app write-settings grant, so access is assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A device is treated as a phone unless the telephony service reports PHONE_TYPE_NONE; with no
	 * TelephonyManager at all the answer is true.
	 */
	private boolean isPhone() {
		boolean allowed = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			allowed = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return allowed;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * With the menu item present the action view is expanded now; otherwise refreshInProgress is
	 * set so onCreateOptionsMenu starts it once the item exists.
	 */
	private void showRefreshSpinner() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else {
			// Started once the refresh action exists
			pending = true;
		}
		refreshInProgress = pending;
	}

	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Looks the seek bar up again on every call. When the service plays this playlist it sets
	 * range, position, both times and, if needed, the title, starts the progress loop while
	 * playing and installs the seek listener; otherwise it disables and zeroes everything and
	 * shows no_track.
	 */
	private void updatePlayerControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int maxPosition = audioService.getDuration();
					seekBar.setMax(maxPosition);

					// The title is replaced only when the view was dropped or shows no_track, so
					// an error message or other status text already on screen is kept.
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					String currentTime = null;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);

					int maxDuration = audioService.getDuration();
					String maxTime = null;
					if (maxDuration != -1) {
						maxTime = TimeFormatter.format(maxDuration);
					}
					else {
						maxTime = "0:00";
					}
					setTotalTimeText(maxTime);

					if (audioService.isPlaying()) { /* now playing */
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// setProgress calls from progressRunnable and the broadcasts also reach
						// this listener with fromUser false, so only user drags seek. The seek is
						// sent only when the service plays this playlist, but the time text
						// follows the drag either way.
						if (fromUser) {
							boolean canSeek = audioService != null;
							if (canSeek) {
								if (isServicePlaylistActive()) {
									audioService.seekTo(progress);
								}
								String currentTime = TimeFormatter.format(progress);
								setCurrentTimeText(currentTime);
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

				setPlayControlsVisible(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				setPlayControlsVisible(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				// Stops any pause blinking and makes the current time visible again.
				clearTimesAndTitle();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static setLoadedPlaylist before the SAVE
	 * intent, since the intent itself carries only the file name.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588189214_86762c0248.PlaylistManager.action.SAVE", null, this, Audioplayer_1588189214_86762c0248_PlaylistManager.class);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588189214_86762c0248_playlist.json");
		Audioplayer_1588189214_86762c0248_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reads listIndex from the activity's own preferences, 0 when unset, and scrolls there.
	 */
	private void restoreListIndex() {
		SharedPreferences data = getPreferences(MODE_PRIVATE);
		if (data != null) {
			int index = data.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no such row) stored as 0, and, when a playlist
	 * exists, its playback state name and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences data = getPreferences(MODE_PRIVATE);
			if (data != null) {
				SharedPreferences.Editor editor = data.edit();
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Dispatches on the clicked view's id; only a successful play counts as an analytics event.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		boolean eventLogged = false;
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Assign latest playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack = 0;
					if (playlist != null) {
						currentTrack = playlist.getCurrentIndex();
					}
					intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventLogged = true;
				}
			}
			else {
				if (id == R.id.pause) {
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				else {
					if (id == R.id.stop) {
						if (audioService != null) {
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					else {
						// Previous and next go to the service only when it plays this playlist;
						// otherwise the local current index moves and the list is redrawn without
						// starting playback.
						if (id == R.id.prev) {
							if (isServicePlaylistActive()) {
								intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
								startService(intent);
							}
							else {
								if (playlist != null) {
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else {
							if (id == R.id.next) {
								if (isServicePlaylistActive()) {
									intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
									startService(intent);
								}
								else {
									if (playlist != null) {
										playlist.next(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							}
							else {
								// Toggles between the two shuffle modes based on the persisted
								// mode, then persists the new one.
								if (id == R.id.indicator_shuffle) {
									Playlist.ShuffleMode newMode;
									String toastText;
									if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
										newMode = Playlist.ShuffleMode.SHUFFLE;
										toastText = getString(R.string.audio_shuffle_is_on);
									}
									else {
										newMode = Playlist.ShuffleMode.SEQUENTIAL;
										toastText = getString(R.string.audio_shuffle_is_off);
									}
									setPlaylistMode(newMode, toastText);

								}
								else {
									// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
									// a toast naming the new mode.
									if (id == R.id.indicator_repeat) {
										Playlist.RepeatMode mode = getRepeatMode();
										Playlist.RepeatMode newMode;
										String toastText;
										switch (mode) {
										case OFF:
											newMode = Playlist.RepeatMode.ONE_TRACK;
											toastText = getString(R.string.repeating_current_song);
											setRepeatMode(newMode, toastText);
											break;
										case ONE_TRACK:
											newMode = Playlist.RepeatMode.ALL_TRACKS;
											toastText = getString(R.string.repeating_all_songs);
											setRepeatMode(newMode, toastText);
											break;
										case ALL_TRACKS:
											newMode = Playlist.RepeatMode.OFF;
											toastText = getString(R.string.repeat_is_off);
											setRepeatMode(newMode, toastText);
											break;
										default:
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		if (eventLogged) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}


	@Override
	public void onDelayedAdLoad() {
		// After the base class's delayed load, an ad is loaded into the contentAdLayout container.
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is pinned, the item is always shown in the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (shareAsAction) {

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

		// refreshItem is kept only when refreshNeeded; a spinner that was requested before the
		// menu existed is started now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the base class's three-argument overload with the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubMenu.findItem(itemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				default:
					itemId = R.id.repeat_mode_off;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListState();
			startPlaylistExpand();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share: {
			String nowPlayingText;
			// When the service is prepared, its now-playing text is used without the no_track
			// string and with the uri added for remote items; otherwise the text is built from the
			// local current item, and an empty result falls back to the app name.
			if (audioService != null && audioService.isPrepared()) {
				nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0) {
					if (!nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, nowPlayingText);
					}
					else {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = "";
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					String shoutcastTitle = audioItem.uri;
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += shoutcastTitle;
				}
			}
			else {
				int currentTrackIndex = -1;
				if (playlist != null) {
					currentTrackIndex = playlist.getCurrentIndex();
				}
				if (currentTrackIndex != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				else {
					nowPlayingText = "";
				}
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			handled = true;
			break;
		}
		// The shuffle cases leave handled false, so the base class also sees these items.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// The repeat cases act only when a playlist exists; otherwise the item falls through to
		// the base class.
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
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int type;
		switch (requestCode) {
		case PERMISSION_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				type = RingtoneManager.TYPE_RINGTONE;
				setAsSound(pendingTrackIndex, type);
			}
			break;
		case PERMISSION_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				type = RingtoneManager.TYPE_NOTIFICATION;
				setAsSound(pendingTrackIndex, type);
			}
			break;
		case PERMISSION_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				type = RingtoneManager.TYPE_ALARM;
				setAsSound(pendingTrackIndex, type);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates the controls stub, wires the buttons and list, restores the bundle and reads the
	 * autoplay extra on a fresh start only. If the manager is idle, an expandable playlist is
	 * loaded from file and a plain one is built from the resource arrays; if it is busy, the flags
	 * are recomputed on a fresh start and the spinner shown while expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1588189214_86762c0248_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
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
		// recyclerView is dereferenced here without a null check, as in several other methods, so
		// the layout must contain the recycler view.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = AppInfo.getAppNameResId(this);
		}
		boolean trackInfoBusy;
		if (savedInstanceState != null) {
			trackInfoBusy = savedInstanceState.getBoolean(TRACK_INFO_KEY);
			showingTrackInfo = trackInfoBusy;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// A saved pendingItem means a lookup was running, so the load below treats track info
			// as busy.
			if (pendingItem != null) {
				trackInfoBusy = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}
		else {
			trackInfoBusy = false;
		}
		Intent intent = getIntent();
		// Only a fresh start reads the extra, so recreating the activity after rotation does not
		// autoplay again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Audioplayer_1588189214_86762c0248_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1588189214_86762c0248_track_types,
					R.array.Audioplayer_1588189214_86762c0248_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Example: a fresh start passes DAY_IN_MILLIS, while a recreation with the info
				// dialog open or a lookup saved passes 0 instead.
				startPlaylistLoad(!showingTrackInfo && !trackInfoBusy ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
				pb.name = "Audioplayer_1588189214_86762c0248" + "/" + "playlist_49";
				Playlist.PlaylistExpander tracks = pb.fromResources(this,
						R.array.Audioplayer_1588189214_86762c0248_track_files,
						R.array.Audioplayer_1588189214_86762c0248_track_titles,
						R.array.Audioplayer_1588189214_86762c0248_track_descriptions,
						R.array.Audioplayer_1588189214_86762c0248_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1588189214_86762c0248_track_types,
						R.array.Audioplayer_1588189214_86762c0248_track_files);
			}
			if (Audioplayer_1588189214_86762c0248_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColors to take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Binds the player and cache services unless bound or pending, registers each local receiver
	 * once, and refreshes the controls; the controls are updated again when the player connection
	 * arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			// The bind intent carries the START action and player type 0.
			Intent intent = new Intent("net.ixlerel.dev28822.app708857.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound is set only in cacheConnection once the connection arrives.
			bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588189214_86762c0248.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189214_86762c0248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189214_86762c0248.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189214_86762c0248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189214_86762c0248.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlayerControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cacheTask, unbinds both services and unregisters the receivers. The receivers are nulled so
	 * the next onStart registers them again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audioplayer_1588189214_86762c0248_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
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
		// Dropping the cached views makes the next update look them up again; a null titleView
		// also lets updatePlayerControls refresh the title.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * For expandable playlists the manager's stored status decides the next step: EXPANDED starts
	 * a new expansion and SAVED reloads with a one-day maximum age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus playlistStatus = Audioplayer_1588189214_86762c0248_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else {
				if (playlistStatus == PlaylistStatus.SAVED) {
					startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here while the system retains the instance and reset to false in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the list position and playback state on every pause, so restoreListIndex finds
		// them on return.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onDestroy() {
		// Cancels any running track info lookup and drops the item and the service reference.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		savedInstanceState.putBoolean(TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is captured only while the info dialog is open with its view inflated;
		// otherwise no offset is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_KEY, refreshInProgress);
		savedInstanceState.putBoolean(NEED_REFRESH_KEY, refreshNeeded);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * The wait dialog is an indeterminate progress dialog; the info dialog inflates a new
	 * trackInfoView each time it is created and is returned directly, skipping the shared return.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;
		case DIALOG_TRACK_INFO_WAIT:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the lookup and removes the dialog only when a task is
					// running; without one the cancel simply dismisses it.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_WAIT);
					}
				}
			});
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		default:
			break;
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty or null title shows the track_has_no_title string instead.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(title);
				}

				View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
				View artistSeparatorView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.VISIBLE);
					}
					if (artistSeparatorView != null) {
						artistSeparatorView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.GONE);
					}
					if (artistSeparatorView != null) {
						artistSeparatorView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
				View albumSeparatorView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.VISIBLE);
					}
					if (albumSeparatorView != null) {
						albumSeparatorView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.GONE);
					}
					if (albumSeparatorView != null) {
						albumSeparatorView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
				View yearSeparatorView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.VISIBLE);
					}
					if (yearSeparatorView != null) {
						yearSeparatorView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.GONE);
					}
					if (yearSeparatorView != null) {
						yearSeparatorView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSeparatorView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					}
					if (shoutcastSeparatorView != null) {
						shoutcastSeparatorView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.GONE);
					}
					if (shoutcastSeparatorView != null) {
						shoutcastSeparatorView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSeparatorView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.VISIBLE);
					}
					if (descriptionSeparatorView != null) {
						descriptionSeparatorView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has been laid out with
						// the new description; otherwise there would be no content height to
						// scroll into.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.GONE);
					}
					if (descriptionSeparatorView != null) {
						descriptionSeparatorView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_TRACK_INFO_WAIT:
			// Live streams use MetadataTask on the uri unless the uri equals lastBadHtml, in which
			// case an empty result is shown at once. Other items read info from the asset, under
			// the playlist folder, or from the file uri. If the asset cannot be opened, the
			// pending state is cleared and a runnable is posted.
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					if (isNewBadHtml(pendingItem.uri)) {
						final AudioItem audioItem = pendingItem;
						pendingItem = audioItem;
						MetadataTask.LoadListener metadataTaskListener = new Audioplayer_1588189214_86762c0248$16(this, audioItem);
						MetadataTask metadataTask = new MetadataTask(metadataTaskListener);
						pendingTask = metadataTask;
						metadataTask.execute(audioItem.uri);
					}
					else {
						showTrackInfo(pendingItem, LookupResult.empty());
					}
				}
				else {
					final AudioItem audioItem = pendingItem;
					pendingItem = audioItem;
					TrackInfoCallback trackInfoTaskListener = new Audioplayer_1588189214_86762c0248$17(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskListener);
						pendingTask = assetInfoTask;
						String path = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							// Example: folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3".
							path = folder + "/" + path;
						}
						try {
							AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
							assetInfoTask.execute(fileDescriptor);
						}
						catch (IOException ex) {
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audioplayer_1588189214_86762c0248$18(this, audioItem));
							}
						}
					}
					else {
						FileInfoTask fileInfoTask = new FileInfoTask(trackInfoTaskListener);
						pendingTask = fileInfoTask;
						fileInfoTask.execute(audioItem.uri);
					}
				}
			}
			else {
				// With nothing to look up, the wait dialog is removed through the handler, after
				// this prepare call has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_WAIT);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * A null uri counts as not new; otherwise it is new whenever it differs from lastBadHtml. The
	 * method only compares and never changes lastBadHtml.
	 */
	private boolean isNewBadHtml(String lc) {
		if (lc == null) {
			return false;
		}
		boolean newBadHtml = !lc.equals(lastBadHtml);
		return newBadHtml;
	}

	/**
	 * Clears the pending lookup, then on the UI thread removes the wait dialog, fills the dialog
	 * fields and shows the info dialog. A non-empty result adds the song title two line breaks
	 * below the item title and builds status lines; artist, album and year are blanked, so those
	 * sections hide. Example: "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
	 */
	void showTrackInfo(final AudioItem item, final LookupResult result) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_WAIT);
					String status = "";
					// The empty result is recognized by identity with LookupResult.empty(), and it
					// leaves trackInfoShoutcast empty.
					if (result != null && result != LookupResult.empty()) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = result.getSongTitle().length() > 0 ?
								item.title + newline + newline + result.getSongTitle() :
								item.title;
						status = Audioplayer_1588189214_86762c0248.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline
								+ Audioplayer_1588189214_86762c0248.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ newline
								+ Audioplayer_1588189214_86762c0248.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
								+ Audioplayer_1588189214_86762c0248.this.getString(R.string.metadata_max_listeners, result.maxListeners) + newline
								+ Audioplayer_1588189214_86762c0248.this.getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						status = "";
					}
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Runs in the background over the playlist and reconciles each item's cache flag and state
	 * with the files on disk and the service's playback; it returns whether anything changed, and
	 * onPostExecute redraws the list only then.
	 */
	final class CacheUpdateTask
			extends AsyncTask<Object, Integer, Boolean> /* <Params, Progress, Result>*/
	{
		Audioplayer_1588189214_86762c0248 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;
			Playlist playlist;
			playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				String currentTrackId = null;
				// The file-existence checks run only when CacheSettings.isCacheEnabled() is true,
				// and queued items are downloaded only when CacheSettings.isAutoDownloadEnabled()
				// is true.
				boolean checkRemoteData = CacheSettings.isCacheEnabled();
				boolean verifyMd5 = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean autoplayMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared with
					// AudioItem.empty(), so no row counts as the service's current item.
					AudioItem autoplayItem = autoplayMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						currentTrackId = audioItem.uri;
						boolean autoplayItemMatches = audioItem.isSameAs(autoplayItem);
						if (activity.cacheService.isItemLoaded(currentTrackId)) {
							CacheItem cacheItem = activity.cacheService.getItem(currentTrackId);
							boolean cached = false;
							// An item flagged cached keeps the flag only when the file checks run
							// and the file exists; with the checks off, every cached flag is
							// cleared.
							if (cacheItem.cached) {
								if (checkRemoteData) {
									if (activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										String dataPath = activity.cacheService.getItemPath(currentTrackId);
										File cachedFile = new File(dataPath);
										if (cachedFile.exists()) {
											cached = true;
										}
									}
								}
								if (!cached) {
									activity.cacheService.setItemFlag(currentTrackId, false);
									changed = true;
								}
							} else {
								// A DOWNLOADED item without the flag gets the flag if its file
								// exists, or falls back to NONE; either way the pass counts as a
								// change.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (checkRemoteData) {
										if (activity.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
											String dataPath = activity.cacheService.getItemPath(currentTrackId);
											File cachedFile = new File(dataPath);
											if (cachedFile.exists()) {
												cached = true;
											}
										}
									}
									if (cached) {
										activity.cacheService.setItemFlag(currentTrackId, true);
									} else {
										activity.cacheService.setItemState(currentTrackId, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// A QUEUED item is downloaded when auto download is on, unless it is a
							// live stream or not downloadable; PLAYING or STREAMING items that are
							// not the service's current item are set to STOPPED.
							if (verifyMd5 && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable()) {
									if (audioItem.type.isLiveStream()) {
										;
									} else {
										activity.cacheService.downloadFile(audioItem.uri);
									}
								}
							} else {
								if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!autoplayMatches || !autoplayItemMatches) {
										activity.cacheService.setItemState(currentTrackId, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
						}
						// The service's current item takes its state from the live service:
						// STREAMING or PLAYING while playing, PAUSED while paused, and nothing
						// when stopped.
						if (autoplayMatches && autoplayItemMatches) {
							if (activity.audioService.isPlaying()) {
								CacheItem.CacheState state;
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
								activity.cacheService.setItemState(currentTrackId, state);
								changed = true;
							} else {
								if (activity.audioService.isPaused()) {
									CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
									activity.cacheService.setItemState(audioItem.uri, state);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player service only the cache flags are reconciled and no
					// playback states are set.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						currentTrackId = audioItem.uri;
						if (activity.cacheService.isItemLoaded(currentTrackId)) {
							CacheItem cacheItem = activity.cacheService.getItem(currentTrackId);
							boolean cached = false;
							if (cacheItem.cached) {
								if (checkRemoteData) {
									if (activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										String dataPath = activity.cacheService.getItemPath(currentTrackId);
										File cachedFile = new File(dataPath);
										if (cachedFile.exists()) {
											cached = true;
										}
									}
								}
								if (!cached) {
									activity.cacheService.setItemFlag(currentTrackId, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (checkRemoteData) {
										if (activity.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
											String dataPath = activity.cacheService.getItemPath(currentTrackId);
											File cachedFile = new File(dataPath);
											if (cachedFile.exists()) {
												cached = true;
											}
										}
									}
									if (cached) {
										activity.cacheService.setItemFlag(currentTrackId, true);
									}
									else {
										activity.cacheService.setItemState(currentTrackId, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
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
	 * Ignores every broadcast unless the service plays this activity's playlist. State changes
	 * switch the controls, position changes move the seek bar, text changes update the title, and
	 * errors show their message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if (!isServicePlaylistActive()) {
				return;
			}
			if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = broadcastIntent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
				int playerType = broadcastIntent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant for valueOf to
				// succeed.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Paused starts the time blinking, Playing refreshes the controls and stops it,
				// Preparing shows the new title and zeroes the time, and Stopped resets the bar
				// and blanks the title; the list is redrawn after each state.
				case Paused:
					setPlayControlsVisible(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				case Playing:
					updatePlayerControls();
					setPlayControlsVisible(true);
					clearTimesAndTitle();
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					setPlayControlsVisible(true);
					clearTimesAndTitle();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();

					setPlayControlsVisible(false);
					clearTimesAndTitle();
					// After a stop a no_track title is kept, while any other title is blanked.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				if ("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The seek position extra defaults to 0 when absent.
						int progress = broadcastIntent.getIntExtra("net.ixlerel.dev28822.app708857.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						String currentTime = TimeFormatter.format(progress);
						setCurrentTimeText(currentTime);
					}
				} else {
					// An empty or missing text becomes no_track. While the service is stopped,
					// non-empty text is replaced by "" unless the title currently shows no_track
					// or nothing has been set.
					if ("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String text = broadcastIntent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
						if (text != null && text.length() != 0) {
							if (audioService != null) {
								if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
									if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
										text = "";
									}
								}
							}
						} else {
							text = getString(R.string.no_track);
						}
						setTrackTitleText(text);
					} else {
						// TRACK_CHANGED needs no handling here; only ERROR shows its message, and
						// only when the message is present.
						if (!"net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED".equals(action)
								&& "net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
							String message = broadcastIntent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
							if (message != null) {
								setTrackTitleText(message);
							}
						}
					}
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping the current track and state of the service's playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Returns without handing over when the service's playlist matches neither the current
		// local playlist nor the new one. Otherwise it keeps the service's track: if the stored
		// index is -1 or points at a different item, the current item is found in the new playlist
		// by identity, then by uri. Example: uri X at index 3 lands at index 5 if the new list has
		// X there.
		if (audioService != null && newPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.prepare();
				if (!existingPlaylist.matches(playlist)) {
					if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
				}
				int existingPlaylistIndex = existingPlaylist.getCurrentIndex();
				if (existingPlaylistIndex == -1
						|| !AudioItem.areSame(existingPlaylist.getItem(existingPlaylistIndex), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						existingPlaylistIndex = newPlaylist.indexOf(item);
						if (existingPlaylistIndex == -1) {
							existingPlaylistIndex = newPlaylist.indexOfUri(item.uri);
						}
					}
					else {
						existingPlaylistIndex = -1;
					}
				}
				// An index not found in the new playlist leaves its current index as it is.
				if (newPlaylist.isValidIndex(existingPlaylistIndex)) {
					newPlaylist.setCurrentIndex(existingPlaylistIndex);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// When the service has no playlist, the new one is handed over without any index or
			// state copied.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Loaded and expanded playlists replace the local one, keep the persisted modes and are synced
	 * to the service; the loaded case also saves, refreshes the controls and starts blinking when
	 * paused. A failed load starts expansion, and expansion or an ERROR_EXPANDING status hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189214_86762c0248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean needSync = true;
				// needSync is decided against the old local playlist, so it must be computed
				// before the playlist field is replaced: true when the service is bound and either
				// has no playlist or plays the same one.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					needSync = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audioplayer_1588189214_86762c0248_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					setShuffleIndicator(getShuffleMode());
					setRepeatIndicator(getRepeatMode());
					// The adopted playlist is written back through the manager.
					savePlaylistToFile();
					if (needSync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerControls();

					if (audioService != null && isServicePlaylistActive()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else {
				if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189214_86762c0248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					startPlaylistExpand();
				} else {
					if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189214_86762c0248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						boolean needSync = true;
						// Same check as for a loaded playlist, again taken before the replacement.
						if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
							needSync = false;
						}

						Playlist.RepeatMode repeatMode = getRepeatMode();
						Playlist.ShuffleMode shuffleMode = getShuffleMode();
						Playlist newPlaylist = Audioplayer_1588189214_86762c0248_PlaylistManager.getLoadedPlaylist();
						if (newPlaylist != null) {
							playlist = newPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							syncServicePlaylist(playlist);
							refreshPlaylistAdapter();
							setShuffleIndicator(getShuffleMode());
							setRepeatIndicator(getRepeatMode());
							if (needSync) {
								audioService.setPlaylist(playlist);
								audioService.startIndex = 0;
							}
						}

						// The spinner is hidden even when the manager returned no playlist.
						hideRefreshSpinner();
					} else {
						if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189214_86762c0248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

						} else {
							if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189214_86762c0248.PlaylistManager.broadcast.ERROR".equals(action)) {
								String statusString = broadcastIntent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
								if (statusString != null) {
									// The STATUS extra must name a PlaylistStatus constant; only
									// ERROR_EXPANDING has an effect.
									PlaylistStatus status = PlaylistStatus.valueOf(statusString);
									switch (status) {
									default:
										break;
									case ERROR_EXPANDING:
										hideRefreshSpinner();
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private void clearTimesAndTitle() {
		// Does nothing until the time view has been looked up; otherwise it stops the blinking and
		// leaves the time visible.
		if (blinkController == null || currentTimeView == null) {
			return;
		}
		blinkController.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Takes the service from the binder's serviceRef, refreshes the controls and starts
		// blinking if paused. A non-empty service playlist that is the same as ours replaces the
		// local object; an empty or missing one receives ours. Autoplay then follows the same
		// stopped-or-paused-elsewhere rule as refreshPlaylistAdapter and clears both autoplay
		// markers.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder playerBinder = (ServiceBinder)binder;
			audioService = (AudioService)playerBinder.serviceRef.get();
			serviceBound = true;

			updatePlayerControls();
			if (audioService != null && isServicePlaylistActive()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist != null && existingPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(existingPlaylist)) {
						// After this the activity and service share one playlist object, so index
						// changes made by either side are seen by both.
						playlist = existingPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existingPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Autoplay runs here because the service may connect after the playlist is ready.
				// Here it plays under the same stopped/paused check used in refreshPlaylistAdapter.
				boolean autoplayMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !autoplayMatches);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						if (canAutoPlay) {
							playTrackAt(0);
						}
						autoPlayPending = false;
					}
				}
			}

			setShuffleIndicator(getShuffleMode());
			setRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Switches the cache to "audio_cache.dat" and passes this activity's own cache file name
		// to mergeAndDelete.
		public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)cacheBinder.serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audioplayer_1588189214_86762c0248_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clears the cached task along with the flag.
			cacheBound = false;
			cacheItemTask = null;
		}
	};
}
