/*
 * Runnable that closes dialog 3 and opens dialog 2 showing only the item's own title and
 * description, with every looked-up field blank.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588188900_04cf151da9$18
        implements Runnable {
    final Audioplayer_1588188900_04cf151da9 this$0;
    final AudioItem val$item;

    Audioplayer_1588188900_04cf151da9$18(Audioplayer_1588188900_04cf151da9 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Matches the null-result path of the TrackInfoCallback in the $17 class, including
        // clearing trackInfoTask and pendingItem.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
