/*
 * Follows the same steps as TrackInfoCallbackImpl with null track info: it clears the owner's
 * pending task and item, fills the info fields from the item alone, and replaces dialog 3 with
 * dialog 2.
 */
package net.ixlerel.dev28822.app708857;

/**
 * Shows the info dialog with only the item's title and description when no track info is available.
 */
final class Audioplayer_1588187600_e6bd08558e_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1588187600_e6bd08558e owner;
    final AudioItem item;

    Audioplayer_1588187600_e6bd08558e_TrackInfoFallbackRunnable(Audioplayer_1588187600_e6bd08558e activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The task and item are cleared before the fields are set, and showDialog(2) comes last,
        // after trackInfoReady is true.
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
