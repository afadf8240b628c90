/*
 * A Runnable that closes dialog 3, clears the player's trackInfoTask and pendingItem, and resets
 * the scroll position before showing dialog 2. The dialog gets the item's title and description
 * with empty artist, album, year and shoutcast, the same fields $17 sets when info is null.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588157631_74214cd0fc$18 implements Runnable {
    final Audioplayer_1588157631_74214cd0fc player;
    final AudioItem item;

    Audioplayer_1588157631_74214cd0fc$18(Audioplayer_1588157631_74214cd0fc audioplayer_1588157631_74214cd0fc, AudioItem audioItem) {
        this.player = audioplayer_1588157631_74214cd0fc;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.trackInfoTask = null;
        this.player.pendingItem = null;
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
