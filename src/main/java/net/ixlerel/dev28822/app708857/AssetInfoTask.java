/*
 * Reads the tags of a track packed in the app's assets off the main thread, then hands the
 * resulting TrackInfo to the callback, or null when the asset cannot be read. The task takes over
 * the descriptor and closes it whether or not reading succeeds, so the caller must not use it
 * afterwards.
 */
package net.ixlerel.dev28822.app708857;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, given as the AssetFileDescriptor the player opened; the task
 * closes it when done.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, so the task is meant to be executed with exactly one.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's own slice of the larger file that
            // the descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Failures of setDataSource or of reading the tags come as runtime exceptions; they
            // become a null result rather than a crash.
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
