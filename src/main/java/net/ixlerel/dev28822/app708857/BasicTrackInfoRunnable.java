/*
 * Shows dialog 2 with only the item's title and description after closing dialog 3 and clearing
 * trackInfoTask and pendingItem. It empties artist, album, year and shoutcast, as the loaded
 * callback does when the result is null.
 */
package net.ixlerel.dev28822.app708857;

final class BasicTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audioplayer_1588172435_3e1d13e9a7 outer;

    BasicTrackInfoRunnable(final Audioplayer_1588172435_3e1d13e9a7 this$0,
                                  final AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
