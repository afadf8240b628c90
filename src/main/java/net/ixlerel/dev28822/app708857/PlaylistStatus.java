package net.ixlerel.dev28822.app708857;

/**
 * Status of a playlist manager's last job; stored by name in its shared preferences and sent in
 * its broadcasts, so the names must stay stable.
 */
public enum PlaylistStatus {
    /**
     * Names are stored and sent as text: renaming or removing a constant breaks values already
     * saved.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
