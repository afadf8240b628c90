/*
 * Shows track info built only from the AudioItem's title and description, with every other field
 * set empty. Like the null-trackInfo path in $17, it closes dialog 3, clears the pending task and
 * item, and opens dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189729_481adb30f7$18 implements Runnable {
    final Audioplayer_1588189729_481adb30f7 player;
    final AudioItem ai;

    Audioplayer_1588189729_481adb30f7$18(Audioplayer_1588189729_481adb30f7 player, AudioItem ai) {
        this.player = player; this.ai = ai;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.trackInfoTask = null;
        player.pendingItem = null;
        player.trackInfoTitle = ai.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = ai.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
