/*
 * Handles playlist requests one at a time on the IntentService worker thread. LOAD reads a saved
 * playlist file and rejects it when it is too old. EXPAND fills in the loaded partial playlist
 * from four string-array resources. SAVE writes the current playlist to a file. The result is kept
 * in a static field that other classes read and replace through the static getter and setter. Each
 * step records a PlaylistStatus in a field and in private shared preferences, and outcomes go out
 * as local broadcasts; CANCEL acts as soon as it arrives, in onStartCommand.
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

/**
 ** An {@link IntentService} subclass for handling asynchronous task requests in
 ** a service on a separate handler thread.
 **/

public class Audioplayer_1588189033_bdf11645af_PlaylistManager extends IntentService {

    /**
     * Actions use this class-specific prefix, but extra keys use EXTRA_PREFIX, which is built from
     * the package name, so senders and receivers must build each kind of key with its own prefix.
     */
    private static final String ACTION_PREFIX =
            "net.ixlerel.dev28822.app708857.Audioplayer_1588189033_bdf11645af.PlaylistManager.";
    private static final String PACKAGE_NAME = "net.ixlerel.dev28822.app708857";
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Set in onCreate and used by every broadcast, so broadcasts only reach receivers registered
     * in this process.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Written on the main thread in onStartCommand and read on the worker thread. It is never
     * reset on this instance, so any later LOAD or EXPAND handled by it reports a cancel.
     */
    private volatile boolean cancelled = false;

    // The currently loaded playlist.
    private static Playlist currentPlaylist;

