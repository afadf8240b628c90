/*
 * Forwards a metadata lookup for one item to the player: a result opens the player's track-info
 * dialog, and a status with mode -3 or -1 stores its message in lastError, while other modes are
 * ignored.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187731_665fda708f$16 implements MetadataTask.LoadListener {
    final Audioplayer_1588187731_665fda708f player; final AudioItem item;

    Audioplayer_1588187731_665fda708f$16(Audioplayer_1588187731_665fda708f player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult result) {
        player.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onStatus(String err, int mode) {
        if (mode == -3 || mode == -1)
            player.lastError = err;
    }
}
