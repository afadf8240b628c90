package net.ixlerel.dev28822.app708857;

/**
 * Receives, on the main thread, the tags an {@link AssetInfoTask} or {@link FileInfoTask} read:
 * null when the track could not be read.
 */
interface TrackInfoCallback {
    /**
     * trackInfo is null when the track could not be read; each of its fields may be null as well.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
