package net.ixlerel.dev28822.app708857;

import android.content.Context;

/**
 * Player preferences. The app has one player type: tracks are played (streamed) by AudioService.
 */
public final class PodcastPreferences {
    private PodcastPreferences() { }

    /**
     * Always returns STREAM, whatever the context.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
