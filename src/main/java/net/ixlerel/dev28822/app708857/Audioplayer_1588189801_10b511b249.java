/*
 * Drives a music screen: it lists a playlist in a RecyclerView, offers play, pause, previous,
 * next, shuffle and repeat controls, and sends playback, download, ringtone and track-info
 * requests to background services. The playlist is either built at once from resource arrays or
 * requested from the playlist manager service, which answers by local broadcast and hands the list
 * over through its static current-playlist slot; PlaylistManagerReceiver then installs it as
 * currentPlaylist and passes it on to the audio service. onStart binds the audio and cache
 * services and registers the receivers, and onStop undoes each of these, so audioService and
 * audioCacheService may be null at many points and are checked before most uses. Playback events
 * from the audio service reach AudioServiceReceiver and update the title, times, seek bar and
 * buttons. Shuffle and repeat choices are kept in shared preferences and override the modes
 * carried by any loaded list.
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
 * The activity itself is the click listener for the control buttons, and it is handed to
 * PlaylistAdapter three times in refreshAdapter, so row taps arrive in onItemClick and row
 * long-press menus are built in onCreateItemContextMenu.
 */
public class Audioplayer_1588189801_10b511b249 extends AndromoActivity implements
         View.OnClickListener, PlaylistAdapter.ItemClickListener,
         PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Created in onCreate; saveListPosition reads the first fully visible row from it and
	 * restoreListPosition scrolls back to that row, both through the "listIndex" preference.
	 */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Reacts to the audio service's local broadcasts; it is registered in onStart for the state,
	 * now-playing text, position, track and error actions and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	// Each broadcast is ignored unless the service is playing this screen's list, so
        	// playback started from another list does not change this screen's title, times or
        	// buttons.
        	if (!isPlayingPlaylist())
        		return;
        	if ("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED".equals(action)) {
        		String playerState = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.STATE");
				intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
				// A missing or unknown state string makes valueOf throw, so the service has to
				// send the name of a PlaybackState constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerState);
				switch (playbackState) {
					// A new track is loading: the title comes from the service, the pause button
					// is shown, and the position is reset to 0:00 before any duration is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// The title is cleared only when it shows real text, so the no-track
					// placeholder stays in place after a stop.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused playback shows the play button and makes the current time blink until
					// a later state stops the blinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// After each state change the rows are redrawn so per-row playback markers follow
				// the new state; recyclerView is set in onCreate and used here without a check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
        	} else if ("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED".equals(action)) {
        		// The position extra uses the same unit as the seek bar maximum, which
        		// updateNowPlayingUi sets from getDuration, so it goes straight to setProgress and
        		// TimeFormatter.
        		if (seekBar != null) {
        			int seekPosition = intent.getIntExtra("net.ixlerel.dev28822.app708857.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(seekPosition);
        			setCurrentTime(TimeFormatter.format(seekPosition));
        		}
        	} else if ("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.NOW_PLAYING_TEXT");
				// Non-empty text is replaced by an empty title when the service is stopped and the
				// title already shows something other than the placeholder; null or empty text
				// becomes the no-track placeholder. Example: stopped service, title "Song A", new
				// text "Song B" gives an empty title.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else
					nowPlaying = getString(R.string.no_track);
				setTrackTitle(nowPlaying);
        	} else if ("net.ixlerel.dev28822.app708857.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE");
				// A null message leaves the current title as it was.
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
	
	/**
	 * Handles the playlist manager's answers to LOAD, EXPAND and SAVE requests. The new list is
	 * not carried in the intent: it is read from the manager's static getCurrentPlaylist slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189801_10b511b249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before currentPlaylist is replaced: true when the service has no list or
				// holds the list this screen had, meaning the service should follow the new list.
				// It stays false while the service is not bound.
				boolean isPlaying = false;
				if (audioService != null)
					isPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist);
				// The modes are read before the swap so the saved shuffle and repeat preferences
				// win over whatever modes the loaded list carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audioplayer_1588189801_10b511b249_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track and playback state
					// into the new list before the adapter and mode icons are refreshed; the
					// loaded list is then written back to the playlist file.
					syncServicePlaylist(currentPlaylist);
					refreshAdapter();
					updateModeIcons();
					savePlaylistToFile();
					if (isPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					updateNowPlayingUi();
					// Reinstalling the list leaves a paused screen without blinking, so blinking
					// restarts when this list's playback is paused.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
        	} else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189801_10b511b249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// No saved list could be used, so the list is rebuilt from the resource arrays
        		// through an EXPAND request, whose result comes back as PLAYLIST_EXPANDED.
        		expandPlaylist();
        	} else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189801_10b511b249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except that nothing is saved here, because
				// expandPlaylist already asks the manager to save after expanding, and the refresh
				// spinner is stopped even when no list arrived.
				boolean isPlaying = false;
				if (audioService != null)
					isPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audioplayer_1588189801_10b511b249_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshAdapter();
					updateModeIcons();
					if (isPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}
        		stopRefreshAnimation();
        	} else if ("net.ixlerel.dev28822.app708857.Audioplayer_1588189801_10b511b249.PlaylistManager.broadcast.ERROR".equals(action)) {
        		// The status extra names a PlaylistStatus constant; only ERROR_EXPANDING stops the
        		// refresh spinner, and other statuses leave the screen unchanged.
        		String playlistStatus = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS");
        		if (playlistStatus != null) {
	        		PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (!"net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET".equals(action)) {
        		"net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR".equals(action);
        	}
        }
    }
	
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Local broadcasts stay inside this app's process; the three receivers are registered with
	 * this instance in onStart and removed from it in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	
	protected RecyclerView recyclerView;
	private static boolean sReady = true;
	/**
	 * Last text given to setTrackTitle, kept even when the title view was not found; it is saved
	 * across recreation and compared with the no-track placeholder to decide whether a new title
	 * may overwrite it.
	 */
	private String statusText;
	/**
	 * Refresh menu item, present only when needRefreshAction is true; while it is null, spinner
	 * requests are recorded in startProgressWhenReady instead.
	 */
	private MenuItem refreshItem;
	/**
	 * The list this screen shows; after the service connects it may be the very object the audio
	 * service holds, so changes to it also reach the service.
	 */
	private Playlist currentPlaylist;
	/**
	 * Set from the binder in playlistConnection and cleared in onDestroy; it keeps its value after
	 * onServiceDisconnected.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheSession cacheSession;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private int toolbarColor;
	private ImageButton pauseButton;
	private ImageButton playButton;
	
	/**
	 * True while the track info dialog (id 2) is showing; it is saved in the bundle, and when
	 * restored it selects a zero maximum age if onCreate sends a LOAD request.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	/**
	 * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only when it is
	 * set, and the value survives recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Text shown by the track info dialog, filled by showTrackInfo and restored from the bundle so
	 * the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, read from its ScrollView in onSaveInstanceState and
	 * reapplied by onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View infoView;
	/** if not null, waiting for track info (based on trackInfoItem type) */
	AudioItem trackInfoItem;
	/**
	 * Running lookup behind the progress dialog; cancelled by that dialog's cancel listener and by
	 * onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaybackCacheTask cacheTask;
	/**
	 * When a live stream's uri equals this value, the metadata lookup is skipped and the info
	 * dialog shows an empty result; saved under "LastBad7Html". Being volatile, a write from
	 * another thread is seen by the next read.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Set when the refresh spinner is requested before the menu exists; onCreateOptionsMenu starts
	 * the spinner once the refresh item is found, and the flag survives recreation through the
	 * bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the track arrays describe a list the playlist manager must expand; it decides
	 * between manager LOAD/EXPAND requests and building the list directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter refresh plays track 0; onCreate sets it to
	 * false.
	 */
	private boolean autoPlayFirst;
	
	/**
	 * Static helper shared by every instance of this class; used here only for isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	/**
	 * -1 until onCreate resolves the app name resource; the share actions use it for their
	 * fallback text.
	 */
	int appInfoCode = -1;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row index kept while permission
	 * dialogs or the system settings screen are open; -1 means nothing pending, and each
	 * permission path resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private Toast toast = null;
    
    // colors
    private int activeColor = 0xDFFFFFFF;
    /**
     * Recomputed by applyToolbarTheme; the inactive color marks disabled modes on the shuffle and
     * repeat icons.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * These flags decide which context menu entries and whether the share action appear; nothing
     * in this class changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    
    /**
     * serviceBound is set by the connection callback, while serviceBinding is set as soon as
     * bindService is called so onStart does not bind a second time while a connection is pending.
     * onStop clears both once bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * True between the cache connection callback and onStop or a disconnection.
     */
    private boolean cacheBound;
    
    /**
     * Visibility applied on the next blink tick; each tick flips it.
     */
    private boolean timeVisible = false;
    
    /**
     * Field initializers run while the activity is constructed on the main thread, so this Handler
     * posts to the main looper; it is used to remove dialogs and show track info there.
     */
    private final Handler handler = new Handler();
    
    private int displayRotation = -1;
    
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on a fresh start; -1 means
     * none, and it returns to -1 after its single use.
     */
    private int autoPlayTrack = -1;
	
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // LocalBroadcastManager is used to receive action/result broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audioplayer_1588189801_10b511b249_activity_title);
		
        // The controls are inflated from a ViewStub; if inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id declared in its own layout.
			stub.setInflatedId(-1);
        	if (stub.inflate() == null)
        		stub.setVisibility(View.GONE);
        }
		
        // Each control is optional in the layout, so a missing view just gets no click listener.
        if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
        if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);
		
		// The layout has to contain the recycler; it is used without a null check here and in
		// several handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still at its -1 default.
        if (appInfoCode == -1)
    		appInfoCode = AppInfo.getAppNameResId(this);
		
		// True when a track info lookup was running at save time; the lookup is not resumed, but
		// together with showingTrackInfo it selects the zero maximum age for the LOAD request
		// below.
		boolean canceled = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// These keys must match the ones written in onSaveInstanceState, including
        	// "LastBad7Html".
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	canceled = (trackInfoItem != null);
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	// Restores the last title before any service or broadcast updates it.
        	if (statusText != null)
        		setTrackTitle(statusText);
	    	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay extra, so a rotation or other recreation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // A restored info dialog or an interrupted lookup selects a zero maximum age for the
        // playlist load.
        final boolean preventReload = showingTrackInfo || canceled;
        // When the manager is idle this screen decides how to get its list; otherwise a load or
        // expand from an earlier instance is still running and its broadcast will deliver the
        // list.
        if (!Audioplayer_1588189801_10b511b249_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588189801_10b511b249_track_types, R.array.Audioplayer_1588189801_10b511b249_track_files);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	// The LOAD request carries the maximum age in milliseconds: 0 with preventReload,
	        	// otherwise 86400000, which is 24 hours. Its answer is PLAYLIST_LOADED or
	        	// PLAYLIST_NOT_LOADED.
	        	startLoadPlaylist(preventReload ? 0 : 86400000L);
	        } else {
				// A non-expandable list is built directly from the four resource arrays, under the
				// same name expandPlaylist uses, and is shown with no service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audioplayer_1588189801_10b511b249/playlist_56";
				Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Audioplayer_1588189801_10b511b249_track_files, R.array.Audioplayer_1588189801_10b511b249_track_titles, R.array.Audioplayer_1588189801_10b511b249_track_descriptions, R.array.Audioplayer_1588189801_10b511b249_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.ownerClassName = getClass().getName();
				currentPlaylist = withTracks.build();
				refreshAdapter();
	        }
		} else {
			/*
			 * We are restarting (for whatever reason) while PlaylistManager is still
			 * loading or expanding a list.
			 */
        	if (savedInstanceState == null) {
	        	// Without a bundle the flags were not restored, so they are recomputed; with one,
	        	// the restored values stand.
	        	playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588189801_10b511b249_track_types, R.array.Audioplayer_1588189801_10b511b249_track_files);
	        	needRefreshAction = playlistExpandable;
	        }
			// Only expanding restarts the refresh spinner; a plain load shows none.
			if (Audioplayer_1588189801_10b511b249_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        	displayRotation = display.getRotation();
        
        // -1 selects the theme's toolbar text color until onToolbarSwatchReady supplies a swatch
        // color.
        applyToolbarTheme(-1);
    }
	
	/**
	 * Receives the swatch colors for the toolbar; a primary color of -1 leaves the controls'
	 * background unchanged, and the controls are then recolored from the title text color.
	 */
	@Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
    	if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
    	}
		applyToolbarTheme(titleTextColor);
    }
    
    /**
     * Colors the player controls: play, pause, previous, next, title and times get activeColor,
     * while shuffle and repeat get inactiveColor until updateModeIcons recolors them by mode.
     */
    private void applyToolbarTheme(final int swatchTitleTextColor) {
    	// -1 means no swatch text color, so the toolbar theme's text color is used; if the theme
    	// attribute does not resolve (0), activeColor keeps its previous value.
    	if (swatchTitleTextColor == -1) {
	    	int tResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    	if (tResId != 0) {
	    		activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tResId));
	    	}
		} else {
			activeColor = swatchTitleTextColor;
		}
        // inactiveColor equals activeColor unless the toolbar theme resolves, in which case
        // ThemeUtils derives it from activeColor.
        inactiveColor = activeColor;
    	int tResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    	if (tResId != 0) {
    		inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, tResId), activeColor);
    	}
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        	play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        	pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
        	titleText.setTextColor(activeColor);
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
        	currentTimeText.setTextColor(activeColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        	prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        	next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        	indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        	indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
        	totalTimeText.setTextColor(activeColor);
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Asks the playlist manager service to load the saved list file; the outcome arrives in
	 * PlaylistManagerReceiver.
	 */
	private void startLoadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588189801_10b511b249.PlaylistManager.action.LOAD", null, this, Audioplayer_1588189801_10b511b249_PlaylistManager.class);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588189801_10b511b249_playlist.json");
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Shows a dialog explaining why a permission is needed.
	 * @param message a message to show.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener positiveListener,
										 DialogInterface.OnCancelListener negativeListener) {
			// Both buttons report to positiveListener, which tells them apart by its which
			// argument; back or outside taps go to negativeListener. The callers use this to drop
			// the pending ringtone request on anything but OK.
			new AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, positiveListener)
					.setNegativeButton(android.R.string.cancel, positiveListener)
					.setOnCancelListener(negativeListener)
					.create()
					.show();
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
	 * On return from the background, an expandable list is refreshed from the manager's stored
	 * status: EXPANDED starts a new expand, SAVED reloads the file with a 24-hour maximum age, and
	 * other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audioplayer_1588189801_10b511b249_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startLoadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Scroll position and playback info are stored on each pause so restoreListPosition can
		// scroll back when a list is installed later.
		saveListPosition();
		// Cleared here and set again by onRetainCustomNonConfigurationInstance when the framework
		// retains state for a configuration change.
		retainingInstance = false;
	}
	
	/**
	 * Stores the list position, plus the list's playback state and current index when a list
	 * exists, in this activity's private preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example with an empty list, and is stored as
			// row 0.
			if (firstItem == -1)
				firstItem = 0;
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstItem);
					if (currentPlaylist != null) {
						edit.putString("playerState", currentPlaylist.playbackState.name());
						edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					edit.commit();
				}
			}
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return ("Audio").toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1588189801_10b511b249_activity_title);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Builds the long-press menu for a row. The group id selects the action (6 info, 1 ringtone, 2
	 * notification sound, 3 alarm, 4 share) and the item id carries the row position, which
	 * onContextItemSelected reads back. An invalid position adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem track = currentPlaylist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				// Build menu
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Setting a ringtone is offered only when the device has telephony, matching
			// setRingtone's rule for TYPE_RINGTONE.
			if (showRingtoneOption && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationOption)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmOption)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareOption)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// -1 is the id of items without a row position; the base class handles them.
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Track info stores the row's item and shows the progress dialog (id 3); onPrepareDialog
		// then starts the lookup for trackInfoItem.
		if (groupId == 6) {
			// track info
			if (currentPlaylist != null) {
				AudioItem track = currentPlaylist.getItem(itemId);
				if (track != null) {
					trackInfoItem = track;
					showDialog(3);
				}
			}
			return true;
		}
		// Groups 1 to 3 first need write access to system settings; if it is missing, the settings
		// screen is opened and the request continues in onActivityResult. Groups 11 to 19 run
		// download, playback and cache actions for the row in itemId.
		switch (groupId) {
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings())
						setRingtoneAfterPermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings())
						setRingtoneAfterPermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings())
						setRingtoneAfterPermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				break;
			case 4:
				if (showShareOption) {
					Intent shareIntent = null;
					if (currentPlaylist != null) {
						AudioItem track = currentPlaylist.getItem(itemId);
						if (track != null) {
							String nowPlaying = buildNowPlayingText(track);
							// A share needs some text, so an empty result falls back to the app's
							// name.
							if (nowPlaying.length() == 0)
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoCode));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Download, then play: the cache service receives a PendingIntent that sends PLAY with
			// this row, the playlist id, the manager prefix and a second PendingIntent that
			// reloads the playlist file. Live streams and items that cannot be downloaded are
			// skipped.
			case 11: {
				// download and play when done
				if (currentPlaylist != null) {
					AudioItem track = currentPlaylist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code; with flag 0 and an
						// otherwise equal intent the system would hand back an existing
						// PendingIntent with its old extras, such as another row's index.
						int requestCode = RequestCodes.next();
						Playlist playlist = currentPlaylist;
						String title = track.title;
						Intent playIntent = new Intent("net.ixlerel.dev28822.app708857.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1588189801_10b511b249_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.TITLE", title);
						Intent loadIntent = Audioplayer_1588189801_10b511b249_PlaylistManager.createLoadIntent(this,
								"Audioplayer_1588189801_10b511b249_playlist.json");
						playIntent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent starts the service with the same
							// autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// Download only, with autoplay off, so no playback follows.
			case 12: {
				// download
				if (currentPlaylist != null) {
					AudioItem track = currentPlaylist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("net.ixlerel.dev28822.app708857.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else
							audioCacheService.downloadFile(track.uri);
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (currentPlaylist != null && audioCacheService != null) {
					AudioItem track = currentPlaylist.getItem(itemId);
					if (track != null)
						audioCacheService.cancelDownload(track.uri);
				}
				break;
			}
			// Both group ids play the row.
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause (16) and stop (17) act only when the row is the current track of the list the
			// service holds, so a menu on another row does not pause or stop the playing one.
			case 16:
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: {
				// rewind to the start
				if (audioService != null && currentPlaylist != null) {
					boolean changed = false;
					// For the playing row the service seeks to 0 and the cached size is reset; for
					// any other row only the cached size is reset, which needs the cache service.
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemSize(currentPlaylist.getUri(itemId), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(currentPlaylist.getUri(itemId), 0);
						changed = true;
					}
					// Rows are redrawn only when something changed.
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {
				// delete downloaded file
				if (currentPlaylist != null) {
					AudioItem track = currentPlaylist.getItem(itemId);
					if (track != null) {
						// Same bound/unbound split as downloads: a DELETE intent is used while the
						// cache service is not bound.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.ixlerel.dev28822.app708857.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						} else
							audioCacheService.deleteCachedFile(track.uri);
					}
				}
				break;
			}
			// Unknown groups go to the base class; each handled group returns true.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code used when opening the write-settings screen in
		// requestWriteSettingsPermission. The permission is checked again instead of reading
		// resultCode, and when granted the pending request continues to the storage permission
		// step.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// user granted Settings.System.ACTION_MANAGE_WRITE_SETTINGS
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
						setRingtoneAfterPermission(pendingRingtoneType, pendingTrackIndex);
				} else {
					// user declined Settings.System.ACTION_MANAGE_WRITE_SETTINGS
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone type given to requestPermissions in
		// setRingtoneAfterPermission, so 1, 2 and 3 map to the ringtone, notification and alarm
		// types. A denied or empty result sets nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after any result, including codes passed to the base
		// class.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
	private static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
	}
	
	/**
	 * Telephony is assumed when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
	 * no phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * First permission step: records the request and explains why write-settings access is needed.
	 * OK opens the system screen for this package with request code 50; any other button or a
	 * cancel drops the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.ixlerel.dev28822.app708857"));
								startActivityForResult(intent, 50);
							break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	private void setRingtoneAfterPermission(final int ringtoneType, final int trackIndex) {
		// Recorded again so the rationale dialog and onRequestPermissionsResult can use them once
		// the permission prompt answers.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		// Check if the permission has been granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                	!= PackageManager.PERMISSION_GRANTED) {
			// We cannot write - have we explained why yet?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display a dialog with rationale.
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission.
										ActivityCompat.requestPermissions(Audioplayer_1588189801_10b511b249.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// Request the permission. The result will be received in onRequestPermissionResult().
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// permission already granted
			switch (ringtoneType) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
            // Cleared here because the storage permission was already held and no asynchronous
            // step remains.
            pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/** Show/update current time for now playing track. <p/>
	 * 
	 * @param time current time as String */
    private void setCurrentTime(String time) {
		// The view is looked up lazily and then reused.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
    }
	
	/** Show/update total time for now playing track. <p/>
	 * 
	 * @param time total time as String */
    private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
    }
    
    /**
     * Sends one track to SetRingtoneService, which does the actual work. Mounted external storage
     * is required, live streams are refused, and the ringtone type needs telephony while
     * notification and alarm sounds do not.
     */
    private void setRingtone(int index, int ringtoneType) {
    	if (hasExternalStorage()) {
	    	String failReason = null;
	    	if (currentPlaylist != null) {
	    		AudioItem song = null;
	    		// An invalid index is reported the same way as a missing item.
	    		if (currentPlaylist.isValidIndex(index))
	    			song = currentPlaylist.getItem(index);
	    		if (song != null) {
	    			if (song.type.isLiveStream()) {
	    				failReason = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
	    			} else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
	    				Intent intent = new Intent(this, SetRingtoneService.class);
	    				intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_ITEM", song);
	    				intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
	    				intent.putExtra("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    				startService(intent);
	    			} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
	    		} else
	    			failReason = getString(R.string.error_could_not_get_selected_item);
	    	}
	    	else
	    		failReason = getString(R.string.error_no_playlist);
	    	// Problems found above are collected in failReason and shown in a single toast; the
	    	// no-telephony case shows its own toast instead.
	    	if (failReason != null)
	        	Toast.makeText(this, failReason, Toast.LENGTH_LONG).show();
    	} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Maps a RingtoneManager type to its display name; any other value throws, so callers pass
     * only the three types used here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	int resId = -1;
    	switch (ringtoneType) {
	    	case RingtoneManager.TYPE_RINGTONE:
	    		resId = R.string.ringtone;
	    		break;
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		resId = R.string.notification_sound;
	    		break;
	    	case RingtoneManager.TYPE_ALARM:
	    		resId = R.string.alarm_sound;
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return getString(resId);
    }
    
    /**
     * Builds "listening to" text from an item. With a title, any of artist, album and year are
     * added in brackets: title "Song", artist "A", year "1999" gives "Song (A, 1999)", and album
     * "B" alone gives "Song (B)". Remote items get their uri after a space. Without a title the
     * uri is used, and with neither the text inside listening_to is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
    	String text = "";
    	if (item != null) {
    		String title = item.title;
    		if (title != null && title.length() > 0) {
    			String artist = item.artist;
    			String album = item.album;
    			String year = item.year;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			if (hasArtist || hasAlbum || hasYear) {
    				String details = title + " (";
    				if (hasArtist) {
    					details = details + artist;
    					if (hasAlbum)
    						details = details + ", " + album;
    					if (hasYear)
    						details = details + ", " + year;
    				} else if (!hasAlbum) {
    					if (hasYear)
    						details = details + year;
    				} else {
    					details = details + album;
    					if (hasYear)
    						details = details + ", " + year;
    				}
    				title = details + ")";
    			}
    			text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
    		} else {
    			String uri = item.uri;
    			if (uri != null && uri.length() > 0)
    				text = item.uri;
    		}
    	}
    	return getString(R.string.listening_to, text);
    }

	/**
	 * Builds the options menu. The share item becomes an always-visible action when
	 * showShareAction is set; the refresh item survives only when needRefreshAction is set and is
	 * kept in refreshItem for the spinner.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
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
		} else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu items that match the current shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
	    if (shuffle != null) {
		    SubMenu submenu = shuffle.getSubMenu();
		    if (submenu != null) {
		    	// Any mode other than SEQUENTIAL checks the shuffle-on item.
		    	int menuItemId = R.id.shuffle_mode_on;
		    	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
		    		menuItemId = R.id.shuffle_mode_off;
		    	MenuItem item = submenu.findItem(menuItemId);
			    if (item != null)
				    item.setChecked(true);
		    }
	    }
	    MenuItem repeat = menu.findItem(R.id.repeat_mode);
	    if (repeat != null) {
		    SubMenu submenu = repeat.getSubMenu();
		    if (submenu != null) {
		    	Playlist.RepeatMode mode = getRepeatMode();
    			int menuItemId = R.id.repeat_mode_off;
		    	switch(mode) {
		    		case ALL_TRACKS:
		    			menuItemId = R.id.repeat_mode_all;
		    			break;
		    		case ONE_TRACK:
		    			menuItemId = R.id.repeat_mode_single;
		    			break;
		    		case OFF:
		    		default:
		    			break;
		    	}
			    MenuItem item = submenu.findItem(menuItemId);
			    if (item != null)
				    item.setChecked(true);
		    }
	    }
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		// Repeat choices are handled only when a playlist exists; otherwise the base class gets
		// the item.
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// The position is saved before the list is replaced so refreshAdapter scrolls back to it
		// when PLAYLIST_EXPANDED arrives.
		case R.id.refresh:
			saveListPosition();
			// new manual refresh
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// This screen always reports that there is no current track.
		case R.id.goto_current_track:
			String message = getString(R.string.no_current_track);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Share text comes from the service when it has a prepared track, with the uri appended
		// for remote items; otherwise from the list's current item; and as a last resort from the
		// app name.
		case R.id.share:
		    String nowPlaying = "";
		    if (audioService != null && audioService.isPrepared()) {
				String songTitle = audioService.getNowPlayingText();
		    	if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
		    		nowPlaying = getString(R.string.listening_to, songTitle);
				AudioItem currentSong = audioService.getCurrentItem();
				if (currentSong != null) {
					if (currentSong.isRemote()) {
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentSong.uri;
					}
				}
		    } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
		    	nowPlaying = buildNowPlayingText(currentPlaylist.getCurrentItem());
		    }
			if (nowPlaying.length() == 0)
				nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoCode));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			// We did handle the menu.
			handled = true;
			break;
		default:
			break;
		}
		if (!handled)
			return super.onOptionsItemSelected(item);
		else
			return handled;
	}
	
	/**
	 * expandActionView shows the refresh item's action view while the manager works; without the
	 * menu the request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a remembered request, so a later menu creation does not start the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Shows currentPlaylist in the recycler, creating the adapter once and swapping its list
	 * afterwards, then scrolls to the saved row. Once the service is bound, a pending autoplay
	 * runs here.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;
		else if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,	this,
					currentPlaylist, R.layout.audio_list_row_audioplayer_1588189801_10b511b249));
		} else {
			final PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null)
				listAdapter.setPlaylist(currentPlaylist);
		}
		restoreListPosition();
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different list,
				// so a paused track of this list is not replaced.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The autoplay index is consumed whether or not playback started.
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlaylist)) {
					playTrack(0);
				}
			} else return;
			// Reached only after one of the two autoplay branches; with neither pending the method
			// has already returned.
			autoPlayFirst = false;
		}
	}
	
	/**
	 * Asks the playlist manager to build the list from the resource arrays and save it. An empty
	 * list with this screen's name and modes is published through the manager's static slot first,
	 * and the arrays are sent by resource id; the filled list comes back with PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588189801_10b511b249.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588189801_10b511b249_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audioplayer_1588189801_10b511b249/playlist_56";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist filesList = expander.build();
		Audioplayer_1588189801_10b511b249_PlaylistManager.setCurrentPlaylist(filesList);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588189801_10b511b249_track_files);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588189801_10b511b249_track_titles);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588189801_10b511b249_track_descriptions);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588189801_10b511b249_track_types);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588189801_10b511b249_playlist.json");
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}
	
	/**
	 * Scrolls to the row stored by saveListPosition, or row 0 if none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int index = pref.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}
	
	/**
	 * A named preference file, separate from the activity's own getPreferences file, holding
	 * PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("net.ixlerel.dev28822.app708857.AudioActivity", MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences pref = getPlayerPrefs();
		if (pref != null) {
			String modeName = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// A stored name that is not a ShuffleMode constant makes valueOf throw.
			return Playlist.ShuffleMode.valueOf(modeName);
		}
		return null;
	}
	
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences pref = getPlayerPrefs();
		if (pref != null) {
			String modeName = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(modeName);
		}
		return null;
	}
	
	/**
	 * The saved preference wins; the list, the service and SEQUENTIAL are tried in that order only
	 * when the preference lookup returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (currentPlaylist != null)
				mode = currentPlaylist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Same order as getShuffleMode, ending with OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (currentPlaylist != null)
				mode = currentPlaylist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) return;
        playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
    }
    
    /**
     * Plays one row. The current index is set first so the row is marked even when nothing can
     * play; playback needs both an adapter item at this position and a bound service.
     */
    private void playTrack(int position) {
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(position); // set new current position
		
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
			// The service receives this screen's list before the PLAY intent so the track index
			// refers to it.
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", position);
			
			// start now playing service
			startService(intent);
			
			// Dropping the cached view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// If the connection is not up yet, binding with the PLAY intent lets
			// onServiceConnected refresh the screen; otherwise it is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
        }
    }
    
	/**
	 * Binds the audio and cache services and registers the three receivers; each step is guarded
	 * so a repeated onStart does not bind or register twice, and onStop undoes each one.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Read on each start, so a changed preference applies when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.ixlerel.dev28822.app708857.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("net.ixlerel.dev28822.app708857.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("net.ixlerel.dev28822.app708857.broadcast.STATE_CHANGED");
			audioFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.POSITION_CHANGED");
			audioFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.TRACK_CHANGED");
			audioFilter.addAction("net.ixlerel.dev28822.app708857.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("net.ixlerel.dev28822.app708857.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("net.ixlerel.dev28822.app708857.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("net.ixlerel.dev28822.app708857.Audioplayer_1588189801_10b511b249.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189801_10b511b249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189801_10b511b249.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189801_10b511b249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("net.ixlerel.dev28822.app708857.Audioplayer_1588189801_10b511b249.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}
		// Until the service connects, this shows the stopped placeholder state.
		updateNowPlayingUi();
	}
	
	/**
	 * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
	 * looked up again on each call because onStop clears it.
	 */
	private void updateNowPlayingUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Live values are shown only when the service plays this screen's list; otherwise the
			// placeholder state is shown and the rows are redrawn.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					// The seek bar maximum is the track duration, so positions from the service
					// map directly onto progress values.
					seekBar.setMax(duration);
					// The service's title is shown only when no title or only the placeholder is
					// shown, so an existing title is kept.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					// -1 from the service means no position is known and shows as 0:00; the
					// duration below follows the same rule.
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					position = audioService.getDuration();
					if (position != -1) {
						setTotalTime(TimeFormatter.format(position));
					} else {
						setTotalTime("0:00");
					}
					// While playing, progressRunnable updates the bar after 1000 ms and keeps
					// rescheduling itself.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on each call; user drags seek the service only while
				// it plays this list, but the time label follows the drag whenever the service is
				// bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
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
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Shows exactly one of the play and pause buttons: pause only when playing and the service
	 * holds this list, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean hasPlaylist = isPlaying && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (hasPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (hasPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True when the service is bound and its list is the same playlist as this screen's according
	 * to isSamePlaylist.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && currentPlaylist != null &&
				currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track and playback state where the playlists match.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		// The new list receives the service's current track. If the service list's current index
		// still holds the item the service plays, that index is reused: index 2 holding the
		// playing item sets index 2 in the new list. Otherwise the playing item is looked up in
		// the new list, first with indexOf and then by uri.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// A service list that differs from this screen's and is not the same list is left
				// untouched; in every other case the current index is rebuilt in the new list.
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist))
						return;
				}
				int currentTrack = servicePlaylist.getCurrentIndex();
				if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						currentTrack = playlist.indexOf(current);
						if (currentTrack == -1)
							currentTrack = playlist.indexOfUri(current.uri);
					} else {
						currentTrack = -1;
					}
				}
				// An index outside the new list, including -1, leaves the new list's current index
				// unchanged.
				if (playlist.isValidIndex(currentTrack))
					playlist.setCurrentIndex(currentTrack);
				playlist.playbackState = audioService.getPlaybackState();
			}
			// The service gets the new list even when it had none before.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * True only with the cache service bound, a non-empty name and an existing file at the path
	 * the cache service gives for it.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
	 * cancels the cache task, unbinds both services and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audioplayer_1588189801_10b511b249_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToFile();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	/**
	 * statusText is updated even if the view is not found, so later checks and the saved state see
	 * the intended title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * The manager reads the list from its static slot, not from the intent, so the slot is set
	 * before the SAVE request starts.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("net.ixlerel.dev28822.app708857.Audioplayer_1588189801_10b511b249.PlaylistManager.action.SAVE", null, this, Audioplayer_1588189801_10b511b249_PlaylistManager.class);
		intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", "Audioplayer_1588189801_10b511b249_playlist.json");
		Audioplayer_1588189801_10b511b249_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}
	
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * Reconciles the cache service's entry for each track with the files on disk and with current
	 * playback, off the main thread. doInBackground returns true when any entry changed, and
	 * onPostExecute then redraws the rows. The activity field has to be set before execute, since
	 * doInBackground dereferences it.
	 */
	final class PlaybackCacheTask extends AsyncTask {
		
		Audioplayer_1588189801_10b511b249 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object... args) {
			boolean updateAfter = false;
			// Without a list or a bound cache service nothing is checked and false is returned.
			if (activity.currentPlaylist != null && activity.audioCacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				CacheItem cacheItem;
				CacheItem.CacheState cacheState;
				// With the audio service bound, playback states are reconciled as well; without it
				// only cached flags and downloaded states are checked.
				if (activity.audioService != null) {
					boolean isPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					boolean current;
					final int count = activity.currentPlaylist.size();
					for (int i=0; i<count && !isCancelled(); i++) {
						AudioItem song = activity.currentPlaylist.getItem(i);
						if (song != null) {
							String itemId = song.uri;
							current = song.isSameAs(currentTrack);
							if (activity.audioCacheService.isItemLoaded(itemId)) {
								cacheItem = activity.audioCacheService.getItem(itemId);
								// A cached flag stays only while caching is enabled and the file
								// exists; otherwise it is cleared.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(itemId))) {
										activity.audioCacheService.setItemFlag(itemId, false);
										updateAfter = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download without the flag gets flagged if its
									// file is usable; otherwise its state falls back to NONE.
									if (cacheEnabled && activity.isCachedFileAvailable(itemId)) {
										activity.audioCacheService.setItemFlag(itemId, true);
									} else {
										activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.NONE);
									}
									updateAfter = true;
								}
								cacheState = cacheItem.state;
								// With auto-download on, a queued downloadable track that is not a
								// live stream is started now.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (song.isDownloadable() && !song.type.isLiveStream())
										activity.audioCacheService.downloadFile(song.uri);
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaylist || !current)) {
									// A playing or streaming mark on any track other than the
									// service's current track from this list becomes STOPPED.
									activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.STOPPED);
									updateAfter = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused.
							if (isPlaylist && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.PLAYING);
									}
									updateAfter = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.PAUSED);
									updateAfter = true;
								}
							}
						}
					}
				} else {
					final int count = activity.currentPlaylist.size();
					for (int i=0; i<count && !isCancelled(); i++) {
						AudioItem song = activity.currentPlaylist.getItem(i);
						if (song != null) {
							String itemId = song.uri;
							if (activity.audioCacheService.isItemLoaded(itemId)) {
								cacheItem = activity.audioCacheService.getItem(itemId);
								// A valid cached flag needs no change, so the loop moves on;
								// entries that fall through mark the rows for redraw.
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFileAvailable(itemId))
										continue;
									activity.audioCacheService.setItemFlag(itemId, false);
								} else {
									// Only DOWNLOADED entries without the flag need repair here.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheEnabled && activity.isCachedFileAvailable(itemId)) {
										activity.audioCacheService.setItemFlag(itemId, true);
									} else {
										activity.audioCacheService.setItemState(itemId, CacheItem.CacheState.NONE);
									}
								}
								updateAfter = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				// no cache service bound
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return updateAfter;
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			final boolean updateAfter = (Boolean) result;
			// A cancelled task leaves the rows as they are.
			if (!isCancelled() && updateAfter && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	/**
	 * Each tick flips the current-time view between visible and invisible; the timing belongs to
	 * BlinkController, started on pause and stopped on the other playback states.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(timeVisible ?
							View.VISIBLE : View.INVISIBLE);
					timeVisible = !timeVisible;
				}
			}
		});
	
	private void startBlinking() {
		if (blinkController != null)
			blinkController.start();
	}
	
	/**
	 * Forces the view visible again, since a stop between ticks could leave it hidden; nothing
	 * happens before the view has been found.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Executed once every second to update the main progress bar.
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar == null)
					return;
				// Grab the current timestamp/elapsed time.
				int progress = audioService.getCurrentPosition();
				// -1 means no position: the label shows 0:00 and -1 goes to setProgress, which
				// clamps it to 0.
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}
				// The runnable stops rescheduling once playback stops, and returns early once
				// onStop has cleared seekBar.
				if (audioService.isPlaying()) {
					// Reset the timer, run it 1 second from now
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	
	/**
	 * Keeps the audio service reference, updates the screen and reconciles lists: an empty service
	 * gets this screen's list, and a service already holding the same playlist has its instance
	 * adopted, so screen and service share one object with its index and order.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// get the service instance from the binder
			ServiceBinder binder = (ServiceBinder) service;
			// The binder's reference can yield null, and later steps check audioService before
			// use.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
            
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (currentPlaylist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (currentPlaylist.isSamePlaylist(newPlaylist)) {
					currentPlaylist = newPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
				}

				// Checked after any adoption above; autoplay needs a stopped service or one paused
				// on another list.
				boolean isPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !isPlaylist);
				// A pending autoplay from the launch extra or from autoPlayFirst runs at most
				// once, and both are cleared.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}

			updateModeIcons();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};
	
	/**
	 * On connection the cache service switches to the shared "audio_cache.dat" file and is given
	 * this screen's own cache file name to merge and delete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// get the service instance from the binder
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audioplayer_1588189801_10b511b249_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
        	cacheSession = null;
        }
    };
	
	/**
	 * Routes the control buttons. Play sends this list with its current index (0 without a list);
	 * prev and next ask the service only when it plays this list, otherwise they just move this
	 * list's current index and redraw.
	 */
	@Override
    public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
					intent.putExtra("net.ixlerel.dev28822.app708857.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.ixlerel.dev28822.app708857.extra.PLAYER_TYPE", 0);
					
					// start now playing service
					startService(intent);
					
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else 
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode mode = getRepeatMode();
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
	}
	
	/**
	 * Applies a shuffle mode to this list and to the service's list, updates the icon and stores
	 * the mode as PLAYLIST_MODE. A null or empty message shows no toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
		Playlist nowPlaylist = currentPlaylist;
		if (nowPlaylist != null) {
			nowPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				nowPlaylist.shuffle();
		}
		nowPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (nowPlaylist != null) {
			nowPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when there is no screen list to compare with
				// or hasSameOrder reports a different order from this list's.
				if (currentPlaylist == null || !nowPlaylist.hasSameOrder(currentPlaylist))
					nowPlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences pref = getPlayerPrefs();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * The service receives the mode through setRepeatMode, this list through its field, and the
	 * choice is stored as REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
		
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences pref = getPlayerPrefs();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicatorRepeat = (ImageView)	findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			int colorId;
			switch (mode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorId = inactiveColor;
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorId = activeColor;
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorId = activeColor;
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorId = inactiveColor;
					break;
			}
			indicatorRepeat.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * SHUFFLE only recolors the current icon in the active color; SEQUENTIAL and any other mode
	 * set the shuffle icon in the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			int colorId;
			switch(mode) {
				case SHUFFLE:
					colorId = activeColor;
					break;
				case SEQUENTIAL:
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = inactiveColor;
					break;
			}
			indicatorShuffle.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * One Toast is created lazily and reused; each message replaces its text and shows it again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	// Track Info dialog
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and keeps its inflated view in infoView so onPrepareDialog can
		// fill it each time; dialog 3 is the indeterminate progress shown during a lookup. OK and
		// cancel on dialog 2 both clear showingTrackInfo.
		Dialog fancyDialog;
		switch(id) {
			case 2:
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				fancyDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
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
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog so the next request creates
				// it afresh; with no task running the dialog is only dismissed.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				fancyDialog = progress;
				break;
			default:
				fancyDialog = super.onCreateDialog(id);
				break;
		}
		return fancyDialog;
	}
	
	// Overriding onPrepareDialog updates the dialog when it's about to show
	@Override
	protected void onPrepareDialog(int id, Dialog fancyDialog) {
		// The track info lookup starts here, each time dialog 3 is shown, using trackInfoItem; its
		// result reaches showTrackInfo, which removes this dialog and shows dialog 2.
		super.onPrepareDialog(id, fancyDialog);
		switch(id) {
			case 3:
				if (trackInfoItem != null) {
					final AudioItem info = trackInfoItem;
					if (info.type.isLiveStream()) { // live stream
						// A stream whose uri matches lastBadHtml skips the lookup and shows an
						// empty result at once.
						if (isNewBadHtml(info.uri)) {
							trackInfoItem = info;
							MetadataTask.LoadListener streamInfoListener = new Audioplayer_1588189801_10b511b249$16(this, info);
							MetadataTask metadataTask = new MetadataTask(streamInfoListener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{info.uri});
						} else {
							showTrackInfo(info, LookupResult.empty());
						}
					} else { // non-stream audio link
						trackInfoItem = info;
						TrackInfoCallback fileInfoListener = new Audioplayer_1588189801_10b511b249$17(this, info);
						// Assets are opened through the AssetManager with the playlist folder as
						// prefix: folder "music" and uri "a.mp3" give "music/a.mp3", and an empty
						// or null folder uses the uri alone.
						if (info.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
							trackInfoTask = assetInfoTask;
							try {
								String uri = info.uri;
								String folder = currentPlaylist != null ? currentPlaylist.folder : null;
								String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e) {
								// An asset that cannot be opened ends the lookup; the removal is
								// posted so it runs after this callback returns.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							// Other items are passed to FileInfoTask by uri.
							FileInfoTask fileTask = new FileInfoTask(fileInfoListener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{info.uri});
						}
					}
				} else {
					// With no item to look up, the progress dialog is removed on a later pass of
					// the main loop.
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
			case 2:
				/* The infoView var is the layout containing the TextViews (inflated when onCreateDialog() is called).
				 * This is the same layout passed to the dialog builder during onCreateDialog().
				 */
				if (showingTrackInfo && infoView != null) {
					// Each section with empty text hides its heading, rule and value; the title
					// shows a placeholder string instead.
					TextView title = (TextView) infoView.findViewById(R.id.title_text);
					if (title != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							title.setText(trackInfoTitle);
						else
							title.setText(getString(R.string.track_has_no_title));
					}
					
					View artistHeading = infoView.findViewById(R.id.artist_heading);
					View artistLine = infoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) infoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artist != null)
							artist.setVisibility(View.GONE);
					}
					
					View albumHeading = infoView.findViewById(R.id.album_heading);
					View albumLine = infoView.findViewById(R.id.album_line);
					TextView album = (TextView) infoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (album != null)
							album.setVisibility(View.GONE);
					}
					
					View yearHeading = infoView.findViewById(R.id.year_heading);
					View yearLine = infoView.findViewById(R.id.year_line);
					TextView year = (TextView) infoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (year != null)
							year.setVisibility(View.GONE);
					}
					
					View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcast != null)
							shoutcast.setVisibility(View.GONE);
					}
					
					View descriptionHeading = infoView.findViewById(R.id.description_heading);
					View descriptionLine = infoView.findViewById(R.id.description_line);
					TextView searchTerm = (TextView) infoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (searchTerm != null) {
							searchTerm.setText(trackInfoDescription);
							searchTerm.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog has laid out its
							// text.
							final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
							    		@Override
							    		public void run() {	// scroll to saved position
							    			scrollView.scrollTo(0, trackInfoScrollY);
							    		}
							    });
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (searchTerm != null)
							searchTerm.setVisibility(View.GONE);
					}
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The lookup item is saved only while a lookup is pending, and onCreate treats its
		// presence as an interrupted lookup.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// the last stored value is written.
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri returns false, so no
	 * lookup runs for it.
	 */
	private boolean isNewBadHtml(String currentHtml) {
		String lastHtml = lastBadHtml;
		return currentHtml != null &&
		!currentHtml.equals(lastHtml);
	}
	
	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its completion callback does not run against a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Takes a finished lookup and shows dialog 2. The pending task and item are cleared first, and
	 * the rest is posted to the handler so dialog changes run on the main thread.
	 */
	void showTrackInfo(final AudioItem info, final LookupResult metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String metaText = "";
					// A successful lookup adds the stream's song title under the item title,
					// separated by a blank line, and builds the listener and bitrate lines; status
					// 0 reads as offline, any other value as online.
					if (metadata != null && metadata != LookupResult.empty()) {
						String newLine = System.getProperty("line.separator");
						
						// Display the full title if metadata lookup was successful
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? info.title + newLine + newLine + metadata.getSongTitle() : info.title;
						
						metaText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
							       getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
							       getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
							       getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
							       getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						// Display whatever title we have if metadata lookup was unsuccessful
						trackInfoTitle = info.title;
						metaText = "";
					}

					trackInfoShoutcast = metaText;

					// Artist, album and year are emptied so onPrepareDialog hides their sections;
					// the description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = info.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) runs onPrepareDialog, which fills the view from the fields set
					// above.
					showDialog(2);
					isNewBadHtml(info.uri);
				}
			});
		}
	}

}
