package net.ixlerel.dev28822.app708857;

/**
 * The statistics a live stream's server reports on its status page, as the track info dialog
 * shows them: whether the stream is up, the listener counts, the bitrate and the song playing.
 * {@link #empty()} is the one result that stands for "no statistics"; it is compared by identity.
 */
final class LookupResult {
    /**
     * All zeros with an empty title. A real result may hold the same values, so callers test for
     * this one by identity against empty().
     */
    private static final LookupResult EMPTY = new LookupResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream is online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * MetadataTask passes the seventh field untrimmed, so it may hold commas and spaces at its
     * ends.
     */
    private final String songTitle;

    LookupResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static LookupResult empty() {
        return EMPTY;
    }

    /** The song the stream is playing; never null, empty when the server names none. */
    String getSongTitle() {
        return songTitle;
    }
}
