/*
 * Captures its AudioItem at construction, so the same fallback can be run later without any lookup
 * result. Besides filling the fields, it removes dialog 3, clears trackInfoTask and pendingItem,
 * and resets trackInfoScrollY to 0 before showing dialog 2.
 */
package net.ixlerel.dev28822.app708857;

/**
 * Fallback that shows dialog 2 with only the item's title and description, clearing every looked-up
 * field.
 */
final class Audioplayer_1588188587_6790fedbde$18 implements Runnable {

    final net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde Audioplayer_1588188587_6790fedbde;
    final net.ixlerel.dev28822.app708857.AudioItem val$item;

    Audioplayer_1588188587_6790fedbde$18(net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde Audioplayer_1588188587_6790fedbde, net.ixlerel.dev28822.app708857.AudioItem audioitem) {
        super();
        this.Audioplayer_1588188587_6790fedbde = Audioplayer_1588188587_6790fedbde;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // This matches the null-TrackInfo path of the $17 callback, except that pendingItem is
        // cleared before the info fields rather than after.
        Audioplayer_1588188587_6790fedbde.removeDialog(3);
        Audioplayer_1588188587_6790fedbde.trackInfoTask = null;
        Audioplayer_1588188587_6790fedbde.pendingItem = null;
        Audioplayer_1588188587_6790fedbde.infoTitle = val$item.title;
        Audioplayer_1588188587_6790fedbde.infoArtist = "";
        Audioplayer_1588188587_6790fedbde.infoAlbum = "";
        Audioplayer_1588188587_6790fedbde.infoYear = "";
        Audioplayer_1588188587_6790fedbde.infoExtra = "";
        Audioplayer_1588188587_6790fedbde.infoDescription = val$item.description;
        Audioplayer_1588188587_6790fedbde.trackInfoScrollY = 0;
        Audioplayer_1588188587_6790fedbde.showingTrackInfo = true;
        Audioplayer_1588188587_6790fedbde.showDialog(2);
    }
}
