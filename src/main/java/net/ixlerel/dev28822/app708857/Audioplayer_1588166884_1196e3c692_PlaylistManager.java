/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome through local broadcasts. Every
 * state change goes through setStatus, which keeps the volatile in-memory status and also commits
 * it to private shared preferences, so other components can query it through the static readStatus
 * helpers without a service instance. The loaded or expanded playlist lives in a static field that
 * expand and save act on, so a load or setCurrentPlaylist must come first. A cancel intent is
 * handled in onStartCommand on the main thread, which flags the loader and expander that the
 * worker checks.
 */
package net.ixlerel.dev28822.app708857;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588166884_1196e3c692_PlaylistManager extends IntentService {
    /**
     * Load, expand and save are dispatched in onHandleIntent; cancel is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD = "net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.action.CANCEL";

    /**
     * Intent extra keys; expand reads four string-array resource ids plus the filename and save
     * flag.
     */
    private static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * createLoadIntent sends 0, which turns off the age check; an intent without this extra gets
     * the 24-hour default in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The action constants above start with this same text, so receivers can use getActionPrefix
     * to match this service's broadcasts.
     */
    private static final String ACTION_PREFIX = "net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager.";
    
    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this app get
     * them.
     */
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Carries the PlaylistStatus name, so receivers can tell why a request failed.
     */
    protected static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference file and key that hold the persisted status read by readStatus.
     */
    private static final String PREFS_NAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588166884_1196e3c692.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only to true, in onStartCommand, so after one cancel every later request in this
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel the
     * worker that is running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so the playlist outlives the service instance between intents and is reachable
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds a load intent with a max age of 0, so a playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588166884_1196e3c692_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means no maximum age
        return intent;
    }

    public Audioplayer_1588166884_1196e3c692_PlaylistManager() {
        super("Audioplayer_1588166884_1196e3c692_PlaylistManager");
    }

    /**
     * Returns null when loading is cancelled, fails, the file is missing or the data is too old;
     * in each case except cancel, status records the reason. Example: with maxAgeMs 86,400,000 and
     * a timestamp 25 hours old, t is 90,000,000, which is over the limit, so status becomes STALE.
     * A timestamp in the future gives a negative t and is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        long t;
        Playlist playlist = null;

        // Stored in the field before loading starts so a cancel can reach it mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;

        try {
            t = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            // On cancel, status is left at LOADING; onHandleIntent then sets CANCELLED_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;

            t = t - playlistLoader.timestamp;
			if (maxAgeMs > 0 && (t < 0 || t > maxAgeMs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

            // Status is set to FRESH and AudioService is told before onHandleIntent stores the
            // playlist and broadcasts.
            playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of its superclass IOException so a missing
            // file gets NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored text comes from saveStatus,
	 * which writes name(), so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the current status field, so callers call setStatus first to put the reason in the
     * broadcast; null filename or id is left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so the new status is on disk before the next step and before
     * the static readers query it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Lets callers supply the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1588166884_1196e3c692_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without writing anything. While status is SAVING, onDestroy does not mark the loader
     * cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field, so a later cancel in onStartCommand marks this saving loader as
        // cancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The only place status changes, so memory and preferences stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, not a service instance, so a status left at LOADING, SAVING
     * or EXPANDING by a run that never finished still reports true.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when not saving; the expander is cancelled if
        // pending or running, whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, used only when the extra is absent.
            final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMs);
            // A cancel observed after loading wins over the result, even when a playlist was
            // returned.
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
                    || playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is NOT_FOUND, STALE, ERROR_LOADING or LOADING, telling receivers
                // why no playlist came back.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast so receivers calling
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on the playlist stored by a previous load or setCurrentPlaylist;
            // without one it fails at once with ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Resource ids default to 0, which getStringArray rejects with an exception if the
            // caller omits them; the exception is caught below.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename passes this test, so if the flag
            // is set, savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    // Built from the current playlist's id and title and stored in the field so a
                    // cancel can reach it during expand.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        try {
                            // All four arrays must resolve; any missing id throws
                            // NotFoundException, leaves expandedPlaylist null and leads to
                            // ERROR_EXPANDING below.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(typesResId);

                            // copy playlist settings
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.album = playlist.album;

                            expandedPlaylist = playlistExpander
                                    .expand(files, titles, descriptions, types)
                                    .build();
                        } catch (Resources.NotFoundException e) {
                            expandedPlaylist = null;
                        }
                    }
                }
            }

            // Checked after expansion whatever its result, using the id captured before expansion.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                // If saving follows, savePlaylist moves the status on from EXPANDED to SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before the broadcast, and it
                    // is the one then saved.
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (!cancelled) {
                // The !cancelled test stops a run already reported as CANCELLED_EXPANDING from
                // being reported again as an error.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current; savePlaylist rejects a null playlist or
            // filename.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while the
     * worker is busy. The call to super still queues the cancel intent, which does nothing in
     * onHandleIntent. stopSelf then leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
