package net.ixlerel.dev28822.app708857;

/**
 * How a player plays its tracks.
 */
public enum PlayerType {
    /**
     * The enum's only value, so every PlayerType is STREAM.
     */
    STREAM
}
