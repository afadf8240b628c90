package net.ixlerel.dev28822.app708857;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP.
 */
public final class FileFetcher {

    /**
     * Sizes the read buffer and follows the transfer; onProgress returns true to stop it.
     */
    public interface FetchListener {
        int getBufferSize();

        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() { }

    /**
     * Sends acceptHeader as the Accept header. A response other than 2xx, or one whose MIME type is
     * listed in unacceptableMimeTypes, throws an IOException before the file is written. A stopped
     * or failed transfer leaves no file behind.
     */
    public static void fetch(String uri, File destination, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            // getResponseCode sends the request, so the status and type checks run before
            // destination is opened.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + uri);
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the listed types must be lower
                // case and carry no parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
                }
            }

            // A missing length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            // Set on an early stop or a failed read or write; it decides whether the partial file
            // is deleted.
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            // Opening the stream creates or truncates destination, so any earlier file at that
            // path is lost from here on.
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[listener.getBufferSize()];
                long bytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (listener.onProgress(bytes)) {
                        stopped = true;
                        break;
                    }
                }
            } catch (IOException e) {
                stopped = true;
                // The error is rethrown after marking, so the caller still sees it and the finally
                // block deletes the partial file.
                throw e;
            } finally {
                out.close();
                in.close();
                if (stopped) {
                    destination.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
