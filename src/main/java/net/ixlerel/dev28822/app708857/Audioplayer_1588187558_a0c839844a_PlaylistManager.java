/*
 * Handles load, expand and save requests for a playlist on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus through setStatus, which keeps it in the volatile field and commits it to private
 * SharedPreferences, so the static isLoading, isExpanding and isBusy helpers can read it from any
 * context without a service instance. The last loaded or expanded playlist lives in a static field
 * shared across instances. Expand and save both start from that field, so a load or
 * setCurrentPlaylist must come first, or they end in an error status. A CANCEL intent is
 * intercepted in onStartCommand on the main thread and marks the loader, the expander and the
 * cancelled flag, so the request that is running can stop.
 */
package net.ixlerel.dev28822.app708857;

import static net.ixlerel.dev28822.app708857.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588187558_a0c839844a_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus; volatile because onHandleIntent writes it on the worker thread
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Loader and expander of the current request, kept in fields so onStartCommand and onDestroy
     * can cancel them from the main thread; each is replaced by the next load, save or expand and
     * is not cleared afterwards.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only when a CANCEL intent arrives and never reset in this class, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;

    public Audioplayer_1588187558_a0c839844a_PlaylistManager() {
        super("Audioplayer_1588187558_a0c839844a_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD request for this service. The max age of 0 turns off the staleness
     * check in loadPlaylist, because that check needs maxAge > 0; only intents without this extra
     * get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1588187558_a0c839844a_PlaylistManager.class);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Prefix for every action and broadcast name; with its trailing dot cut off, it also names the
     * SharedPreferences file used by saveStatus and readStatus.
     */
    public static String getActionPrefix() {
        return "net.ixlerel.dev28822.app708857.Audioplayer_1588187558_a0c839844a.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the load is not cancelled, did not fail and is fresh enough;
     * every other path returns null. Each outcome sets its own status except cancellation, which
     * leaves LOADING for onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        final long age = now - loader.timestamp;

                        // A timestamp in the future (negative age) also counts as stale. Example:
                        // maxAge 86,400,000 ms and a file stamped 90,000,000 ms before now gives
                        // age 90,000,000 > maxAge, so the status becomes STALE and null is
                        // returned.
                        if (maxAge > 0 && (age < 0 || age > maxAge)) {
                            setStatus(STALE);
                            return playlist;
                        }

                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // as current and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first for a
                // missing file to map to NOT_FOUND rather than ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by saveStatus, so it works without a service instance and
     * reflects the last write even after the service has stopped. A missing key yields UNKNOWN; a
     * stored string that names no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null) {
            final String key = "STATUS";
            if (prefs.contains(key)) {
                result = PlaylistStatus.valueOf(prefs.getString(key, UNKNOWN.name()));
            }
        } else {
            return result;
        }

        return result;
    }

    /**
     * Local broadcast that announces a finished save; broadcastManager is set in onCreate, which
     * runs before any intent is handled.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status name so receivers can tell which step failed; a null filename or
     * playlist id is left out of the intent instead of being put as null.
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
     * commit writes synchronously on the worker thread, so by the time a broadcast goes out,
     * readStatus in another component already sees the new status.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename, moving from SAVING to SAVED and
     * broadcasting success. A null or empty argument, or an IOException, leaves playlistSaved
     * false and ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean playlistSaved = false;

        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(SAVING);
            // Replaces the loader with one wrapping the playlist; while status is SAVING,
            // onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(SAVED);
                    playlistSaved = true;
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (!playlistSaved) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * All status changes go through here, so the field and the stored value stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and busy, LOADING counts only as loading, and SAVING only
     * as busy.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus res = readStatus(context);

        return res == LOADING || res == EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
        final PlaylistStatus res = readStatus(context);

        return res == SAVING || res == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left alone so the file write is not cut off; a pending or
        // running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Each request sets its starting status first, so even a request rejected for a
                // bad filename passes through LOADING before ERROR_LOADING.
                setStatus(LOADING);
                final String filename = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to one day; createLoadIntent always sends 0, which
                // disables the check.
                final long maxAge = intent.getLongExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.MAX_AGE_MILLISECS", android.text.format.DateUtils.DAY_IN_MILLIS);
                if (filename != null &&
                        !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result: the cancel flag, a cancelled loader, or
                    // an expander left cancelled by an earlier expand each lead to
                    // CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static current playlist is updated before the broadcast, so
                                // receivers that call getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left, such as STALE or
                            // NOT_FOUND, which lets receivers tell a stale cache from a missing
                            // file.
                            broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(EXPANDING);
                // Copied to a local so a later setCurrentPlaylist cannot swap the source partway
                // through the expand.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;

                    String[] items = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    Playlist playlist = null;
                    // A missing resource id falls back to 0, and getStringArray then throws
                    // Resources.NotFoundException, which is caught below.
                    final int itemsId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String destFilename = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a filename that is not empty; a null filename
                    // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(destFilename) && intent.getBooleanExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // An earlier cancel skips the expansion and reports CANCELLED_EXPANDING right
                    // away.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {
                        if (sourcePlaylist != null) {
                            final Resources res = getResources();

                            if (res != null) {
                                // The expander copies the source's id, title, description, author,
                                // image URL and album, so only the track list comes from the four
                                // resource arrays.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null) {
                                    try {
                                        items = res.getStringArray(itemsId);
                                        titles = res.getStringArray(titlesId);
                                        descriptions = res.getStringArray(descriptionsId);
                                        trackTypes = res.getStringArray(trackTypesId);
                                        expander.description = sourcePlaylist.description;
                                        expander.author = sourcePlaylist.author;
                                        expander.imageUrl = sourcePlaylist.imageUrl;
                                        expander.album = sourcePlaylist.album;
                                        playlist = expander.expand(items, titles, descriptions, trackTypes).build();
                                    } catch (Resources.NotFoundException e) {
                                        playlist = null;
                                    }
                                }
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancelled expander overrides any result, even a playlist that was fully
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // On success the order is status, AudioService, current playlist,
                            // broadcast, then an optional save; a save moves the stored status on
                            // to SAVED or ERROR_SAVING, so EXPANDED is not the final status in
                            // that case.
                            setStatus(EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Save playlist
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, destFilename);
                            }
                        } else if (!cancelled) {
                            // When cancelled was already true, the error was broadcast above, so
                            // this condition keeps it from being sent twice.
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(SAVING);
                final Playlist playlist = currentPlaylist;
                final String destFilename = intent.getStringExtra("net.ixlerel.dev28822.app708857.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, destFilename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL reaches the loader and expander
     * while onHandleIntent is still busy with an earlier request. stopSelf asks the system to stop
     * the service, which then calls onDestroy; the CANCEL intent is still passed to super and
     * queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
