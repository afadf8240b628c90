package net.ixlerel.dev28822.app708857;

/**
 * Stand-in for the ad settings: no ad service is part of this app. Names the places a screen
 * offers for an ad.
 */
public final class AdSettings {
    /**
     * Only holds the Placement enum, so it is never instantiated.
     */
    private AdSettings() { }

    public enum Placement {
        /** Below a screen's content, in its contentAdLayout. */
        CONTENT
    }
}
