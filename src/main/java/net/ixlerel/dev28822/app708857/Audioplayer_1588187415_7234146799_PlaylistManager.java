/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and records every state change as a
 * PlaylistStatus name in private shared preferences so the static readers can poll it from any
 * context. A load reads a file through a PlaylistLoader and rejects it as STALE when its timestamp
 * is outside the allowed age; an expand builds a new playlist from four string-array resources
 * layered on the static currentPlaylist and can then save it; a save writes currentPlaylist to a
 * named file. A CANCEL is acted on in onStartCommand on the main thread, which raises the volatile
 * flags that the worker checks after each long step. An expand or save needs an earlier successful
 * load or setCurrentPlaylist call to have set currentPlaylist.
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
import java.util.concurrent.TimeUnit;

/**
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1588187415_7234146799_PlaylistManager extends IntentService {
    // Intent actions
    private static final String ACTION_ACTIVITY_PREFIX = "net.ixlerel.dev28822.app708857.Audioplayer_1588187415_7234146799.PlaylistManager.";
    /**
     * Callers must put these exact strings on their intents, because onStartCommand and
     * onHandleIntent pick a branch by comparing the action with equals; getActionPrefix exposes
     * the shared prefix.
     */
    private static final String ACTION_LOAD   = ACTION_ACTIVITY_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_ACTIVITY_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_ACTIVITY_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_ACTIVITY_PREFIX + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_ACTIVITY_PREFIX = "net.ixlerel.dev28822.app708857.Audioplayer_1588187415_7234146799.PlaylistManager.broadcast.";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get them, and
     * each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_ACTIVITY_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTIVITY_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_ACTIVITY_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_ACTIVITY_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR               = BROADCAST_ACTIVITY_PREFIX + "ERROR";

    // Extra data
    private static final String EXTRA_PREFIX = "net.ixlerel.dev28822.app708857.PlaylistManager.";
    /**
     * The same keys serve request intents and reply broadcasts; for example, EXTRA_FILENAME names
     * the file in a LOAD request and again in the PLAYLIST_LOADED or ERROR reply.
     */
    private static final String EXTRA_FILENAME                    = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID                = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID               = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID         = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID          = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist; if the extra is missing,
     * onHandleIntent uses one day (86,400,000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS           = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID                 = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                      = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Read only when the EXPAND filename is not the empty string; a null filename still lets it be
     * read, and savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANSION        = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Shared preferences
    private static final String PREFS_FILENAME = "net.ixlerel.dev28822.app708857.Audioplayer_1588187415_7234146799.PlaylistManager";
    /**
     * Holds the name of the last status passed to setStatus, so the state outlives this service
     * instance and readStatus can see it without one.
     */
    private static final String PREFS_STATUS   = "STATUS";

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * helper can use it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static so that it outlives the instance; an IntentService stops once its queue is empty, and
     * a later instance still sees the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load and save (loader) and by each expand (expander); volatile because
     * onStartCommand and onDestroy touch them on the main thread while onHandleIntent runs on the
     * worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last setStatus value; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so after a CANCEL every later request handled by this same instance
     * sees it; a new instance starts at false.
     */
    private volatile boolean cancelled;

    /**
     * Creates an intent that starts this service to perform a {@code LOAD} action (load playlist file).
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0L means loadPlaylist accepts a file of any age and never reports STALE for
        // requests built here.
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588187415_7234146799_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return serviceIntent;
    }

    public Audioplayer_1588187415_7234146799_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1588187415_7234146799_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            String action = i.getAction();

            // Handled here rather than in onHandleIntent because the queue would deliver it only
            // after the running request finished; the flags set here are what the worker checks
            // after loading or expanding.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy below.
                stopSelf();
            }

        }

        // Runs for CANCEL too, so that intent is still queued and later reaches the CANCEL branch
        // of onHandleIntent, which does nothing.
        return super.onStartCommand(i, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless the status is SAVING, so a save in
        // progress is left to finish writing; the expander is cancelled in any state that is
        // pending or running.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param i The value passed to {@link
     *             Context#startService(Intent)}.
     *             This may be null if the service is being restarted after
     *             its process has gone away.
     */
    @Override
    protected void onHandleIntent(Intent i) {
        if (i != null) {
            final Resources res;
            final String filename;
            final Intent broadcastIntent;
            long maximumAgeMillisecs;
            String action, playlistId;
            Playlist newPlaylist;

            action = i.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                filename = i.getStringExtra(EXTRA_FILENAME);
                maximumAgeMillisecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));

                // Null and empty names both fail; broadcastError leaves out the filename extra for
                // null but sends "" as given.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
                // and returns non-null only for a fresh playlist.
                newPlaylist = loadPlaylist(filename, maximumAgeMillisecs);

                // Checked after loading because a CANCEL may have come in while load ran.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // A cancel outranks a successful load: currentPlaylist is not replaced,
                    // although loadPlaylist may already have passed the playlist to AudioService.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sendBroadcast, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                final String[] files, titles, descriptions, trackTypesStr;
                boolean saveAfterExpanding = false;
                // currentPlaylist is read once into a local, and only that copy is used for the
                // rest of the expansion.
                Playlist playlist = currentPlaylist;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;

                setStatus(PlaylistStatus.EXPANDING);

                // With no base playlist there is nothing to expand, so the error broadcast carries
                // neither a filename nor a playlist id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = playlist.id;
                // Each missing id defaults to 0, which names no resource, so getStringArray throws
                // Resources.NotFoundException and the expansion ends as ERROR_EXPANDING.
                filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = i.getStringExtra(EXTRA_FILENAME);

                if (!"".equals(filename)) {
                    saveAfterExpanding = i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);
                }

                // A CANCEL received earlier by this instance stops the expansion here; because
                // cancelled is true, the ERROR_EXPANDING branch below is skipped.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    newPlaylist = null;
                } else if (playlist != null) {
                    res = getResources();
                    if (res != null) {
                        // The expander goes into the field before expand runs, so a CANCEL
                        // arriving during the expansion can reach it through onStartCommand.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                        if (expander != null) {
                            try {
                                // The four arrays are fetched in this order, and if any one is
                                // missing the catch turns the whole expansion into a failure.
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypesStr = res.getStringArray(trackTypesResId);
                                // Description, author, image URL and album are carried over from
                                // the base playlist, so the expanded one keeps them.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.album = playlist.album;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypesStr).build();
                            } catch (Resources.NotFoundException e) {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                } else {
                    newPlaylist = null;
                }

                // Outcomes are checked in this order: a cancelled expander, then success, then an
                // error only if no CANCEL flag was set.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    // EXPANDED is stored before AudioService and the receivers are told, so any of
                    // them that reads the status sees it.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, newPlaylist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the expanded broadcast; savePlaylist sets SAVING, then SAVED or
                    // ERROR_SAVING, and sends its own broadcast, so an expand followed by a save
                    // sends two broadcasts.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = i.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; if no playlist was ever loaded, expanded
                // or set, savePlaylist reports ERROR_SAVING.
                savePlaylist(Audioplayer_1588187415_7234146799_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename and an empty filename all fail before any loader is
        // created.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so onDestroy sees this one, but it skips it while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first so that broadcastError, which usually comes next, sends the new
        // name; the copy in preferences is what the static readers see.
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private Playlist loadPlaylist(String filename, long maximumAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if (loader != null) {
            try {
                // The time is taken before the load so that time spent reading the file does not
                // count toward the file's age.
                final long currentTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load sets ERROR_LOADING; a cancelled load leaves the status at LOADING,
                // and onHandleIntent then sets CANCELLED_LOADING.
                if (!(loader.hasFailed() || loader.isCancelled())) {
                    long age = currentTimestamp - loader.timestamp;
                    // Example: a max age of 86,400,000 ms and a file saved 90,000,000 ms ago gives
                    // age > max, so the result is STALE and null is returned; a timestamp in the
                    // future gives age < 0 and is also STALE.
                    if ((maximumAgeMillisecs > 0L) && ((age < 0L) || (age > maximumAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the fresh playlist here, before onHandleIntent checks
                        // for a cancel.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    private void broadcastSaved(String filename) {
        final Intent i;

        i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent i;

        i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always sent; the filename and playlist id are sent only when
        // non-null, so receivers must allow for either one being missing.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp;
        SharedPreferences.Editor editor;

        sp = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (sp != null) {
            editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, and every setStatus call happens on the worker
                // thread inside onHandleIntent, so readStatus sees the value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the stored status rather than the field, so they work with no service
     * instance and report the last recorded state, for example LOADING if the process ended during
     * a load.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status;

        status = readStatus(c);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status;

        status = readStatus(c);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper c) {

        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result;
        SharedPreferences sp;

        result = PlaylistStatus.UNKNOWN;
        sp = c.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        // A missing key gives UNKNOWN; valueOf would throw IllegalArgumentException for a stored
        // string that names no constant, but setStatus stores only name() values.
        if ((sp != null) && sp.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Lets a caller provide the base playlist for a later EXPAND or SAVE without going through a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static public String getActionPrefix() {
        return ACTION_ACTIVITY_PREFIX;
    }
}
