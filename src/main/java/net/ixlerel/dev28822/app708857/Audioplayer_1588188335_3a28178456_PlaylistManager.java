/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Requests are intents whose action is getActionPrefix() plus
 * LOAD, EXPAND, SAVE or CANCEL. onHandleIntent takes them one at a time, while CANCEL is caught
 * earlier in onStartCommand on the main thread so it can flag a loader or expander that is already
 * running. Every status change goes through setStatus, which keeps it in a field and also commits
 * it to shared preferences, where static helpers such as isBusy read it. The loaded or expanded
 * playlist is kept in a static field that callers reach through getCurrentPlaylist.
 */
package net.ixlerel.dev28822.app708857;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588188335_3a28178456_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; it is written after a successful load or
     * expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent changes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * It is set by a CANCEL and never reset, so later LOAD and EXPAND requests in this same
     * instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * This holds the latest loader, replaced by both loadPlaylist and savePlaylist and never
     * cleared, so cancel checks may see a finished one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Every broadcast goes through this, which keeps them inside the app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1588188335_3a28178456_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audioplayer_1588188335_3a28178456_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent. The max age is put as a long 0, which loadPlaylist treats as
     * no age limit. The cast matters because getLongExtra returns its one-day default for an int
     * extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1588188335_3a28178456_PlaylistManager.class);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for every start request before the intent is queued. A CANCEL queued
     * behind a running LOAD would otherwise not be seen until that work ended. The intent still
     * goes to super, so CANCEL is also queued and reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if(intent != null) {
            action = intent.getAction();
            if(action != null && action.equals(getActionPrefix() + "action.CANCEL")) {
                // set the cancelled flag first
                cancelled = true;
                // set the loader's state, if it's started, so that it can cancel itself
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // set the expander's state, if it's started, so that it can cancel itself
                if(expander != null) {
                    expander.cancel();
                }
                // Now, stop the service
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels a loader or expander that is still pending or running. The loader is left alone
     * while the status is SAVING, because savePlaylist reuses the loader field for writing.
     */
    @Override
    public void onDestroy() {
        // if a loader is running, kill it
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // if an expander is running, kill it
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (("" + getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
                // The default is 1000*60*60*24 = 86,400,000 ms, which fits in an int before
                // widening, and applies only when the extra is missing.
                final long maxAgeMillisecs = intent.getLongExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // default: 1 day
                // An empty or missing filename fails before any loader is made; a null filename is
                // left out of the error broadcast.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading because a CANCEL may have come in while load ran.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // This overrides whatever status loadPlaylist set, even FRESH. The playlist
                    // does not become current, although loadPlaylist has already passed it to
                    // AudioService.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist means loadPlaylist stopped early, for example as STALE,
                // NOT_FOUND or ERROR_LOADING. The status name is sent so the cause travels with
                // the broadcast.
                if (playlist == null) {
                    // onPlaylistError
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if(playlist != null) {
                    // PLAYLIST_LOADED
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist sees it.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (("" + getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPANDING
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, set by an earlier LOAD or
                // setCurrentPlaylist; without one it fails at once.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if(currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                Playlist playlist;
                // The ids default to 0 when missing. getStringArray(0) throws
                // Resources.NotFoundException, which the catch below turns into a null playlist
                // and then ERROR_EXPANDING.
                final int filesResId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a filename that is not empty. A null filename passes
                // this test, and savePlaylist then ends it with ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                playlist = null;
                // A CANCEL that arrived before this request started ends it here, before any
                // expander is built.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist != null) {
                    // expand playlist
                    final Resources res = getResources();
                    if (res != null) {
                        // A new expander replaces the field on each request, so a CANCEL from
                        // onStartCommand can reach it while expand runs.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if(expander != null) {
                            // get arrays from resources
                            String[] titles, descriptions, trackTypes, files;
                            try {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata is copied from the current playlist onto the expander,
                                // since only id and title go through the constructor.
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.album = currentPlaylist.album;

                                Playlist.PlaylistExpander expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes);

                                playlist = expandedPlaylist.build();
                            } catch (Resources.NotFoundException e) {
                                playlist = null;
                            }
                        } else {
                            // ERROR
                        }
                    } else {
                        // ERROR
                    }
                } else {
                    // ERROR
                }

                // This is checked after expansion, so a cancel during expand wins and the built
                // playlist is dropped.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // The service is told about the expanded playlist, which then replaces
                    // currentPlaylist below.
                    AudioService.onPlaylistExpanded(playlist);

                    if(playlist != null) {
                        // PLAYLIST_EXPANDED
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This assigns the static field by its class name because a local variable
                        // of the same name shadows it in this branch.
                        Audioplayer_1588188335_3a28178456_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                    // first and then PLAYLIST_SAVED or an error.
                    if(save) {
                        savePlaylist(playlist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (("" + getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVING
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current; a null playlist or empty filename ends
                // as ERROR_SAVING inside savePlaylist.
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if (("" + getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads with a new loader and returns the playlist only when loading succeeded and the stored
     * timestamp is within maxAgeMillisecs. Each failure handled here returns null after setting a
     * status that names the cause.
     */
    private Playlist loadPlaylist(String url, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before load, so the age is measured from when this request
                // started.
                final long ts = System.currentTimeMillis();
                loader.load(this, url);

                if (loader.hasFailed() || loader.isCancelled()) {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // With a max age of 86,400,000 and a timestamp 90,000,000 ms before ts, the age is
                // 90,000,000, so the result is STALE. A timestamp after ts gives a negative age,
                // which is also STALE. A max age of 0 skips the check.
                final long age = ts - loader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told here, before the caller's cancel check and before the
                // playlist becomes current.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ignored) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastSaved(String filename) {
        // Sent only after loader.save has returned without throwing.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status name so receivers learn which failure or cancel happened.
     * Filename and playlist id are added only when they are not null, so receivers must handle
     * their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted status, so it works from any component without the service running.
     * EXPANDING counts for both isBusy and isLoading, but LOADING counts only for isLoading.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN until some status has been stored. The stored value outlives the service, so
     * it shows the last status set even after the service has stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("net.ixlerel.dev28822.app708857.Audioplayer_1588188335_3a28178456.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // saveStatus stores only name() values.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("net.ixlerel.dev28822.app708857.Audioplayer_1588188335_3a28178456.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on this thread, so the status is stored before the
                // broadcast that follows setStatus.
                editor.commit();
            }
        }
    }

    /**
     * Both copies change together: the field feeds broadcastError and onDestroy, and the
     * preference feeds the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Writes the playlist through a loader built around it. Setting SAVING first keeps onDestroy
     * from cancelling this loader.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR.
     */
    public static String getActionPrefix() {
        return "net.ixlerel.dev28822.app708857.Audioplayer_1588188335_3a28178456.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code choose the playlist that EXPAND and SAVE work on without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
