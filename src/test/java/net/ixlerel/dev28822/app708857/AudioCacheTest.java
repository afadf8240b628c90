/*
 * Drives the cache through real service starts under Robolectric: a local HttpServer on a free
 * port serves a good file, an HTML answer, a slow stream and 404s, and a local receiver records
 * every cache broadcast. Each test sends actions through the service controller, then settle()
 * idles the main looper, starts every service the cache asked for through deliver(), idles all
 * other loopers, and repeats until no start is pending. The tests then assert on the recorded
 * broadcast names and extras, the Accept headers the server saw, the files on disk and the state
 * the bound service reports.
 */
package net.ixlerel.dev28822.app708857;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The audio cache driven as a player drives it: AudioCacheService started and bound, the cache
 * file switched to audio_cache.dat, then actions sent; the services it starts are run as Android
 * would run them. Downloads come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the cache's actions ("AudioCache.action.X"), broadcasts
     * ("AudioCache.broadcast.X") and extras ("extra.X"); every name in the tests is built from it,
     * so it keeps its trailing dot.
     */
    private static final String P = "net.ixlerel.dev28822.app708857.";
    /**
     * Body of the fast replies; tests compare the stored file byte for byte with it, so the bytes
     * only need to be recognisable, not playable.
     */
    private static final byte[] AUDIO = "ID3 not really audio, but bytes to keep".getBytes();

    private HttpServer server;
    private String base;
    /**
     * Accept header of every request in arrival order, including 404s; a test counts the entries
     * to tell a second download that reached the server from one answered from the cache.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cacheService;
    /**
     * Every received broadcast in order, STATUS_CHANGE included; actions() filters those out and
     * last() searches from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Services started through deliver(), keyed by class so a later start of the same class
     * reaches the same instance, as Android routes it; settle() destroys whatever is still here.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Rising start id handed to each onStartCommand in deliver(); it is compared with
     * getStopSelfId to see that a service stopped itself with its latest id.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before the path is routed, so unknown paths are counted too.
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/song.mp3")) {
                // One chunk whose length equals the announced length, with no pause, so the
                // download completes in a single write.
                reply(exchange, "audio/mpeg", AUDIO.length, AUDIO, 1, 0);
            } else if (path.equals("/page.mp3")) {
                // Same bytes as song.mp3 but an HTML content type; the test expects ERROR here, so
                // the outcome hinges on the type, not the body.
                reply(exchange, "text/html; charset=utf-8", AUDIO.length, AUDIO, 1, 0);
            } else if (path.equals("/slow.mp3")) {
                // Announces 1000 * 1000 = 1,000,000 bytes and sends 1000 chunks of 1000 bytes with
                // a 10 ms pause after each, about 10 s in all, so the download is still running
                // when the test cancels it.
                reply(exchange, "audio/mpeg", 1000 * 1000, new byte[1000], 1000, 10);
            } else {
                // A length of -1 tells HttpServer the reply has no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        // Each exchange runs on its own pooled thread, so a slow reply still writing does not hold
        // up the next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs inline on the calling thread, so it completes within the
        // looper idles of settle() instead of on a pool the test cannot wait for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "SAVED", "LOADED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // LocalBroadcastManager matches an intent only if the filter holds all of its categories,
        // so broadcasts carrying the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCacheService();
        // a first start finds no cache file: the load ends in ERROR
        assertEquals(Arrays.asList("ERROR"), actions());
        // Cleared so each test sees only the broadcasts its own actions cause.
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        // putCache is static, so without these calls the entries for both cache names would carry
        // over into the next test.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("other.dat", null);
    }

    /**
     * Writes chunk chunks times, flushing and sleeping pause ms after each; any exception while
     * writing or sleeping ends the reply quietly.
     */
    private static void reply(HttpExchange exchange, String type, long length, byte[] chunk, int chunks, long pause)
            throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A positive length fixes Content-Length; for the slow reply that is the full 1,000,000
        // bytes even when the client stops reading early.
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < chunks; i++) {
                out.write(chunk);
                out.flush();
                Thread.sleep(pause);
            }
        } catch (Exception stoppedByClient) {
            // the client hung up
        }
    }

    /** Starts and binds the service and switches it to the shared cache file, as the players do. */
    private void startCacheService() {
        Intent start = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        // The binder's serviceRef gives the service instance itself, so tests call switchCache,
        // cancelDownload and the lookups directly.
        cacheService = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
        // Every test reads and writes audio_cache.dat; settle() lets the work this switch starts
        // finish before the test goes on.
        cacheService.switchCache("audio_cache.dat");
        settle();
    }

    /**
     * Builds the action and one string extra from P and hands it to the same service as start id
     * 2; services the cache starts in response stay queued until deliver() runs.
     */
    private void send(String action, String extra, String value) {
        controller.withIntent(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value)).startCommand(0, 2);
    }

    /** Starts the services that were asked for; a running IntentService gets the intent queued. */
    private void deliver() {
        Intent next;
        // getNextStartedService removes the intent it returns, so each start is handled once and
        // the loop ends when the queue is empty.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = running.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type).create();
                    running.put(type, service);
                }
                // Each start gets a fresh id from the counter.
                service.get().onStartCommand(next, 0, ++startId);
                if (shadowOf(service.get()).getStopSelfId() == startId) {
                    // stopped with its last start id (an IntentService that has handled all its intents): Android destroys it
                    service.destroy();
                    running.remove(type);
                }
            } catch (ClassNotFoundException e) {
                // A started component that cannot be loaded fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /** Runs everything until nothing is left to do; the drained IntentServices are then destroyed. */
    private void settle() {
        do {
            // Main looper first, so work posted there can queue its service starts before
            // deliver() runs them.
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            // Idles every looper, which includes the worker loopers of started IntentServices, so
            // their queued intents are handled.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            // Runs the results the workers posted back, such as broadcasts; the loop repeats while
            // that work asked for another start.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        running.clear();
        // Runs anything the destroys above posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Strips the broadcast prefix, e.g. P + "AudioCache.broadcast.DOWNLOADED" becomes
     * "DOWNLOADED", and drops STATUS_CHANGE so assertions compare only the outcome broadcasts.
     */
    private List<String> actions() {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (!intent.getAction().endsWith("STATUS_CHANGE")) {
                result.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }
        return result;
    }

    /**
     * Searching from the end returns the latest broadcast of that action; null when none arrived.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "AudioCache.broadcast." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private String download(String url) {
        send("DOWNLOAD", "FROM_URI", url);
        settle();
        Intent downloaded = last("DOWNLOADED");
        // Fails with the received action names as message when no DOWNLOADED arrived.
        assertNotNull(actions().toString(), downloaded);
        return downloaded.getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadStoresTheFileAndASecondDownloadFindsItInTheCache() throws Exception {
        String url = base + "/song.mp3";
        String path = download(url);

        // SAVED follows DOWNLOADED: the finished download writes the cache file.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        assertEquals(url, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("audio/*"), acceptHeaders);
        assertTrue(cacheService.isDownloaded(url));
        assertEquals(path, cacheService.getItemPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getItem(url).state);
        assertTrue(shadowOf(cacheService).isForegroundStopped());

        broadcasts.clear();
        send("DOWNLOAD", "FROM_URI", url);
        settle();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions());
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // The second download answered from the cache made no new request.
        assertEquals(1, acceptHeaders.size());
        // no "Downloading" notification is left behind by a download that did not start
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerOrA404EndsInAnErrorForThatUriAndStoresNothing() {
        for (String url : new String[]{base + "/page.mp3", base + "/missing.mp3"}) {
            broadcasts.clear();
            send("DOWNLOAD", "FROM_URI", url);
            settle();

            // The URL is the assertion message, so a failure names which of the two cases broke.
            assertEquals(url, Arrays.asList("DOWNLOADING", "ERROR", "SAVED"), actions());
            assertEquals(url, last("ERROR").getStringExtra(P + "extra.FILE"));
            assertNotNull(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, cacheService.getItem(url).state);
            assertFalse(cacheService.isDownloaded(url));
            // The item still has a path after an error; no file may exist there.
            assertFalse(new File(cacheService.getItemPath(url)).exists());
            assertTrue(shadowOf(cacheService).isForegroundStopped());
        }
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoPartialFileWhileTheNextOneRuns() throws Exception {
        String url = base + "/slow.mp3";
        String next = base + "/song.mp3";
        // Both downloads are queued before anything runs; deliver() starts them without settle(),
        // leaving the test thread free to cancel while the slow one is in progress.
        send("DOWNLOAD", "FROM_URI", url);
        send("DOWNLOAD", "FROM_URI", next);
        deliver();
        // Waits up to 5 s of wall-clock time for the first DOWNLOADING, idling the main looper so
        // the broadcast from the download thread is delivered.
        long deadline = System.currentTimeMillis() + 5000;
        while (last("DOWNLOADING") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.CacheState.DOWNLOADING, cacheService.getItem(url).state);

        cacheService.cancelDownload(url);
        settle();

        // One DOWNLOADING per URL, but only the second reaches DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        assertEquals(next, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getItem(url).state);
        assertFalse(cacheService.isDownloaded(url));
        assertFalse(new File(cacheService.getItemPath(url)).exists());
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String url = base + "/song.mp3";
        String path = download(url);
        broadcasts.clear();

        send("DELETE", "FROM_URI", url);
        settle();

        assertEquals(Arrays.asList("DELETED"), actions());
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cacheService.isDownloaded(url));
        // Deleting returns the item to READY rather than removing it.
        assertEquals(CacheItem.CacheState.READY, cacheService.getItem(url).state);
    }

    @Test
    public void saveThenLoadInANewServiceRestoresTheEntries() {
        String url = base + "/song.mp3";
        String path = download(url);
        send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        settle();
        assertNotNull(last("SAVED"));

        // a new process: no maps in memory, a new service
        controller.destroy();
        // Drops the static map so the entries can only come back by reading the saved file.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Forgets starts the old service requested, so deliver() does not replay them into the new
        // one.
        shadowOf(app).clearStartedServices();
        broadcasts.clear();
        startCacheService();
        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        settle();

        // The file now exists, so the load triggered by switchCache in startCacheService ends in
        // LOADED as well, and LOAD_CACHE adds the second.
        assertEquals(Arrays.asList("LOADED", "LOADED"), actions());
        assertTrue(cacheService.isItemLoaded(url));
        assertTrue(cacheService.isDownloaded(url));
        assertEquals(path, cacheService.getItemPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getItem(url).state);
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        String url = base + "/song.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        // Switches before settle(), so the download runs and ends while other.dat is the current
        // cache.
        cacheService.switchCache("other.dat");
        settle();

        Intent downloaded = last("DOWNLOADED");
        assertNotNull(actions().toString(), downloaded);
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        assertFalse(cacheService.isItemLoaded(url));

        AudioCacheMap saved = new AudioCacheMap();
        // Reading audio_cache.dat into a fresh map shows the entry was written to the cache that
        // was current when the download was requested.
        saved.load(app, "audio_cache.dat", new BasicCancellationToken());
        assertTrue(saved.isDownloaded(url));
        assertEquals(path, saved.getPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
    }
}
