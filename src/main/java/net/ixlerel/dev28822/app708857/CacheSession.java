package net.ixlerel.dev28822.app708857;

/**
 * Marks the service that holds the audio cache for the current cache file.
 */
public interface CacheSession {

    /**
     * Told each time an item of the cache changes state.
     */
    interface StatusListener {
        /**
         * Called once per state change of an item, with the item's id.
         */
        void onStatusChanged(String id, CacheItem.CacheState status);
    }
}
