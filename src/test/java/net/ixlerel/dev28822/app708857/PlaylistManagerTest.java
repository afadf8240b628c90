/*
 * Runs, under Robolectric, every playlist manager service found by scanning the main source folder
 * for files named Audioplayer_<id>_PlaylistManager.java, driving each with LOAD and EXPAND intents
 * and reading its reply from local broadcasts. Action names are built from the id and extra keys
 * from a shared prefix. run() starts a service, drains its worker looper and then the main looper,
 * and returns the first broadcast caught. The manager's static playlist is read and replaced
 * through reflection, so steps build on each other: an EXPAND that saves writes the JSON file a
 * later LOAD reads.
 */
package net.ixlerel.dev28822.app708857;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The jobs of all 57 playlist managers, each started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Ends with a dot so class and action names can be appended directly, as in PKG +
     * "Audioplayer_" + id.
     */
    private static final String PKG = "net.ixlerel.dev28822.app708857.";
    /**
     * Unlike the actions from action(), extra keys carry no id, e.g. EXTRA + "FILENAME" gives PKG
     * + "PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the max age for loads, and doubled to back-date a saved
     * file.
     */
    private static final long DAY = 86400000L;

    private Application app;
    /**
     * Cleared at each run(), so afterwards it holds only that run's replies in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private List<String> ids;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ids = new ArrayList<>();
        // The relative path resolves against the working directory, so the tests must run from the
        // module root; if the folder is absent, list() returns null and the loop throws a
        // NullPointerException.
        for (String name : new File("src/main/java/net/ixlerel/dev28822/app708857").list()) {
            if (name.startsWith("Audioplayer_") && name.endsWith("_PlaylistManager.java")) {
                // For "Audioplayer_1588189801_10b511b249_PlaylistManager.java", the 12-character
                // prefix and the 21-character suffix are cut, leaving "1588189801_10b511b249".
                ids.add(name.substring("Audioplayer_".length(), name.length() - "_PlaylistManager.java".length()));
            }
        }
    }

    /**
     * action(id, "action.LOAD") gives PKG + "Audioplayer_<id>.PlaylistManager.action.LOAD";
     * replies use the same scheme with "broadcast.".
     */
    private String action(String id, String what) {
        return PKG + "Audioplayer_" + id + ".PlaylistManager." + what;
    }

    private Class<?> manager(String id) throws ClassNotFoundException {
        return Class.forName(PKG + "Audioplayer_" + id + "_PlaylistManager");
    }

    /** Starts the manager with the intent and waits until it has answered. */
    @SuppressWarnings("unchecked")
    private Intent run(String id, Intent intent) throws Exception {
        IntentFilter filter = new IntentFilter();
        // All five possible replies are registered so whichever one is sent is caught; any other
        // action would be missed and the assertion below would fail.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(action(id, "broadcast." + b));
        }
        // A filter must hold every category of an intent it matches, so replies that carry the
        // default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.clear();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                broadcasts.add(received);
            }
        };
        // Registered before the service starts so no reply sent while the intent is handled is
        // lost.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        intent.setClass(app, manager(id));
        // create() and startCommand() only queue the intent for the service's worker thread;
        // nothing has been handled yet.
        IntentService service = (IntentService) Robolectric.buildService((Class<? extends Service>) manager(id), intent)
                .create().startCommand(0, 1).get();
        // The service handles intents on the looper in this private field, reached by reflection
        // so the queued work can be run here synchronously.
        Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
        looperField.setAccessible(true);
        // The worker runs first so its replies exist; idling the main looper next delivers any
        // that were posted to the main thread.
        shadowOf((Looper) looperField.get(service)).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered so that later runs don't collect into the list twice.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Some jobs answer twice (expand, then saved), so only a lower bound is checked.
        assertTrue(id + " answered " + broadcasts.size(), broadcasts.size() >= 1);
        return broadcasts.get(0);
    }

    /**
     * Max age is in milliseconds; the stale test expects a max age of 0 to load a file that is two
     * days old.
     */
    private Intent load(String id, long maxAge) {
        return new Intent(action(id, "action.LOAD")).putExtra(EXTRA + "FILENAME", "Audioplayer_" + id + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The manager's own static accessor of its current playlist (the names differ per file). */
    private Method playlistAccessor(String id, boolean setter) throws Exception {
        // The first static method of the right shape wins, and getDeclaredMethods has no fixed
        // order, so each manager must have just one static playlist getter and one static playlist
        // setter.
        for (Method m : manager(id).getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && (setter
                    ? m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Playlist.class
                    : m.getParameterTypes().length == 0 && m.getReturnType() == Playlist.class)) {
                m.setAccessible(true);
                return m;
            }
        }
        // Fails with the id when a manager has no matching method.
        throw new AssertionError(id);
    }

    /** What the player does before EXPAND: hands the manager an empty list with the screen's id. */
    private Intent expand(String id, boolean saveAfter) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audioplayer_" + id + "/playlist";
        // The owner class name becomes the playlist id that the tests later compare against PKG +
        // "Audioplayer_" + id.
        expander.ownerClassName = PKG + "Audioplayer_" + id;
        // Invoked with a null target because the setter is static.
        playlistAccessor(id, true).invoke(null, expander.build());
        String prefix = "Audioplayer_" + id + "_track_";
        // getIdentifier returns 0 for a missing array, which a later check expects to end as
        // ERROR_EXPANDING.
        return new Intent(action(id, "action.EXPAND"))
                .putExtra(EXTRA + "FILES_RES_ID", app.getResources().getIdentifier(prefix + "files", "array", app.getPackageName()))
                .putExtra(EXTRA + "TITLES_RES_ID", app.getResources().getIdentifier(prefix + "titles", "array", app.getPackageName()))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(prefix + "descriptions", "array", app.getPackageName()))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(prefix + "types", "array", app.getPackageName()))
                .putExtra(EXTRA + "FILENAME", "Audioplayer_" + id + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", saveAfter);
    }

    private Playlist current(String id) throws Exception {
        return (Playlist) playlistAccessor(id, false).invoke(null);
    }

    @Test
    public void loadOfAMissingOrUnreadableFileAnswersNotLoaded() throws Exception {
        // Guards against the folder scan finding more or fewer managers than the 57 expected.
        assertEquals(57, ids.size());
        for (String id : ids) {
            // No file has been written for this id yet, so the reply must be NOT_FOUND.
            Intent answer = run(id, load(id, DAY));
            assertEquals(id, action(id, "broadcast.PLAYLIST_NOT_LOADED"), answer.getAction());
            assertEquals(id, "NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));

            // Writing non-JSON text makes the file exist but fail to parse, so the next load must
            // answer ERROR_LOADING instead.
            try (FileOutputStream out = app.openFileOutput("Audioplayer_" + id + "_playlist.json", Context.MODE_PRIVATE)) {
                out.write("not a saved playlist".getBytes(StandardCharsets.UTF_8));
            }
            answer = run(id, load(id, DAY));
            assertEquals(id, action(id, "broadcast.PLAYLIST_NOT_LOADED"), answer.getAction());
            assertEquals(id, "ERROR_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandBuildsThePlaylistFromTheScreensArraysOrAnswersAnError() throws Exception {
        for (String id : ids) {
            Intent answer = run(id, expand(id, false));
            assertEquals(id, action(id, "broadcast.PLAYLIST_EXPANDED"), answer.getAction());
            assertEquals(id, PKG + "Audioplayer_" + id, answer.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist expanded = current(id);
            // Each screen's arrays are expected to give three tracks titled "Track n" with files
            // "track_n.wav", the first an asset.
            assertEquals(id, 3, expanded.size());
            assertEquals(id, "Track 2", expanded.getItem(1).title);
            assertEquals(id, "track_3.wav", expanded.getItem(2).uri);
            assertTrue(id, expanded.getItem(0).isAsset());

            // Without the arrays' ids the expand ends as an error, and the worker lives on.
            answer = run(id, new Intent(action(id, "action.EXPAND")));
            assertEquals(id, action(id, "broadcast.ERROR"), answer.getAction());
            assertEquals(id, "ERROR_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void saveWritesTheJsonThatALaterLoadReadsBackUnlessStale() throws Exception {
        for (String id : ids) {
            String file = "Audioplayer_" + id + "_playlist.json";
            // Saving after the expand gives two replies: EXPANDED first, which run() returns, then
            // SAVED at index 1.
            assertEquals(id, action(id, "broadcast.PLAYLIST_EXPANDED"), run(id, expand(id, true)).getAction());
            assertEquals(id, action(id, "broadcast.PLAYLIST_SAVED"), broadcasts.get(1).getAction());
            // Clearing the playlist makes the load fill it from the file; the cast passes one null
            // argument, not a null argument array.
            playlistAccessor(id, true).invoke(null, (Playlist) null);

            Intent answer = run(id, load(id, DAY));
            assertEquals(id, action(id, "broadcast.PLAYLIST_LOADED"), answer.getAction());
            Playlist loaded = current(id);
            assertEquals(id, PKG + "Audioplayer_" + id, loaded.id);
            assertEquals(id, 3, loaded.size());
            assertEquals(id, "Track 3", loaded.getItem(2).title);
            assertEquals(id, "Second track", loaded.getItem(1).description);
            assertEquals(id, "track_1.wav", loaded.getItem(0).uri);

            // The same file, saved two days ago: refused when at most one day old will do.
            File saved = app.getFileStreamPath(file);
            // Only the "timestamp" field is rewritten, so the tracks stay valid and staleness is
            // the only reason to refuse.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            // For example, now minus 172,800,000 ms, which is past the one-day limit.
            json.put("timestamp", System.currentTimeMillis() - 2 * DAY);
            try (FileOutputStream out = new FileOutputStream(saved)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            answer = run(id, load(id, DAY));
            assertEquals(id, action(id, "broadcast.PLAYLIST_NOT_LOADED"), answer.getAction());
            assertEquals(id, "STALE", answer.getStringExtra(EXTRA + "STATUS"));
            // The same two-day-old file is accepted when the max age is 0.
            assertEquals(id, action(id, "broadcast.PLAYLIST_LOADED"), run(id, load(id, 0)).getAction());
        }
    }

    @Test
    public void aPlayIntentForAListTheServiceLacksPlaysItOnceItsManagerLoadsIt() throws Exception {
        // One fixed manager, because the static createLoadIntent call below names its class.
        String id = "1588189801_10b511b249";
        String file = "Audioplayer_" + id + "_playlist.json";
        // Expanding with save writes the file that the pending load will read.
        run(id, expand(id, true));
        // Every data source reports a 10,000 ms duration and no preparation delay, so the shadow
        // player can prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Track index 2 of a playlist the service does not hold, with a pending intent the service
        // can fire to load it.
        Intent play = new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", 2)
                .putExtra(PKG + "extra.PLAYLIST_ID", PKG + "Audioplayer_" + id)
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audioplayer_1588189801_10b511b249_PlaylistManager.createLoadIntent(app, file), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Without the playlist the service must not start playing.
        assertTrue(service.isStopped());

        // The service fired the pending load intent, recorded as a started service; run() executes
        // it and checks the manager's reply.
        assertEquals(action(id, "broadcast.PLAYLIST_LOADED"), run(id, shadowOf(app).getNextStartedService()).getAction());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        // Index 2 is the third track, so its file is track_3.wav.
        assertEquals("track_3.wav", service.getCurrentItem().uri);
        assertEquals(PKG + "Audioplayer_" + id, service.getPlaylist().id);
    }

    @Test
    public void aPlaylistEntryExpandsIntoTheTracksOfItsM3uList() throws Exception {
        // Port 0 takes any free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // A header, a titled relative entry, a blank line and an untitled absolute URL, so two
            // tracks are expected.
            byte[] body = "#EXTM3U\n#EXTINF:10,Morning\nmorning.mp3\n\nhttp://127.0.0.1/live\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // The asset stays one track and the playlist entry is replaced by its two list
            // entries: 1 + 2 = 3.
            Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
                    new String[]{"track_1.wav", base + "list.m3u"}, new String[]{"Track 1", "List"},
                    new String[]{"", "From the list"}, new String[]{"asset", "playlist"}).build();
            assertEquals(3, playlist.size());
            // The relative entry is resolved against the list's base URL.
            assertEquals(base + "morning.mp3", playlist.getUri(1));
            assertEquals("Morning", playlist.getItem(1).title);
            // An entry with no EXTINF line takes its URL as title.
            assertEquals("http://127.0.0.1/live", playlist.getItem(2).title);
            assertTrue(playlist.getItem(2).isDownloadable());
            // The server has no handler for this path, so the fetch fails and build() is expected
            // to return null.
            assertNull(new Playlist.PlaylistExpander("id", "name").expand(new String[]{base + "missing.m3u"},
                    new String[]{""}, new String[]{""}, new String[]{"playlist"}).build());
        } finally {
            // Stopped in finally with no delay, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