    /**
     * Serves both loading and saving. onStartCommand and onDestroy cancel it by writing its state
     * directly.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrored into shared preferences by setStatus. sendErrorBroadcast reads this field, so the
     * status must be set before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a save is not cut off. Otherwise only a pending
        // or running loader or expander is cancelled.
        if ((status != PlaylistStatus.SAVING)&&(null != loader)) {
            if ((loader.isPending())||(loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((null != expander)&&((expander.isPending())||(expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates an intent that loads the playlist from the given filename
     * without checking its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra gets the one-day default instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588189033_bdf11645af_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audioplayer_1588189033_bdf11645af_PlaylistManager() {
        super("Audioplayer_1588189033_bdf11645af_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Runs on the worker thread for one queued intent at a time. An action that matches none of
     * the branches does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            // Action is LOAD
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // The product is 86,400,000 ms, which fits in an int before it widens to long. For
            // example, a file saved 90,000,000 ms before loading is STALE.
            final long PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24; // 1 Day in ms
            final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", PLAYLIST_MAX_AGE);

            Playlist playList = null;
            // A null or empty filename fails at once with ERROR_LOADING; an empty name is still
            // put in the broadcast, a null one is left out.
            if ((null != filename)&&(!"".equals(filename))) {
                playList = loadPlaylist(filename, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            // Cancelled while loading.
            if ((cancelled)||((null != loader)&&(loader.isCancelled()))||((null != expander)&&(expander.isCancelled()))) {
                // This is checked before the null-playlist case, so a load the loader gave up on
                // reports CANCELLED_LOADING in an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
                // An expander left over from an earlier EXPAND also counts.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            // No playlist was loaded.
            if (null == playList) {

                // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent oIntent = new Intent();
                oIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                oIntent.addCategory(Intent.CATEGORY_DEFAULT);
                oIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                oIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                broadcastManager.sendBroadcast(oIntent);
                return;
            }

            if (null != playList) {

                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Save a reference to the new playList in the service
                currentPlaylist = playList;

                localIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                // Receivers get only the id. They read the playlist itself through
                // getCurrentPlaylist, which was set just above.
                localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playList.id);
                broadcastManager.sendBroadcast(localIntent);

            } // end if
            // End Action LOAD

        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // A local snapshot of the static field, so a setCurrentPlaylist call during this run
            // does not change which playlist is expanded. Its id is kept for the broadcasts sent
            // after expanding.
            final Playlist playListToExpand = currentPlaylist;
            if (null == playListToExpand) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            final String playlistId = playListToExpand.id;

            // A missing resource id defaults to 0, which getStringArray rejects with
            // NotFoundException, so the catch below turns it into ERROR_EXPANDING.
            final int playFileResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
            final int trackTitleResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
            final int descResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
            final String savedPlaylistFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // A missing FILENAME extra gives null, which passes the empty-string test.
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean savePlaylist = (!"".equals(savedPlaylistFilename) &&
                    intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));

            Playlist resultPlaylist = null;


            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playListToExpand.id);
            } else if (null != playListToExpand) {

                // Complete the partially loaded playlist from the string array resources.

                Resources res = getResources();

                if (null != res) {

                    // Stored in the field before it runs, so CANCEL in onStartCommand or onDestroy
                    // can reach it while expand is working.
                    expander = new Playlist.PlaylistExpander(playListToExpand.id, playListToExpand.title);

                    if (null != expander) {

                        final String[] playFiles;
                        final String[] trackTitles;
                        final String[] descriptions;
                        final String[] trackTypes;

                        try {
                            playFiles = res.getStringArray(playFileResId);
                            trackTitles = res.getStringArray(trackTitleResId);
                            descriptions = res.getStringArray(descResId);
                            trackTypes = res.getStringArray(trackTypesResId);

                            // Copies the metadata the constructor does not take, so the built
                            // playlist keeps it.
                            expander.description = playListToExpand.description;
                            expander.author = playListToExpand.author;
                            expander.imageUrl = playListToExpand.imageUrl;
                            expander.album = playListToExpand.album;

                            resultPlaylist = expander.expand(playFiles, trackTitles, descriptions, trackTypes).build();
                        } catch (Resources.NotFoundException e) {
                            resultPlaylist = null;
                        }

                    } // end if

                } // end if

            } // end if


            // A cancel that arrives during expand beats any result that was built.
            if ((null != expander)&&(expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }


            // If a resultPlaylist is no longer available this is considered an error.
            if (cancelled) {
                // already reported as CANCELLED_EXPANDING above
            } else if (null == resultPlaylist) {
                // A null result covers a missing resource array and a null Resources.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            } else {

                // Save a reference to the new playList in the service.
                // Note: this replaces the partial playlist.
                setStatus(PlaylistStatus.EXPANDED);

                // The listener receives resultPlaylist, and
                // currentPlaylist is only replaced after this call.
                AudioService.onPlaylistExpanded(resultPlaylist);

                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = resultPlaylist;
                localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", resultPlaylist.id);
                broadcastManager.sendBroadcast(localIntent);

                // Saving happens after the EXPANDED broadcast, so the status moves on to SAVED or
                // ERROR_SAVING.
                if (savePlaylist) {
                    savePlaylist(resultPlaylist, savedPlaylistFilename);
                }
            } // end if


        } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {

            // Saves whatever currentPlaylist holds at this moment; if it is null, the result is
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playListToSave = currentPlaylist;

            final String savePlaylistFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

            savePlaylist(playListToSave, savePlaylistFilename);

        } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {

            // Cancelling is handled in onStartCommand().

        } // end if
    } // end onHandleIntent()

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * without waiting behind running work. super still queues the intent, and onHandleIntent then
     * ignores CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Asks for the service to stop; onDestroy then cancels anything still pending or
                // running.
                stopSelf();
            } // end if
        } // end if

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * After both checks pass, a new loader wraps the playlist and writes it. Success sets SAVED
     * and sends PLAYLIST_SAVED, while an IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String savePlaylistFilename) {

        if (null == playlistToSave) {

            // Nothing to save.
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(savePlaylistFilename, null);
            return;
        } //


        if ((null == savePlaylistFilename)||("".equals(savePlaylistFilename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(savePlaylistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Putting it in the loader field means onDestroy skips cancelling it while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlistToSave);

        if (null == loader) {
            return;
        }

        try {

            loader.save(this, savePlaylistFilename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(savePlaylistFilename);
            return;

        } catch (IOException e) {
            e.printStackTrace();
        } // end try

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(savePlaylistFilename, null);
    } // end savePlaylist()


    private void sendSavedBroadcast(String savePlaylistFilename) {

        Intent oIntent = new Intent();
        oIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        oIntent.putExtra(EXTRA_PREFIX + "FILENAME", savePlaylistFilename);
        broadcastManager.sendBroadcast(oIntent);
    }

    /**
     * The STATUS extra is the current status name. FILENAME and PLAYLIST_ID are added only when
     * they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {

        Intent oIntent = new Intent();
        oIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        oIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (null != filename) {
            oIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (null != playlistId) {
            oIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(oIntent);
    }


    /**
     * Returns null on cancel, failure, staleness, missing file or I/O error, and sets a status for
     * each case except cancel. A cancel leaves LOADING in place for onHandleIntent to turn into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String pPlaylistFileName, long maxAge) {

        Playlist playList = null;

        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return playList;
        }

        try {

            // Taken before load, so the time spent loading does not count toward the playlist's
            // age.
            long nowTime = System.currentTimeMillis();
            loader.load(this, pPlaylistFileName);

            if ((loader.isCancelled())||(loader.hasFailed())) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playList;
            }

            long timeDifferenceMilliseconds = nowTime - loader.timestamp;

            // Stale if older than maxAge.
            if (maxAge > 0) {
                // A timestamp in the future gives a negative difference and also counts as stale.
                // For example, with maxAge 86,400,000, a file written 3,600,000 ms before nowTime
                // is fresh.
                if ((timeDifferenceMilliseconds < 0)||(timeDifferenceMilliseconds > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playList;
                }
            } // end if


            // The playlist is not stale.
            playList = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent stores the playlist and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playList);

            return playList;

        } catch (FileNotFoundException e) {
            // This must be caught before IOException, which it extends, so a missing file reports
            // NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        } // end try

    } // end loadPlaylist()


    /**
     * Return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * The field is updated first, then the preferences through commit, which writes synchronously.
     * A readStatus call made after this returns therefore sees the new value.
     */
    private void setStatus(PlaylistStatus pStatus) {
        status = pStatus;
        writeStatus("STATUS", pStatus);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                "net.ixlerel.dev28822.app708857.Audioplayer_1588189033_bdf11645af.PlaylistManager", Context.MODE_PRIVATE);
        if (null == preferences) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (null == editor) {
            return;
        }
        editor.putString(key, value.name());
        editor.commit();
    }

    /**
     * Returns UNKNOWN when nothing is stored. The file name must match the one writeStatus uses,
     * and because the stored text is a constant's name, renaming a constant makes valueOf reject
     * older stored values with IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {

        PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(
                "net.ixlerel.dev28822.app708857.Audioplayer_1588189033_bdf11645af.PlaylistManager", Context.MODE_PRIVATE);
        if (null == preferences) {
            return pStatus;
        }

        if (preferences.contains("STATUS")) {
            String sStatusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(sStatusName);
        } else {
            return pStatus;
        }
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any context
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING));
    }

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playList) {
        // Replaces the shared playlist with no status change and no broadcast.
        currentPlaylist = playList;
    }

} // end class PlaylistManager
