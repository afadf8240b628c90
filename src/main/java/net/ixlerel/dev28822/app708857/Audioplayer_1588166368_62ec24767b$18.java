/*
 * Sets the same outer fields as the null-info path of the $17 callback, closing dialog 3 and
 * opening dialog 2, but does not depend on any lookup result.
 */
package net.ixlerel.dev28822.app708857;

// Shows the track info dialog with only the item's own title and description
final class Audioplayer_1588166368_62ec24767b$18 implements Runnable {
    final Audioplayer_1588166368_62ec24767b outer;

    final AudioItem item;

    Audioplayer_1588166368_62ec24767b$18(Audioplayer_1588166368_62ec24767b $me, AudioItem audioItem) {
        this.outer = $me;
        this.item = audioItem;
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
        // Reset to the top, and showingTrackInfo is set before showDialog, as in the callback
        // path.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
