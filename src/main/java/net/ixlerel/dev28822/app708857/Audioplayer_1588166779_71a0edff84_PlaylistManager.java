/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by each intent's action string. Every step records a PlaylistStatus in the
 * volatile status field and in a private SharedPreferences file under the key "STATUS", so the
 * static helpers isLoading, isSaving and isExpanding can read progress from any context. Results
 * go out as local broadcasts carrying the filename, playlist id or status name. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand and save requests work on,
 * so a load or setCurrentPlaylist has to come first. Cancel intents are caught in onStartCommand
 * on the main thread, where they flag the running loader and expander.
 */
package net.ixlerel.dev28822.app708857;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1588166779_71a0edff84_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the last status passed to setStatus; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand, then checked by the worker after a load and
     * before an expand.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;


    public Audioplayer_1588166779_71a0edff84_PlaylistManager() {
        super("Audioplayer_1588166779_71a0edff84_PlaylistManager");
    }

    /**
     * Every action and broadcast string begins with this prefix, which getActionPrefix hands to
     * callers for matching.
     */
    private static final String ACTION_BASE =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String EXTRA_FILENAME = "net.ixlerel.dev28822.app708857.PlaylistManager.extra" + ".FILENAME";

    /**
     * Zero or less disables the age check in loadPlaylist; an intent without this extra gets one
     * day from onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra"
            + ".MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Creates an intent that asks this service to load the given playlist file
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588166779_71a0edff84_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist accept a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Name of the SharedPreferences file; PREF_STATUS is the one key this class writes to it.
     */
    private static final String STATUS_FILENAME =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * The two-part string below also starts with ACTION_BASE, like the broadcasts built from it
     * further down.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84." +
                    "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588166779_71a0edff84." +
                    "PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Holds PlaylistStatus.name(), which a receiver can turn back with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status field, so callers set the failure status first; the filename and id
     * extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, so a loadStatus call that
     * follows reads the new value.
     */
    private void persistStatus(String playlistId, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(STATUS_FILENAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(playlistId, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the field and the stored copy together; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    /**
     * Returns null when the file is missing, the load fails or is cancelled, or the playlist is
     * too old; only a FRESH result is returned and passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before the load, so time spent reading the file does not add to the age.
                final long nowTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load that did not fail sets no status here; status stays LOADING and
                // onHandleIntent reports the cancellation.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: maxAgeMillis of 86400000 and a timestamp two days back give an age
                    // of 172800000, which is over the limit, so the result is STALE and null. A
                    // timestamp in the future gives a negative age and is also rejected when a
                    // limit is set.
                    final long PlaylistAge = nowTime - playlistLoader.timestamp;

                    // a max age of zero or less means any age is accepted
                    if (maxAgeMillis <= 0 || (PlaylistAge >= 0 && PlaylistAge <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }

                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored string names no constant.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(STATUS_FILENAME, 0);
        if (settings != null && settings.contains(PREF_STATUS)) {
            playlistStatus =
                    PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = loadStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = loadStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, because savePlaylist puts a save loader in this
        // field; the expander is cancelled whenever pending or running.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() ||
                        playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() ||
                        playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always passes 0, so the one-day default applies only to intents
                // built elsewhere.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                // An empty or absent filename is rejected before any file access, with
                // ERROR_LOADING as the broadcast status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled ||
                            playlistLoader != null && playlistLoader.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status extra gives the reason loadPlaylist set, such as NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        if (playlist == null) {
                            Intent stderr = new Intent();
                            stderr.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            stderr.addCategory(Intent.CATEGORY_DEFAULT);
                            stderr.putExtra(Audioplayer_1588166779_71a0edff84_PlaylistManager.EXTRA_STATUS, status.name());
                            stderr.putExtra(Audioplayer_1588166779_71a0edff84_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(stderr);
                        } else {
                            if (playlist != null) {
                                Intent stdout = new Intent();
                                stdout.setAction(BROADCAST_PLAYLIST_LOADED);
                                stdout.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast, so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;

                                stdout.putExtra(Audioplayer_1588166779_71a0edff84_PlaylistManager.EXTRA_FILENAME, filename);
                                stdout.putExtra(Audioplayer_1588166779_71a0edff84_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(stdout);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // This local copy hides the static field; the static one is written back only
                // after a successful expand.
                final Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId, filename;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                final boolean saveAfterExpanding;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a missing one does not: with the
                    // save extra true and filename null, savePlaylist is called with null and
                    // reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    // Expanding needs a current playlist, so without one the request ends here
                    // with ERROR_EXPANDING and no ids in the broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancel that arrived before this point skips the expansion and reports
                // CANCELLED_EXPANDING with the current playlist's id.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist == null) {
                    playlist = null;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander is seeded with the current id and title, then given the
                        // remaining metadata, so the expanded playlist keeps them.
                        this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (this.playlistExpander != null) {
                            // Missing resource id extras default to 0, and getStringArray then
                            // throws Resources.NotFoundException, which is caught here and leaves
                            // playlist null.
                            try {
                                // The four arrays are passed to expand in the same order; one
                                // missing id stops the whole expansion.
                                String[] files = resources.getStringArray(filesResId);
                                String[] names = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                playlistExpander.album = currentPlaylist.album;

                                playlist = playlistExpander.expand(files, names, descriptions, trackTypes).build();
                            } catch (Resources.NotFoundException e) {
                                playlist = null;
                            }
                        }
                    }
                }

                // Catches a cancel that arrived while expand was running.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes
                        // current just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent stdout = new Intent();
                            stdout.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            stdout.addCategory(Intent.CATEGORY_DEFAULT);

                            Audioplayer_1588166779_71a0edff84_PlaylistManager.currentPlaylist = playlist;

                            stdout.putExtra(Audioplayer_1588166779_71a0edff84_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(stdout);
                        }
                        // Runs after the expanded broadcast; savePlaylist then moves the status on
                        // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename;
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current; with no current playlist savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Fails with ERROR_SAVING on a null playlist or an empty or missing filename; otherwise the
     * SAVING status also makes onDestroy leave this save loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader in the field, so a later cancel flags this save loader
            // instead.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED and its broadcast follow only a save call that returned without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The cancel intent is still queued by super below and reaches onHandleIntent,
                // which does nothing for it.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling whatever is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
