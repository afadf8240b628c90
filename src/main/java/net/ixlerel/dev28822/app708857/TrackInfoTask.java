package net.ixlerel.dev28822.app708857;

import android.os.AsyncTask;

/**
 * Common base of the track info lookups ({@link MetadataTask}, {@link AssetInfoTask},
 * {@link FileInfoTask}); a player keeps the running one in a field of this type to cancel it. A
 * cancelled lookup delivers nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
