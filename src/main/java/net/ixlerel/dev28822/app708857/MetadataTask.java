package net.ixlerel.dev28822.app708857;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's statistics: an HTTP GET of the status page ({@code /7.html}) of the
 * server the stream URL points at. The page body is one line of seven comma-separated fields,
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * (the song title may itself hold commas), parsed into a {@link LookupResult}.
 * <p/>
 * A failed lookup first reports its code with the stream URL to {@link LoadListener#onStatus}, then
 * delivers {@link LookupResult#empty()}, so the player still closes its progress dialog.
 */
final class MetadataTask extends TrackInfoTask<String, LookupResult> {
    /** The status page could not be read: no connection, a bad address or a broken transfer. */
    static final int ERROR_UNREACHABLE = -1;
    /** The server answered with an HTTP error status, which may pass (e.g. a full server). */
    static final int ERROR_HTTP_STATUS = -2;
    /** The server sent a page that is not a status page. */
    static final int ERROR_MALFORMED = -3;

    /**
     * The limit applies to connecting and to each read on its own, so a slow page can take longer
     * in total.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Receives, on the main thread, the outcome of a lookup. */
    interface LoadListener {
        /** A failed lookup: one of the ERROR_ codes, with the stream URL that was looked up. */
        void onStatus(String url, int code);

        void onResult(LookupResult result);
    }

    private final LoadListener listener;
    private String url;
    /**
     * Zero means success. It is set in doInBackground and read in onPostExecute, which AsyncTask
     * runs after it.
     */
    private int code;

    MetadataTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LookupResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            // The absolute path keeps the scheme, host and port of the stream URL and replaces its
            // path and query.
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Stream servers answer clients that are not browsers with the stream, not the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Anything but 200, other 2xx codes included, counts as an HTTP error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                code = ERROR_HTTP_STATUS;
                return LookupResult.empty();
            }
            StringBuilder page = new StringBuilder();
            InputStream in = connection.getInputStream();
            try {
                Reader reader = new InputStreamReader(in, "UTF-8");
                char[] buffer = new char[1024];
                for (int n; (n = reader.read(buffer)) > 0; ) {
                    page.append(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            LookupResult result = parse(page.toString());
            if (result == null) {
                code = ERROR_MALFORMED;
                return LookupResult.empty();
            }
            return result;
        } catch (IOException e) {
            // This also covers a malformed URL and timeouts, since both are IOExceptions.
            code = ERROR_UNREACHABLE;
            return LookupResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The seven fields of the page's body text; null when it does not hold them. */
    private static LookupResult parse(String page) {
        Matcher body = BODY.matcher(page);
        // Takes the body's text when there is a body, else the whole page; fromHtml drops tags and
        // decodes entities.
        String text = Html.fromHtml(body.find() ? body.group(1) : page).toString();
        // The limit of 7 keeps commas of the title in the last field: "3,1,9,100,5,128,A, B" gives
        // the title "A, B". A trailing comma gives seven fields with an empty title.
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Each number is trimmed first; any field that is not an int makes the page malformed.
            return new LookupResult(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        if (code != 0) {
            listener.onStatus(url, code);
        }
        listener.onResult(result);
    }
}
