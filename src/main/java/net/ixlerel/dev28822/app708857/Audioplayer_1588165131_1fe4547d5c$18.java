/*
 * Runnable that shows track info built from the captured AudioItem alone: it removes dialog 3,
 * clears the pending task and item, takes title and description from the item, blanks artist,
 * album, year and shoutcast, and shows dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588165131_1fe4547d5c$18 implements Runnable {
    final /* synthetic */ net.ixlerel.dev28822.app708857.Audioplayer_1588165131_1fe4547d5c this$0;
    final /* synthetic */ net.ixlerel.dev28822.app708857.AudioItem val$item;

    Audioplayer_1588165131_1fe4547d5c$18(final net.ixlerel.dev28822.app708857.Audioplayer_1588165131_1fe4547d5c outer$0, final net.ixlerel.dev28822.app708857.AudioItem val$item) {
        this.this$0 = outer$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        // Same field values as the null-trackInfo case of the TrackInfoCallback, so both paths
        // show the same dialog contents.
        this$0.title = val$item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.year = "";
        this$0.shoutcast = "";
        this$0.description = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoShown = true;
        // Shown only after every field it reads has been set.
        this$0.showDialog(2);
    }
}
