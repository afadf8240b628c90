/*
 * Only the first path passed to execute is deleted, and File.delete's boolean reaches the callback
 * via onPostExecute.
 */
package net.ixlerel.dev28822.app708857;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False when the file is absent or cannot be removed; extra paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback lets the task delete without reporting.
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
