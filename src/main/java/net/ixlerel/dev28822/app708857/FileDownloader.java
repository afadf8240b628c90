package net.ixlerel.dev28822.app708857;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This service downloads a file specified by the Intent extras.
 * Progress updates are broadcast locally via LocalBroadcasts, which can be received using a
 * BroadcastReceiver accordingly.
 * <p/>
 * It is possible to cancel a potentially running download using explicit intent with
 * {@link #ACTION_CANCEL}.
 * <p/>
 * It is possible to skip downloading the file given it would overwrite an already existing file
 * (a simple {@link File#exists()} check will determine this) by passing false to {@link #EXTRA_OVERWRITE}.
 * <p/>
 * Note: When using one of the <code>ACTION_CANCEL</code> with a <code>TIMESTAMP</code>, the incoming
 * <code>timestamp</code> always needs to be greater or equal the <code>timestamp</code> of the
 * corresponding file download request intent.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA_FROM_URI = "net.ixlerel.dev28822.app708857.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "net.ixlerel.dev28822.app708857.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "net.ixlerel.dev28822.app708857.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "net.ixlerel.dev28822.app708857.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "net.ixlerel.dev28822.app708857.extra.ERROR_MESSAGE";
    private static final String EXTRA_TO_PATH = "net.ixlerel.dev28822.app708857.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "net.ixlerel.dev28822.app708857.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.ixlerel.dev28822.app708857.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "net.ixlerel.dev28822.app708857.extra.OVERWRITE";
    private static final String ACTION_CANCEL = "net.ixlerel.dev28822.app708857.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "net.ixlerel.dev28822.app708857.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "net.ixlerel.dev28822.app708857.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "net.ixlerel.dev28822.app708857.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "net.ixlerel.dev28822.app708857.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "net.ixlerel.dev28822.app708857.FileDownloader.broadcast.CANCELLED";
    DownloadProgressListener progressListener;
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Initialize a IntentService based file downloader
     */
    public FileDownloader() {
        super("FileDownloader");
    }


    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long compareTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A timestamp of 0 on either side counts as unknown and never blocks the cancel;
                // otherwise the cancel must be at least as new as the running request, e.g. 1000
                // cancels 900 but not 1200.
                boolean validTimestamp = compareTimestamp == 0 || timestamp == 0 ||
                        compareTimestamp >= timestamp;

                // Cancel when no uri is available, or when the uri is the same as the one
                // we currently download and the timestamp is valid
                if (uri == null || (
                        uri.length() > 0 &&
                                uri.equals(fromUri) &&
                                validTimestamp)) {
                    // Raise the cancelled flag, so we can cancel download
                    cancelled = true;
                    // The listener keeps its own flag because onProgress reads that one, not the
                    // service flag.
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                }
            }
        }
        // Cancel intents are also passed on, so they reach the worker queue; onHandleIntent skips
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Raising both flags here lets a running fetch stop at its next progress callback once the
        // service is torn down.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in volatile fields so onStartCommand, on the main thread, can compare a cancel
        // against the request being worked on; a cancel of an earlier request does not carry over.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, because a cancelled fetch can still return a destination file
        // that must not be reported as downloaded.
        if (cancelled) {
            // The download was cancelled while it was running.
            // So we broadcast accordingly and then don't do anything else.
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (result != null) {
            // The field is read once into a local, as a cancel or the next request may change it.
            String fromUri = this.fromUri;

            Intent intent1 = new Intent();

            intent1.setAction(BROADCAST_DOWNLOADED);
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                intent1.putExtras(intent.getExtras());
            }
            intent1.putExtra(EXTRA_FROM_URI, fromUri);
            intent1.putExtra(EXTRA_TO_PATH, result.getAbsolutePath());
            localBroadcastManager.sendBroadcast(intent1);
        }
    }

    /**
     * Downloads a file to the given path and returns the destination file.
     * <p/>
     * If overwriting is not allowed and the destination already exists, the existing file is returned.
     * <p/>
     * Possible {@link FileFetcher#fetch(String, File, String, Collection, FileFetcher.FetchListener)} exceptions
     * will be broadcast locally, in which case null is returned.
     */
    private File downloadFile(String fromUri,
                              String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File destination = new File(toPath);

        // A directory path takes a file name guessed from the uri; this exception is not caught
        // here and escapes onHandleIntent.
        if (destination.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                destination = new File(destination, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // With overwrite off, an existing file is returned untouched and still reported as
        // downloaded.
        if (!overwrite && destination.exists()) {
            return destination;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wmLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wmLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however often acquire ran.
                wmLock.setReferenceCounted(false);
                try {
                    // Some devices may not support Wi-Fi locks; the download goes on without one.
                    wmLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPathAbsolute = destination.getAbsolutePath();
            Intent intent1 = new Intent();

            intent1.setAction(BROADCAST_DOWNLOADING);
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                intent1.putExtras(intent.getExtras());
            }
            intent1.putExtra(EXTRA_FROM_URI, fromUri);
            intent1.putExtra(EXTRA_TO_PATH, toPathAbsolute);
            localBroadcastManager.sendBroadcast(intent1);
            // The request intent is copied so progress broadcasts keep the original extras; a new
            // listener per request means stale cancel flags from earlier downloads are not reused.
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            FileFetcher.fetch(fromUri, destination, acceptHeader, unacceptableMimeTypes, progressListener);
            // Only an IOException is turned into an error broadcast; any other exception from
            // fetch passes through after the lock is released.
            return destination;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            /* Make sure this WifiLock always releases */
            if (wmLock != null && wmLock.isHeld()) {
                wmLock.release();
            }
        }

        return null;
    }

    /**
     * A listener for customization of the file downloading progress/status/events.
     */
    final class DownloadProgressListener implements FileFetcher.FetchListener {
        /**
         * Package-private so the service can raise it from another thread; it is not volatile.
         */
        boolean cancelled;
        private String fromUri;
        private Intent requestIntent;
        /**
         * The total amount of bytes to download.
         */
        private long totalBytes;

        /**
         * Create a new DownloadProgressListener.
         *
         * @param fromUri the uri of the file to download
         */
        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            /* We choose the greater of 5% of file size or minimum 2Mib as buffer size */
            return Math.max((int) ((double) totalBytes * 0.05d), 1024 * 1024 * 2);
        }

        /**
         * Broadcasts current progress to informed components, unless the download was cancelled.
         */
        @Override
        public final boolean onProgress(long progressBytes) {

            // After a cancel, no further progress is broadcast.
            if (!cancelled) {
                FileDownloader downloader = FileDownloader.this;
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent requestIntent = this.requestIntent;

                Intent intent = new Intent();

                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                // Holds 0 until setTotalBytes has been called.
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                downloader.localBroadcastManager.sendBroadcast(intent);
            }
            // Returning true tells the fetcher to stop the transfer.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
