package net.ixlerel.dev28822.app708857;

/**
 * One entry of the audio cache: its state, the file it was downloaded to and whether that file is
 * kept.
 */
public class CacheItem {

    /**
     * Download states set by AudioCacheService, and playback states set by the players.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new item starts as NONE with an empty, non-null fileName.
     */
    public CacheState state = CacheState.NONE;
    /**
     * Name of the downloaded file, without its directory.
     */
    public String fileName = "";
    /**
     * True while the downloaded file is kept in the cache.
     */
    public boolean cached;

    String path = "";
    int size;

    /**
     * Returns a new item on each call, so callers may change the one they get.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
