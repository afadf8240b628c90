/*
 * Checks the background lookups: MetadataTask reading a stream server's status page, and
 * AssetInfoTask and FileInfoTask reading tags through MediaMetadataRetriever. A Recorder logs
 * every listener call in order, so each test can assert exactly what was delivered and in which
 * order. Status pages come from a local HttpServer on a free port; tags come from metadata
 * registered with ShadowMediaMetadataRetriever. Each test waits for its task with get and then
 * idles the main looper, because the task's delivery is posted there, and the @After method stops
 * the server and clears the registered metadata.
 */
package net.ixlerel.dev28822.app708857;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private HttpServer server;

    /** Records what a lookup delivers, as a player's lookup listener receives it. */
    private static class Recorder implements MetadataTask.LoadListener, TrackInfoCallback {
        final List<String> calls = new ArrayList<>();
        LookupResult result;
        TrackInfo trackInfo;

        @Override
        public void onStatus(String url, int code) {
            calls.add("onStatus " + code + " " + url);
        }

        @Override
        public void onResult(LookupResult result) {
            calls.add("onResult");
            this.result = result;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            calls.add("onTrackInfo");
            this.trackInfo = trackInfo;
        }
    }

    /** Starts a server on 127.0.0.1 that answers the status page with the given code and body. */
    private String serveStatusPage(final int httpCode, final String page, final CountDownLatch requested,
            final CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is answered, while the returned URL ends in /stream; HttpServer answers any
        // other path with 404.
        server.createContext("/7.html", exchange -> {
            // Counting down on arrival tells the test the lookup is in the middle of its request.
            if (requested != null) requested.countDown();
            try {
                // Holds the answer until released or for at most 10 s; with no latch it answers at
                // once, and a timeout or interruption still sends the page.
                if (release != null) release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = page.getBytes("UTF-8");
            // The length must be the byte count of the UTF-8 body, not its character count, or the
            // client reads a cut or hanging body.
            exchange.sendResponseHeaders(httpCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Waits for a started lookup and lets the main thread deliver its outcome. */
    private static void finish(AsyncTask<?, ?, ?> running) throws Exception {
        // get rethrows a failure of the background work as ExecutionException and gives up after
        // 20 s with TimeoutException.
        running.get(20, TimeUnit.SECONDS);
        // The task's result is posted to the main looper, which Robolectric runs only when idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
        // Clears the registered metadata and exceptions so they do not reach the next test.
        ShadowMediaMetadataRetriever.reset();
    }

    @Test
    public void streamLookupFillsListenersBitrateAndSongTitleAndReportsOnline() throws Exception {
        // Comma-separated fields: 12 current, 1 (not checked), 40 peak, 100 maximum, 9 unique, 128
        // bitrate, then the title, which keeps its own comma and has &amp; decoded.
        String url = serveStatusPage(200, "<html><head><title>Status</title></head>"
                + "<body>12,1,40,100,9,128,Band &amp; Friends - Song, Part 2</body></html>", null, null);
        Recorder recorder = new Recorder();
        finish(new MetadataTask(recorder).execute(url));

        // A successful lookup calls onResult alone, with no onStatus before it.
        assertEquals("[onResult]", recorder.calls.toString());
        LookupResult result = recorder.result;
        // Any nonzero status passes.
        assertTrue(result.status != 0);
        assertEquals(12, result.currentListeners);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band & Friends - Song, Part 2", result.getSongTitle());
    }

    @Test
    public void failedStreamLookupsReportTheirCodeWithTheUrlThenTheEmptyResult() throws Exception {
        // Unreachable: nothing listens on the port any more.
        ServerSocket closed = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        // The port was free a moment ago and is now closed, so the connection is refused.
        closed.close();
        Recorder recorder = new Recorder();
        finish(new MetadataTask(recorder).execute(unreachable));
        // The codes: -1 unreachable, -3 malformed page, -2 HTTP error status; each is followed by
        // onResult with the shared empty result, the same instance each time, as assertSame
        // checks.
        assertEquals("[onStatus -1 " + unreachable + ", onResult]", recorder.calls.toString());
        assertSame(LookupResult.empty(), recorder.result);

        // Malformed: the server sends a page that is not a status page.
        String malformed = serveStatusPage(200, "<html><body>Welcome to the radio</body></html>", null, null);
        recorder = new Recorder();
        finish(new MetadataTask(recorder).execute(malformed));
        assertEquals("[onStatus -3 " + malformed + ", onResult]", recorder.calls.toString());
        assertSame(LookupResult.empty(), recorder.result);
        // The first server must go before serveStatusPage replaces the field, or it would keep
        // running after the test.
        server.stop(0);

        // An HTTP error status gets its own code, which the players do not keep.
        String refused = serveStatusPage(503, "busy", null, null);
        recorder = new Recorder();
        finish(new MetadataTask(recorder).execute(refused));
        assertEquals("[onStatus -2 " + refused + ", onResult]", recorder.calls.toString());
        assertSame(LookupResult.empty(), recorder.result);
    }

    @Test
    public void tagsOfAnAssetAFileAndAUrlComeBackAsArtistAlbumAndYear() throws Exception {
        // The empty temporary file is never parsed; it only supplies a real descriptor, as the
        // shadow retriever answers from registered metadata.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow finds metadata by DataSource equality, so each key must match the source the
        // retriever is given: descriptor with offset 0 and the file's length, plain path, or URL
        // with an empty header map.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        DataSource path = DataSource.toDataSource("/sdcard/Music/song.mp3");
        DataSource web = DataSource.toDataSource("http://127.0.0.1/song.mp3", new HashMap<String, String>());
        for (DataSource source : new DataSource[] {asset, path, web}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }

        Recorder fromAsset = new Recorder();
        // AssetInfoTask takes the AssetFileDescriptor; FileInfoTask takes a path or a URL string.
        finish(new AssetInfoTask(fromAsset).execute(afd));
        Recorder fromFile = new Recorder();
        finish(new FileInfoTask(fromFile).execute("/sdcard/Music/song.mp3"));
        Recorder fromUrl = new Recorder();
        finish(new FileInfoTask(fromUrl).execute("http://127.0.0.1/song.mp3"));
        for (Recorder recorder : new Recorder[] {fromAsset, fromFile, fromUrl}) {
            assertEquals("[onTrackInfo]", recorder.calls.toString());
            assertEquals("Artist", recorder.trackInfo.artist);
            assertEquals("Album", recorder.trackInfo.album);
            assertEquals("1999", recorder.trackInfo.year);
        }

        // A track that cannot be read delivers null, so the player shows the dialog without tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/broken.mp3"),
                new IllegalArgumentException("unreadable"));
        // The registered exception is thrown when that source is set on the retriever.
        Recorder broken = new Recorder();
        finish(new FileInfoTask(broken).execute("/sdcard/Music/broken.mp3"));
        assertEquals("[onTrackInfo]", broken.calls.toString());
        assertNull(broken.trackInfo);
    }

    @Test
    public void cancellingARunningLookupDeliversNothing() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String url = serveStatusPage(200, "<html><body>1,1,1,1,1,64,Song</body></html>", requested, release);
        Recorder recorder = new Recorder();
        MetadataTask task = new MetadataTask(recorder);
        task.execute(url);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // cancel(true) interrupts the worker, and a cancelled AsyncTask never runs onPostExecute.
        task.cancel(true);
        // Releasing the server lets the worker's blocked read end, since socket reads do not react
        // to the interrupt.
        release.countDown();
        // The serial executor runs the next job only after the lookup's background work has ended.
        CountDownLatch finished = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(finished::countDown);
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        // Idling runs anything the task had posted, so an empty log below means nothing was
        // delivered at all.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[]", recorder.calls.toString());
    }
}
