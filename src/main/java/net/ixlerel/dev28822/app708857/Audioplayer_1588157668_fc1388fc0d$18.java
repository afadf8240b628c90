/*
 * Runnable that shows track info for an item without looked-up data. It removes dialog 3 and
 * clears the pending task and item. It fills title and description from the item, empties the
 * other fields, resets the scroll and opens dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588157668_fc1388fc0d$18 implements Runnable {
    final Audioplayer_1588157668_fc1388fc0d this$0;
    final AudioItem val$item;

    Audioplayer_1588157668_fc1388fc0d$18(Audioplayer_1588157668_fc1388fc0d activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
