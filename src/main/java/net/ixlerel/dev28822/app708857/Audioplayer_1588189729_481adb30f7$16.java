/*
 * Reports a metadata lookup for one AudioItem back to the player: a result goes to showTrackInfo,
 * and on error code -3 or -1 the returned HTML is kept in lastBadHtml.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189729_481adb30f7$16 implements MetadataTask.LoadListener {
    final Audioplayer_1588189729_481adb30f7 player;
    final AudioItem ai;
    Audioplayer_1588189729_481adb30f7$16(Audioplayer_1588189729_481adb30f7 player, AudioItem ai) {
        this.player = player; this.ai = ai;
    }

    @Override
    public final void onResult(final LookupResult result) {
        player.showTrackInfo(ai, result);
    }

    @Override
    public final void onStatus(final String html, final int errorCode) {
        if (errorCode == -3 ||
                errorCode == -1) {
            player.lastBadHtml = html;
        }
    }
}
