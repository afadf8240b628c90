/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls and a seek bar, and drives playback through a bound AudioService plus downloads through
 * a bound AudioCacheService. The playlist is built from resource arrays in onCreate, or, when it
 * is expandable, comes from the playlist manager service, which loads a saved file or expands the
 * arrays and answers with local broadcasts that PlaylistManagerReceiver handles. Playback changes
 * reach the screen through AudioServiceReceiver. Services are bound and receivers registered in
 * onStart and both are released in onStop, so every UI callback sees a live service only between
 * those two calls. Shuffle and repeat modes persist in a named preferences file, and the list
 * scroll position persists in the activity's own preferences. Long-pressing a track can set it as
 * a ringtone, notification or alarm sound after permission checks, share it, or open a track-info
 * dialog filled by background lookup tasks.
 */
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
 * Besides the activity lifecycle, it receives clicks from the player buttons as a
 * View.OnClickListener and row taps and context-menu builds from PlaylistAdapter through the two
 * adapter listener interfaces.
 */
public class Audioplayer_1588166779_71a0edff84 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * File name sent as the FILENAME extra with every playlist manager load, save and expand
	 * request, and used by createLoadIntent when a download is set to play afterwards.
	 */
	static final String PLAYLIST_FILENAME = "Audioplayer_1588166779_71a0edff84_playlist.json";
	/**
	 * Name given to every playlist this screen builds, for both the resource-built list and the
	 * expanded shell.
	 */
	private static final String AUDIO_PLAYLIST_ID = "Audioplayer_1588166779_71a0edff84/playlist_17";
	/**
	 * Named preferences file holding the shuffle and repeat modes. It is separate from the
	 * activity's own getPreferences file, which holds the list position.
	 */
	private static final String PREFS_NAME = "net.ixlerel.dev28822.app708857.AudioActivity";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	/**
	 * Stores a Playlist.ShuffleMode name; readSavedShuffleMode parses it back with valueOf.
	 */
	private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
	/**
	 * Per-screen cache file that cacheConnection hands to mergeAndDelete once the cache service
	 * connects.
	 */
	private static final String CACHE_FILENAME = "Audioplayer_1588166779_71a0edff84_cache.dat";

	/**
	 * Bundle key for the parcelled pendingItem. When it is present on restore, a track-info lookup
	 * was under way and onCreate treats the info dialog as active.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	/**
	 * Bundle key that carries lastBadHtml across recreation.
	 */
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";

	/**
	 * Last toolbar swatch colour, also painted onto the music controls background.
	 */
	private int toolbarColor;

	private static boolean sEnabled = true;

	/**
	 * Shared helper whose isParentReachable decides whether the toolbar offers up navigation.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// cache

	private boolean cacheServiceBound;
	/**
	 * Live cache service reference set by cacheConnection. Many context actions fall back to start
	 * intents when it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Background reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Cleared when the cache service disconnects so no request outlives the connection.
	 */
	private CacheSession pendingCacheRequest;

	// track info
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState and
	 * reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in the info dialog. Each field is filled by fillTrackInfo, saved in the Bundle,
	 * and an empty or null field hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Running lookup task, if any. Cancelling the progress dialog and onDestroy both cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Track whose info is being fetched. Dialog 3 reads it in onPrepareDialog to start a lookup,
	 * and loadTrackInfo clears it once results arrive.
	 */
	AudioItem pendingItem;
	/**
	 * A live stream whose uri equals this value skips the metadata lookup and shows the dialog
	 * with an empty result. It is saved in and restored from the Bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is up. The OK button and cancel both clear it, and onCreate
	 * uses it to load the playlist without a staleness limit.
	 */
	boolean showingTrackInfo;

	// ringtone handling

	private int pendingRingtoneType = -1;
	/**
	 * Ringtone type 1, 2 or 3 and the row index held across a permission round trip; -1 in either
	 * means nothing is pending.
	 */
	private int pendingItemIndex = -1;
	/**
	 * True when the track arrays need expansion by the playlist manager. It decides whether onStop
	 * saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;

	// state saving
	private boolean autoPlayPending;

	/**
	 * Set when a non-configuration instance is retained and reset in onPause.
	 */
	private boolean configChanging;

	// recycler view

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// refresh progress

	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should show once the options menu exists, because
	 * showRefreshMenu can run before onCreateOptionsMenu creates the item.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh menu item is kept at all; onCreateOptionsMenu removes it when this is
	 * false.
	 */
	private boolean needsRefresh;

	// player controls

	private ImageButton playButton;
	private ImageButton pauseButton;

	// playlist info

	private Playlist playlist;

	/**
	 * Holds the value from AppInfo.getAppNameResId, with -1 meaning not yet set. The share paths
	 * pass it to AppInfo.getAppName.
	 */
	int defaultColor = -1;

	/**
	 * Starting tint values; applyThemeColors replaces both in onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;

	// seek bar

	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;

	// playing

	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;

	// context menu

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * When true the share action sits in the toolbar with its icon, otherwise onCreateOptionsMenu
	 * removes it.
	 */
	private boolean showShareAction = true;

	/**
	 * One Toast reused by showToast so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;

	/**
	 * Visibility that the next blink tick applies to the current-time view; each tick flips it.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Last text given to setTrackTitle. It is kept even without a view, saved in the Bundle, and
	 * compared against the no-track string to decide whether titles need refreshing.
	 */
	private String statusText;

	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track to play once ready, taken from the AutoPlayTrack extra on a fresh start; -1 means
	 * none.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Binding callback for AudioService. On connect it reconciles which playlist object the screen
	 * and the service share and carries out any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The binder keeps a reference to its service; this reads it out and casts it.
			final ServiceBinder binder = (ServiceBinder) rawBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// The seek bar and buttons can reflect the service only now that a reference exists.
			updateSeekBar();

			// if current playlist is playing and paused, start blinking
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// A paused service on this playlist makes the current-time view blink.
				startTitleBlink();
			}

			// set playlist on service
			if (playlist != null && audioService != null) {
				// If the service already has a non-empty list matching ours, the screen adopts the
				// service's instance, so its current index and state show in the rows. Otherwise
				// the service is given our list without starting playback.
				final Playlist audioListCurrent = audioService.getPlaylist();
				if (audioListCurrent != null && audioListCurrent.size() != 0) {
					// if we're playing the loaded playlist, update the audioList
					if (playlist.isSamePlaylist(audioListCurrent)) {
						// After this line, changes the service makes to the playlist are visible
						// to the adapter because both hold the same object.
						playlist = audioListCurrent;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// update current items in adapter's audioList
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioListCurrent);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Autoplay is allowed only when the service is stopped, or paused on a different
				// list, so it never interrupts playback or a pause on this list. Example: stopped
				// service and pendingTrackIndex 3 plays track 3; a service playing anything plays
				// nothing.
				final boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService);
				// autoplay?
				if (pendingTrackIndex >= 0) {
					// Both pending requests are cleared whether or not they played, so a later
					// reconnect does not start playback again.
					if (canAutoPlay) {
						playTrack(pendingTrackIndex);
					}
					pendingTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// Shuffle and repeat icons are drawn again because the mode fallback can now read from
			// the service.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag drops; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// Cache service counterpart of playbackConnection. On connect it stores the service
			// and runs the cache file housekeeping.
			final ServiceBinder binder = (ServiceBinder) rawBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// switchCache receives the shared cache name before mergeAndDelete receives this
			// screen's CACHE_FILENAME, in that order.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			pendingCacheRequest = null;
		}
	};

	// toggles the current time display while playback is paused
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// The flag starts false, so the first tick hides the time and the next shows it again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and writes its position to the seek bar and the current-time
	 * text.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			final AudioService service = audioService;
			if (service == null) {
				return;
			}
			final SeekBar bar = seekBar;
			if (bar == null) {
				return;
			}
			final int position = service.getCurrentPosition();
			String newPosition = "0:00";
			// A position of -1 shows "0:00" as the text, while the bar still receives -1.
			if (position != -1) {
				bar.setProgress(position);
				newPosition = TimeFormatter.format(position);
			} else {
				bar.setProgress(position);
			}
			setCurrentTime(newPosition);
			// It reschedules itself only while the service plays, so pausing or stopping ends the
			// loop without explicit removal.
			if (service.isPlaying()) {
				bar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Stops the blink and forces the time visible, so a pause that ends mid-blink never leaves the
	 * time hidden.
	 */
	private void showTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then zeroes both the bar and the time
	 * text.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The modes come from getShuffleModeOrDefault and getRepeatModeOrDefault, so saved preferences
	 * win over the playlist and service values.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleModeOrDefault());
		updateRepeatIndicator(getRepeatModeOrDefault());
	}

	/**
	 * Resolves the cache path through the cache service and checks that the file exists. It
	 * returns false when the service is unbound or the path is null or empty.
	 */
	private boolean isCachedFileAvailable(final String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the service's current
	 * track. The index is carried over unless the service is on a different playlist object whose
	 * items differ; then the method returns early and the service keeps its playlist.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// With no service, or a null new playlist, nothing happens. With a service that has no
		// playlist, the new list is set without any index carry-over.
		if (audioService != null && newPlaylist != null) {
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// is the old current playlist the new current playlist?
				if (!currentPlaylist.matches((Object) playlist)) {
					// are the items the same?
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
				}
				// try to find old current item in new current playlist
				int position = currentPlaylist.getCurrentIndex();
				// If the service's stored index is -1 or no longer points at its current item, the
				// item is searched in the new list first by item, then by uri. Example: the
				// service plays "b.mp3"; in the new list it is at row 2, so the index becomes 2.
				if (position == -1 || !AudioItem.areSame(currentPlaylist.getItem(position), audioService.getCurrentItem())) {
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						position = newPlaylist.indexOf(currentItem);
						if (position == -1) {
							position = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						position = -1;
					}
				}
				// An index not found in the new list is not applied, so the new list keeps
				// whatever index it had.
				if (newPlaylist.isValidIndex(position)) {
					newPlaylist.setCurrentIndex(position);
				}
				// Copying the state lets rows of the new list show the service's playing or paused
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Analytics title comes from the same string resource used for the toolbar title.
		return getString(R.string.Audioplayer_1588166779_71a0edff84_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds the controls and list, restores saved state, then starts or reuses playlist loading.
	 * The pending-loading check below ensures a recreate does not start a second manager request
	 * while one runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1588166779_71a0edff84_activity_title);

		// music controls layout

		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

		// NO_ID as inflated id leaves the inflated layout's own root id in place. If inflation
		// yields nothing, the stub is hidden.
		if (musicControlsStub != null) {
			// inflate a music controls layout
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			final View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles them later; the
		// other buttons only need their listener.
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView, since it is used without a null check here
		// and in many handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only replaced while still at its -1 default.
		if (defaultColor == -1) {
			defaultColor = AppInfo.getAppNameResId(this);
		}

		// we have a savedInstanceState?
		boolean startProgressWhenActionReady;
		// startProgressWhenActionReady becomes true when the info dialog was showing or a lookup
		// was pending. Either case makes the playlist load below ignore the file's age.
		if (savedInstanceState != null) {
			startProgressWhenActionReady = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = startProgressWhenActionReady;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingItem != null) {
				startProgressWhenActionReady = true;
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
			// The Bundle key "StartProgressWhenActionReady" carries refreshInProgress, written
			// under the same key in onSaveInstanceState.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			startProgressWhenActionReady = false;
		}

		final Intent intent = getIntent();
		// Autoplay extras are read only on a fresh start, so recreating the activity does not
		// replay the requested track.
		if (intent != null && savedInstanceState == null) {
			pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// check for playlist loading in progress
		if (!Audioplayer_1588166779_71a0edff84_PlaylistManager.isLoading(this)) {
			// Manager idle: decide afresh whether the track arrays need expansion.
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audioplayer_1588166779_71a0edff84_track_types,
							R.array.Audioplayer_1588166779_71a0edff84_track_files);

			// Expandable lists show the refresh action and come back through PLAYLIST_LOADED or
			// PLAYLIST_NOT_LOADED. A maximum age of 86400000 ms, one day, applies normally; 0 is
			// passed while track info is involved.
			if (playlistExpandable) {
				needsRefresh = true;
				// load playlist from file, at most one day old unless track info is being shown
				loadPlaylistFile(!showingTrackInfo && !startProgressWhenActionReady ? 86400000L : 0L);
			} else {
				// load an already expanded playlist
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Non-expandable lists are built synchronously from the four resource arrays, with
				// saved modes applied and this class recorded as owner, and are shown at once.
				expander.name = AUDIO_PLAYLIST_ID;
				final Playlist.PlaylistExpander loaded = expander.fromResources(
						this,
						R.array.Audioplayer_1588166779_71a0edff84_track_files,
						R.array.Audioplayer_1588166779_71a0edff84_track_titles,
						R.array.Audioplayer_1588166779_71a0edff84_track_descriptions,
						R.array.Audioplayer_1588166779_71a0edff84_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleModeOrDefault();
				loaded.repeatMode = getRepeatModeOrDefault();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		} else {
			// Manager busy: no new request is sent, the answer arrives by broadcast. On a fresh
			// start both flags are computed here because no Bundle supplied them.
			if (savedInstanceState == null) {
				needsRefresh = playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Audioplayer_1588166779_71a0edff84_track_types,
								R.array.Audioplayer_1588166779_71a0edff84_track_files);
			}

			// A running expansion shows the refresh spinner, or marks it to show once the menu
			// exists.
			if (Audioplayer_1588166779_71a0edff84_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors resolve the accent from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise it sets
	 * refreshInProgress so onCreateOptionsMenu expands it later.
	 */
	private void showRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Clears refreshInProgress even without a menu item, so a later menu creation does not show a
	 * stale spinner.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Asks the playlist manager to read the saved file. maxAge in milliseconds sets how old the
	 * file may be, and the reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFile(final long maxAge) {
		final Intent manIntent = new Intent(
				"net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84.PlaylistManager.action.LOAD", null, this,
				Audioplayer_1588166779_71a0edff84_PlaylistManager.class);
		manIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		manIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(manIntent);
	}

	/**
	 * Binds both services and registers the three receivers each time the screen becomes visible;
	 * onStop undoes every step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bind service

		if (!serviceBound && !serviceBinding) {
			// The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
			// service if needed.
			serviceBinding = true;
			final Intent startIntent = new Intent("net.ixlerel.dev28822.app708857.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register receivers

		if (audioServiceReceiver == null) {
			// Receivers are registered only when their field is null. onStop nulls each after
			// unregistering, so registration is never doubled.
			final IntentFilter intentFilter = new IntentFilter("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the seek bar up to date right away; onServiceConnected repeats it once the
		// service arrives.
		updateSeekBar();
	}

	/**
	 * Checks the submenu entry matching the current modes each time the menu opens. Repeat maps
	 * ONE_TRACK to single, ALL_TRACKS to all and anything else to off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// set proper checked item for shuffle
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				final MenuItem shuffleModeItem =
						shuffleSubmenu.findItem(
								(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		// set proper checked item for repeat
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatButton = repeatItem.getSubMenu();
			if (repeatButton != null) {
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				final MenuItem repeatModeItem =
						repeatButton.findItem(
								(repeatMode == Playlist.RepeatMode.ONE_TRACK) ? R.id.repeat_mode_single :
										(repeatMode == Playlist.RepeatMode.ALL_TRACKS) ? R.id.repeat_mode_all :
												R.id.repeat_mode_off
						);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The refresh item is kept only for expandable playlists; a spinner requested before the menu
	 * existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		// prepare options menu
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);

		if (showShareAction) {
			final MenuItem shareItem = paramMenu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			paramMenu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			refreshMenuItem = paramMenu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			paramMenu.removeItem(R.id.refresh);
		}

		// Finishes through the base class's three-argument onCreateOptionsMenu with the inflater
		// and false.
		return super.onCreateOptionsMenu(menuInflater, paramMenu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * True only when external storage state is MEDIA_MOUNTED; setRingtone requires this.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
	 * NONE does.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * For expandable playlists, re-reads the manager's status after the screen was stopped.
	 * EXPANDED triggers a fresh expansion and SAVED reloads the file with a one-day age limit;
	 * other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// check for changes in playlist expand status
		if (playlistExpandable) {
			AdManager.resume();

			final PlaylistStatus status = Audioplayer_1588166779_71a0edff84_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// load expanded playlist
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// load file playlist
				loadPlaylistFile(86400000L);
			}
		}
	}

	/**
	 * Gives the list a PlaylistAdapter on first use and afterwards swaps in the current playlist,
	 * then restores the scroll position and runs any pending autoplay.
	 */
	private void refreshAdapter() {
		// refresh recycler adapter
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// new adapter
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1588166779_71a0edff84));
		} else {
			// update adapter
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls back to the saved first visible row after every data swap.
		restoreListPosition();

		// Autoplay uses the same rule as onServiceConnected: only when the service is stopped, or
		// paused on another list.
		if (playlist != null && audioService != null) {
			// autoplay?
			if (pendingTrackIndex >= 0) {
				final boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService)) {
					playTrack(pendingTrackIndex);
				}
				pendingTrackIndex = -1;
			} else {
				// Without a pending index or autoplay flag it returns here, leaving the flags
				// untouched.
				if (!autoPlayPending) {
					return;
				}
				final boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * False for null data; otherwise true unless data equals lastBadHtml.
	 */
	private boolean isDifferentFromLastBad(final String data) {
		return data != null && !data.equals(lastBadHtml);
	}

	/**
	 * The intent carries only the file name; the playlist itself travels through the manager's
	 * static current slot, which must be set before the service starts.
	 */
	private void savePlaylist() {
		final Intent manIntent = new Intent(
				"net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84.PlaylistManager.action.SAVE", null, this,
				Audioplayer_1588166779_71a0edff84_PlaylistManager.class);
		manIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audioplayer_1588166779_71a0edff84_PlaylistManager.setCurrentPlaylist(playlist);
		startService(manIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cases that set retVal false pass the item on to the base class, including both shuffle
	 * choices after the mode has been applied.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Saves the scroll position before requesting expansion so the rebuilt list reopens at
			// the same row.
			case R.id.refresh:
				// start expanding the playlist
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Repeat choices act only when a playlist exists; otherwise the base class handles the
			// item.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					break;
				}
				retVal = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					break;
				}
				retVal = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					break;
				}
				retVal = false;
				break;
			case R.id.share:
				// Share text is built in priority order: the service's now-playing text plus a
				// remote uri, then the playlist's current track, then a generic line with the app
				// name.
				String toShare = "";

				// prefer service
				if (audioService != null && audioService.isPrepared()) {

					// add title, if present and valid
					final String title = audioService.getNowPlayingText();
					// The service text is ignored when it is the no-track placeholder.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						toShare = getString(R.string.listening_to, title);
					}

					// add url, if any, to service track
					final AudioItem trackItem = audioService.getCurrentItem();
					// Only remote items add their uri, separated from the title by one space.
					if (trackItem != null && trackItem.isRemote()) {
						if (toShare.length() > 0) {
							toShare += " ";
						}
						toShare += trackItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// if playlist defined and selected then use its item for sharing
					toShare = describeTrack(playlist.getCurrentItem());
				}

				// standard shared text if still blank
				if (toShare.length() == 0) {
					// Fallback used when neither the service nor the playlist produced any text.
					toShare = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
				}

				// do sharing
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
				startActivity(shareIntent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				retVal = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				retVal = false;
				break;
			// Asks the service to stop through its own stop action rather than a direct call.
			case R.id.stop:
				if (audioService != null) {
					startService(
							new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()));
				}
				break;
			default:
				retVal = false;
		}
		if (!retVal) {
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	/**
	 * Builds the share line for one item: title, then album, artist and year in parentheses, then
	 * the uri for remote items. Example: title "Blue", album "Sea", no artist, year "1999" gives
	 * "Blue (Sea, 1999)".
	 */
	private String describeTrack(final AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// chain title, album, artist, year
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;

				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				// The parenthesis is added only when at least one of album, artist or year is
				// non-empty, so a title alone stays bare.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				// append link
				if (item.isRemote()) {
					// Remote items get their uri appended after a space.
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				text = title;
			} else {
				// resort to the url
				final String url = item.uri;
				// With no title the uri alone is used; with neither the inner text is empty.
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// Always passed through the listening_to format, even when the inner text is empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * True when the service's playlist is the same as ours, whether playing, paused or stopped.
	 * Every control decides between acting on the service and acting locally with it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		final AudioService player = audioService;
		return player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist());
	}

	/**
	 * Stores the pending request, then asks the user to allow system settings writes. OK opens the
	 * system screen for this package with request code 50, which onActivityResult handles; Cancel
	 * or dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;
		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:net.ixlerel.dev28822.app708857"));
						startActivityForResult(writeSettingsIntent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Below API 23 no runtime check exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Needs storage permission before handing the item to setRingtone. The ringtone type 1, 2 or 3
	 * doubles as the permission request code, so onRequestPermissionsResult knows which sound to
	 * set.
	 */
	private void setRingtoneWithPermission(final int ringtoneType, final int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;

		// check for permission
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// A rationale dialog comes first when the platform says one is due; OK then asks
				// with the pending type as request code.
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audioplayer_1588166779_71a0edff84.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			// Returns without clearing the pending fields, since the permission result callback
			// still needs the item index.
			ActivityCompat.requestPermissions(
					this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			return;
		}

		// permission has been granted, save the file
		switch (ringtoneType) {
			// Maps the menu type to RingtoneManager: 1 ringtone, 2 notification, 3 alarm. Any
			// other value does nothing.
			case 1: {
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		// Clears the pending request once handled, so a later settings result does not repeat it.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Checks in order: mounted storage, a playlist, a valid item, not a live stream, and telephony
	 * for the ringtone type. Each failure shows a toast and stops. On success SetRingtoneService
	 * receives the item, the playlist folder and the type, and reports back by broadcast.
	 */
	private void setRingtone(final int trackNumber, final int ringtoneType) {
		// make sure we have access to external storage
		if (isExternalStorageMounted()) {
			// ensure we have a playlist
			if (playlist == null) {
				// Toast and stop when no playlist is loaded.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			// get the file we'll convert to a ringtone
			final AudioItem item = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;

			// ensure we have a valid item selected
			if (item == null) {
				// An index outside the playlist yields a null item and ends here.
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			// don't allow this for streams
			if (item.type.isLiveStream()) {
				// Live streams have no fixed file to copy, so they are refused with the sound type
				// named in the message.
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}

			// see if this device supports telephony
			if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				// Only the ringtone type needs telephony; notification and alarm sounds are still
				// allowed on devices without it.
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// save sound
			final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
			// The item goes by Parcelable and the folder lets the service locate asset files.
			setRingtoneIntent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM", item);
			setRingtoneIntent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			setRingtoneIntent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(setRingtoneIntent);
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager type constants and throws IllegalArgumentException
	 * for anything else; callers pass those constants only.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon, persists the name and
	 * shows message if it is non-empty.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// update indicator
		updateRepeatIndicator(repeatMode);

		// save repeat mode to preferences
		SharedPreferences preferences = getPreferences2();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// commit writes synchronously, so the next readSavedRepeatMode already sees the
				// value.
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS and ONE_TRACK use the accent tint, while
	 * OFF and unknown values use the inactive tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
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
	 * Saved preference first, then the playlist, then the service, then OFF. readSavedRepeatMode
	 * only returns null without a preferences object, because a missing key already yields OFF.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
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
	 * Same fallback order as repeat, ending in SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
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
	 * A stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		final SharedPreferences preferences = getPreferences2();
		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences preferences = getPreferences2();
		if (preferences != null) {
			// Default SEQUENTIAL when the key is absent; an unknown stored name throws from
			// valueOf.
			final String sh = preferences.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(sh);
		}
		return shuffleMode;
	}

	/**
	 * Named preferences file for modes, distinct from getPreferences used for the list position.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * SHUFFLE only changes the tint and keeps whichever drawable is set; the other modes reset the
	 * drawable as well.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Sets the mode on our playlist and, when switching on, shuffles it at once. The service's
	 * playlist gets the same mode and is shuffled only when hasSameOrder reports it differs from
	 * ours, so a list shared by both is not shuffled twice.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Null when no service is bound or it has no playlist; then only our list changes.
		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// update indicator
		updateShuffleIndicator(mode);

		// save shuffle mode to preferences
		SharedPreferences preferences = getPreferences2();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_PREF, mode.name());
				editor.commit();
			}
		}

		// show message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Builds an empty playlist shell carrying name, source, modes and owner, parks it in the
	 * manager, and sends the four resource array ids. With SAVE_AFTER_EXPANDING the manager also
	 * writes the file. The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		final Intent manIntent = new Intent(
				"net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audioplayer_1588166779_71a0edff84_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = AUDIO_PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleModeOrDefault();
		expander.repeatMode = getRepeatModeOrDefault();
		expander.ownerClassName = getClass().getName();
		// The manager reads the shell from its static slot, so it must be set before startService.
		Audioplayer_1588166779_71a0edff84_PlaylistManager.setCurrentPlaylist(expander.build());
		manIntent.putExtra(
				"net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1588166779_71a0edff84_track_files);
		manIntent.putExtra(
				"net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1588166779_71a0edff84_track_titles);
		manIntent.putExtra(
				"net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1588166779_71a0edff84_track_descriptions);
		manIntent.putExtra(
				"net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1588166779_71a0edff84_track_types);
		manIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		manIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The application context in the intent lets the request outlive this activity.
		startService(manIntent);
		showRefreshMenu();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Request codes 1 to 3 are the ringtone types used by setRingtoneWithPermission; a grant sets
	 * that sound for pendingItemIndex, a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(
			final int requestCode,
			final String[] permissions,
			final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission has been granted, save the file
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission has been granted, save the file
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission has been granted, save the file
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Pending fields are cleared after every result, other request codes included.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Request code 50 is the return from the system write-settings screen. If writing is now
	 * allowed the pending request continues into the storage permission check; otherwise it is
	 * dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					// Both fields must still hold a request; a dismissed rationale clears them, so
					// nothing runs.
					if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
						setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both buttons share clickCallback, which tells them apart by the which argument; back or
	 * outside touch goes to cancelCallback.
	 */
	private void showPermissionRationale(
			final String messageText,
			final DialogInterface.OnClickListener clickCallback,
			final DialogInterface.OnCancelListener cancelCallback) {
		new AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, clickCallback).setNegativeButton(android.R.string.cancel, clickCallback).setOnCancelListener(cancelCallback).create().show();
	}

	/**
	 * Saves the first visible row and playlist state every time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Marks a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the first fully visible row, 0 when none is, plus the playlist's playback state name
	 * and current index, and commits synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			pos = pos == RecyclerView.NO_POSITION ? 0 : pos;
			final SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
			if (savedPrefs != null) {
				final SharedPreferences.Editor savedPrefsEdit = savedPrefs.edit();
				if (savedPrefsEdit != null) {
					savedPrefsEdit.putInt("listIndex", pos);

					// Without a playlist only the row index is written.
					if (playlist != null) {
						// save player state so it can be restored with the playlist
						savedPrefsEdit.putString("playerState", playlist.playbackState.name());
						// save index of current track so that same track can be restored with the playlist
						savedPrefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					savedPrefsEdit.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
		if (savedPrefs != null) {
			final int savedIndex = savedPrefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	/**
	 * Saves the info dialog's state, the pending lookup item and the refresh flags that onCreate
	 * reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only when a lookup is pending; onCreate treats its presence as an active dialog.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		// Scroll position is captured only while the dialog and its scroll view exist; otherwise
		// the key is absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				// capture the scroll y position from the scrollview
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Delegates to themeHelper with the "material" flavour name.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Saves an expandable playlist unless a save already runs, cancels the cache task, unbinds
	 * both services, unregisters the three receivers and forgets views looked up lazily.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audioplayer_1588166779_71a0edff84_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// serviceBinding is reset only with serviceBound, so a bind still in flight keeps it set.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Nulling these forces a fresh findViewById after restart.
		trackTitleView = null;
		seekBar = null;
		// Collapses the spinner; onCreateOptionsMenu shows it again if a later expansion requests
		// it.
		hideRefreshMenu();
	}

	/**
	 * Turns an item and its lookup result into the dialog fields. Artist, album and year are
	 * always emptied and the description comes from the item.
	 */
	private void fillTrackInfo(final AudioItem trackItem, final LookupResult info) {
		final String shoutcast;
		// An empty or null result leaves only the item title and no statistics section.
		if (info != null && info != LookupResult.empty()) {
			// A non-empty song title goes under the item title after a blank line; five lines
			// follow with status, current and unique listeners, peak, maximum and bitrate, where a
			// non-zero status reads as online.
			final String newLine = System.getProperty("line.separator");

			// set current title
			trackInfoTitle = info.getSongTitle().length() > 0
					? trackItem.title + newLine + newLine + info.getSongTitle()
					: trackItem.title;
			// set shoutcast
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = trackItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Completion entry for lookups. The dialog work is posted to the main-thread handler, so
	 * callers off that thread cannot touch views directly.
	 */
	void loadTrackInfo(final AudioItem trackItem, final LookupResult info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog opens, and the scroll
					// resets to the top for the new track.
					removeDialog(3);
					fillTrackInfo(trackItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Negative positions, such as a row no longer bound, are ignored.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id is the row. Track info needs an item,
	 * and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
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
	 * An item id of -1 belongs to no row and goes to the base class. Otherwise the group id
	 * chooses the action for row position, and handled cases return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		// Group 6 only records the item and opens the progress dialog; onPrepareDialog starts the
		// lookup.
		if (groupId == 6) {
			// show track info
			if (playlist != null) {
				final AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					pendingItem = trackItem;
					showDialog(3);
				}
			}
			return true;
		}

		Intent intent = null;

		switch (groupId) {
			// Groups 1 to 3 set a ringtone, notification or alarm sound, first asking for settings
			// access when it is missing.
			case 1: {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			case 2: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case 3: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			// Group 4 shares one track using the same description as the toolbar share.
			case 4: {
				if (shareMenuEnabled) {
					int mssg;

					if (playlist != null) {
						final AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null) {
							// if empty, use app name
							String trackItem = describeTrack(shareItem);

							if (trackItem.length() == 0) {
								trackItem = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackItem);
						} else {
							mssg = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, mssg, Toast.LENGTH_LONG).show();
						}
					} else {
						mssg = R.string.error_no_playlist;
						Toast.makeText(this, mssg, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Group 11 downloads a downloadable, non-live item and plays it once the download
			// completes, through PendingIntents built here.
			case 11: {
				if (playlist != null) {
					final AudioItem playItem = playlist.getItem(position);

					// only downloadable items that are not live streams
					if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
						// first build the play request
						final int requestCode = RequestCodes.next();
						// Each PendingIntent takes a fresh request code from RequestCodes.next, so
						// separate downloads do not reuse an existing PendingIntent.
						final Playlist currentPlaylist = playlist;
						final String itemTitle = playItem.title;
						final Intent playIntent = new Intent(
								"net.ixlerel.dev28822.app708857.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
						playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1588166779_71a0edff84_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE", itemTitle);
						}
						// A nested PendingIntent for a playlist load lets the service reload the
						// list from PLAYLIST_FILENAME before playing.
						final Intent managerIntent = Audioplayer_1588166779_71a0edff84_PlaylistManager.createLoadIntent(
								this,
								PLAYLIST_FILENAME);
						playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										RequestCodes.next(),
										managerIntent,
										0));

						final PendingIntent pendingPlayIntent = PendingIntent.getService(
								this,
								requestCode,
								playIntent,
								0);

						// then pass the PendingIntent to be used once the download completes
						if (pendingPlayIntent != null) {
							// With a bound cache service the download is queued directly;
							// otherwise a DOWNLOAD intent carries the same uri and autoplay
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(playItem.uri, false, true, pendingPlayIntent);
							} else {
								final Intent cacheIntent = new Intent(
										"net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", playItem.uri);
								cacheIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", true);
								cacheIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT", pendingPlayIntent);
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
			// Group 12 queues a background download without playing, for downloadable non-live
			// items only.
			case 12: {
				if (playlist != null) {
					final AudioItem streamItem = playlist.getItem(position);
					if (streamItem != null && streamItem.isDownloadable() && !streamItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent(
									"net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", streamItem.uri);
							intent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
							// queue background download
							startService(intent);
						} else {
							audioCacheService.downloadFile(streamItem.uri);
						}
					}
				}
				break;
			}
			// Group 13 cancels a download; it needs the bound cache service and has no fallback
			// intent.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					final AudioItem cancelItem = playlist.getItem(position);
					if (cancelItem != null) {
						audioCacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both start playback of the row.
			case 14:
			case 15: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Groups 16 and 17 pause or stop only when the row is the service's current track on
			// this playlist; other rows are ignored.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Group 18 rewinds the current row to 0 and zeroes its recorded cache size. For other
			// rows it only zeroes the size, and only when the cache service is bound. The list
			// redraws only when something changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean handled = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						// reset state of the playing item
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
						}
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(position), 0);
						handled = true;
					}
					if (handled) {
						final RecyclerView.Adapter recyAdapter = recyclerView.getAdapter();
						if (recyAdapter != null) {
							recyAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Group 19 deletes the cached file, directly or through a DELETE intent when the cache
			// service is unbound.
			case 19: {
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService == null) {
							intent = new Intent(
									"net.ixlerel.dev28822.app708857.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCachedFile(selectedItem.uri);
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

	/**
	 * Pause shows only while playing is true and the service holds this playlist; play shows in
	 * every other case, so at most one of the two is visible.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean playService = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// show or hide play button depending on service play state
		if (playButton != null) {
			if (playService) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		// show or hide pause button depending on service play state
		if (pauseButton != null) {
			if (playService) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null or empty messages are dropped; otherwise the shared Toast gets the new text and shows.
	 */
	private void showToast(final String mssg) {
		if ((mssg != null) && mssg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(mssg);
				toast.show();
			}
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text survives for
	 * onSaveInstanceState and later comparisons.
	 */
	private void setTrackTitle(final String newTitle) {
		statusText = newTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	private void setTotalTime(final String newTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(newTime);
		}
	}

	private void setCurrentTime(final String newTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newTime);
		}
	}

	/**
	 * Cancels any lookup and drops the item and service references before the base class tears
	 * down.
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

	/**
	 * Re-finds the seek bar, since onStop clears it, and enables it only when the service holds
	 * this playlist. Otherwise every control returns to the idle state.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				// The bar's maximum is the track duration, so progress values are positions in the
				// same unit.
				seekBar.setMax(audioService.getDuration());
				// load currently loaded playlist item
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					// The service's now-playing text replaces the title only when none is shown or
					// it is the no-track placeholder.
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int seekPosition = audioService.getCurrentPosition();
				String newTime = "0:00";
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					newTime = TimeFormatter.format(seekPosition);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTime(newTime);

				// A duration of -1 shows "0:00" as the total.
				final int streamDuration = audioService.getDuration();
				setTotalTime((streamDuration != -1) ? TimeFormatter.format(streamDuration) : "0:00");

				// only do progress updates if we're playing
				if (audioService.isPlaying()) {
					// Starts the one-second progress loop; progressUpdater keeps it going while
					// playback lasts.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// set listener
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Only user drags act: they seek the service when it holds this playlist, and the
				// time text follows the thumb in every case.
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// set progress bar fields to off state
			seekBar.setEnabled(false);
			// Idle state: disabled bar at 0, play button, zero times, no-track title, steady time
			// text and a redraw of all rows.
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			showTitleBlink();
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Marks the row as current, hands the whole playlist to the service and sends a play request
	 * for that index. Without a service or an adapter item only the index changes.
	 */
	private void playTrack(final int trackIndex) {
		// update playlist with new index
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		// if there's an item and a service
		if (item != null && audioService != null) {
			// sync the two playlists
			audioService.setPlaylist(playlist);
			// startIndex 0 and autoplay off come before the play intent.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// play the track
			final Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Cleared so the next title update finds the view again.
			trackTitleView = null;
			// bind to service
			if (!serviceBound) {
				// When unbound, the play intent doubles as the bind intent and the seek bar is
				// refreshed later from onServiceConnected.
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/**
	 * Button clicks: play resumes the playlist's current index, 0 without a playlist; pause and
	 * stop are forwarded.
	 */
	@Override
	public void onClick(final View clicked) {
		if (clicked == null) {
			return;
		}
		switch (clicked.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// With the service on this playlist, previous and next go to the service; otherwise
			// the playlist's index moves locally and rows redraw without playing.
			case R.id.prev: {
				if (isCurrentPlaylistPlaying()) {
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
				break;
			}
			case R.id.next: {
				if (isCurrentPlaylistPlaying()) {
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
				break;
			}
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows the matching
			// message.
			case R.id.indicator_shuffle: {
				if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			case R.id.indicator_repeat: {
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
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
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Dialog 2 shows track info, dialog 3 shows an indeterminate progress message while a lookup
	 * runs; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		Dialog dialog;

		switch (dialogId) {
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface d, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface d) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running lookup and removes the dialog
				// so the next request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface d) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(dialogId);
			}
		}
		return dialog;
	}

	/**
	 * Dialog 2 gets its text from the trackInfo fields; dialog 3 starts the lookup that later
	 * fills them.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			// Fills sections only while the dialog is meant to be showing and the view exists.
			if (showingTrackInfo && trackInfoView != null) {

				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (text != null) {
					// A null or empty title shows the no-title placeholder rather than a blank
					// line.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						text.setText(getString(R.string.track_has_no_title));
					} else {
						text.setText(trackInfoTitle);
					}
				}

				// Each section hides its heading, line and text together when its value is null or
				// empty, and shows all three otherwise; the same rule repeats for album, year,
				// statistics and description.
				final View artHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artLine = trackInfoView.findViewById(R.id.artist_line);

				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artHeading != null) {
						artHeading.setVisibility(View.VISIBLE);
					}
					if (artLine != null) {
						artLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artHeading != null) {
						artHeading.setVisibility(View.GONE);
					}
					if (artLine != null) {
						artLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// restore the previous scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Scrolling is posted so it runs after the dialog's layout and the saved
						// offset can apply.
						if (scrollView != null) {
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
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			// Dialog 3 without a pending item only posts a runnable and starts no lookup.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Audioplayer_1588166779_71a0edff84$19(this));
				}
				return;
			}

			// live streams: look up the stream metadata
			if (item.type.isLiveStream()) {
				// Live streams use a metadata lookup unless their uri equals lastBadHtml; then the
				// dialog opens with an empty result and shows only the title and description.
				if (isDifferentFromLastBad(item.uri)) {
					pendingItem = item;
					final MetadataTask lookupTask = new MetadataTask(new Audioplayer_1588166779_71a0edff84$16(this, item));
					pendingTask = lookupTask;
					lookupTask.execute(new String[]{item.uri});
					return;
				}
				loadTrackInfo(item, LookupResult.empty());
				return;
			}

			// The pending item is set again so onSaveInstanceState can store it while the lookup
			// runs.
			pendingItem = item;
			// Runs on the main thread when the tags arrive: fills the fields and shows dialog 2.
			final TrackInfoCallback callback = new Audioplayer_1588166779_71a0edff84$17(this, item);

			// assets
			if (item.isAsset()) {
				// Asset paths are prefixed by the playlist folder when it is non-empty. Example:
				// folder "audio" and uri "a.mp3" open "audio/a.mp3".
				final AssetInfoTask lookupTask = new AssetInfoTask(callback);
				pendingTask = lookupTask;
				try {
					final String shortFile = item.uri;
					final String setFolder = playlist != null ? playlist.folder : null;
					final String file;
					if (setFolder != null && !"".equals(setFolder)) {
						file = setFolder + "/" + shortFile;
					} else {
						file = shortFile;
					}
					lookupTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
					return;
				} catch (IOException e) {
					e.printStackTrace();

					// If the asset cannot be opened, pending state is cleared before a runnable
					// for the item is posted.
					pendingTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Audioplayer_1588166779_71a0edff84$18(this, item));
					}
					return;
				}
			}

			// any other url or file
			final FileInfoTask htmlTask = new FileInfoTask(callback);
			// Items that are neither live streams nor assets are looked up from their uri by
			// FileInfoTask.
			pendingTask = htmlTask;
			htmlTask.execute(new String[]{item.uri});
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A swatch of -1 means none; the background keeps its colour but the accent is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, int accentColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	/**
	 * An accent of -1 takes the text colour of the toolbar theme, keeping the previous accent if
	 * the theme is missing. The inactive colour is derived from the accent through the same theme,
	 * or equals the accent.
	 */
	private void applyThemeColors(final int accentColor) {
		// set accent color, or take it from the toolbar theme when none is given
		if (accentColor == -1) {
			final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			this.accentColor = accentColor;
		}

		inactiveColor = this.accentColor;

		// set inactive color
		final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
		}

		// set icons tint
		final ImageView indicatorPlayAudio = (ImageView) findViewById(R.id.play);
		// Play, pause, previous, next and the time and title texts use the accent colour.
		if (indicatorPlayAudio != null) {
			indicatorPlayAudio.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView indicatorPauseAudio = (ImageView) findViewById(R.id.pause);
		if (indicatorPauseAudio != null) {
			indicatorPauseAudio.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}
		final ImageView indicatorPrevAudio = (ImageView) findViewById(R.id.prev);
		if (indicatorPrevAudio != null) {
			indicatorPrevAudio.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView indicatorNextAudio = (ImageView) findViewById(R.id.next);
		if (indicatorNextAudio != null) {
			indicatorNextAudio.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		// set indicator tint
		final ImageView randomIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start with the inactive tint; their update methods switch to the
		// accent for active modes.
		if (randomIndicator != null) {
			randomIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
	}

	/**
	 * Listens for SetRingtoneService results. Both actions are received and neither changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do once the ringtone is set
				return;
			}
			if ("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR".equals(action)) {
				// errors are not reported here
			}
		}
	}

	/**
	 * Reacts to playlist manager broadcasts: loaded, not loaded, expanded and error. Saved
	 * broadcasts are received but do nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// synchronizePlaylists is worked out before the playlist is replaced, so it compares
			// with the old list. It is true when a service exists and has no playlist or one
			// matching ours.
			if ("net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// if the service plays the current playlist, hand it the loaded one
				final boolean synchronizePlaylists = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap, so the loaded list takes the saved preferences
				// rather than values from the file.
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				final Playlist loadedPlaylist = Audioplayer_1588166779_71a0edff84_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service keeps its current track in the new list, the rows show the new
					// items and the indicators redraw.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// The loaded list is written back so the file matches the applied modes.
					savePlaylist();
					if (synchronizePlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}
			// A missing or too old file falls back to a fresh expansion.
			if ("net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If playlist not loaded, expand playlist
				expandPlaylist();
				return;
			}
			// Same handling as loaded but without saving, since the expand request already asked
			// the manager to save; the spinner is closed even if no playlist arrived.
			if ("net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean synchronizePlaylists = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				final Playlist expandedPlaylist = Audioplayer_1588166779_71a0edff84_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (synchronizePlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshMenu();
				return;
			}
			// Only ERROR reaches this branch; a STATUS of ERROR_EXPANDING closes the spinner and
			// other statuses are ignored.
			if (!"net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String rawStatus = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
				if (rawStatus != null) {
					switch (PlaylistStatus.valueOf(rawStatus)) {
						case ERROR_EXPANDING: {
							hideRefreshMenu();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Applies AudioService broadcasts to the controls, ignoring all of them unless the service
	 * holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			// The STATE extra is parsed with valueOf, so it must name a PlaybackState.
			if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
				// player state changed
				final String rawPlaybackState = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
				intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(rawPlaybackState)) {
					// Preparing shows the coming title and the pause button with a zeroed bar,
					// before any position is known.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTitleBlink();
						// reset seek bar and time progress
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// Stopped resets the bar and shows play. A real title is blanked, while the
					// no-track placeholder stays.
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						showTitleBlink();
						// remove the playing status
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Playing re-reads duration and position through updateSeekBar, which also
					// starts the progress loop.
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						showTitleBlink();
						break;
					}
					// Paused shows play and starts the blink.
					case Paused: {
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					}
					default:
						break;
				}
				// update adapter (to change indicator icon)
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows redraw after any state change so the playing indicator follows.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Pushed positions set the bar and time directly, with 0 when the extra is missing.
			if ("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED".equals(action)) {
				// update progress
				if (seekBar != null) {
					int position = intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			// Empty text becomes the no-track placeholder. Text arriving while the service is
			// stopped and a real title shows becomes blank.
			if ("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else if (
						audioService != null &&
								audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
					newText = "";
				}
				setTrackTitle(newText);
				return;
			}
			// TRACK_CHANGED is received and ignored; ERROR shows its message in the title line
			// when one is present.
			if (!"net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED".equals(action)
					&& "net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// brings the cache states of the playlist items in line with the cached files and the player
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the playlist and services through
		 * it without a null check.
		 */
		Audioplayer_1588166779_71a0edff84 activity;

		/**
		 * Walks every item known to the cache service and returns whether any cache record
		 * changed; the walk stops early when the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			final Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				final boolean storageAvailable = CacheSettings.isStorageAvailable();
				final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				// With a player bound, play states are reconciled too; without one, only the
				// cached flags are checked.
				if (activity.audioService != null) {
					final boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty stands in for the current item when the service plays
					// another list, so no row counts as playing.
					final AudioItem playingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							// Cached items lose the flag when storage is unavailable or the file
							// is gone. DOWNLOADED items without the flag gain it if the file
							// exists, otherwise they return to NONE.
							final boolean isPlayingItem = item.isSameAs(playingItem);
							if (activity.audioCacheService.isItemLoaded(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedFileAvailable(uri))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(uri)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// QUEUED items start downloading only when automatic downloads are
								// enabled and the item is downloadable and not live.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playlistPlaying || !isPlayingItem)) {
									// Rows left in a playing or streaming state while not the
									// service's current item are marked STOPPED.
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item takes STREAMING, PLAYING or PAUSED from
							// the service. An item neither playing nor paused keeps its state.
							if (playlistPlaying && isPlayingItem) {
								final CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(uri, playState);
								changed = true;
							}
						}
					}
				} else {
					// Same flag reconciliation without a player; any item that needs no change is
					// skipped by the continue statements.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.audioCacheService.isItemLoaded(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFileAvailable(uri)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(uri)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows redraw only when the task finished uncancelled, something changed and the list
		 * still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
