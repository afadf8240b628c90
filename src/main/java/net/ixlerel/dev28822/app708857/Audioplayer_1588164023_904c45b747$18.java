/*
 * Runnable that shows dialog 2 for one item with no lookup data: title and description come from
 * the item, and every other track-info field is an empty string.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588164023_904c45b747$18 implements Runnable {
    final Audioplayer_1588164023_904c45b747 activity;
    final AudioItem item;

    Audioplayer_1588164023_904c45b747$18(Audioplayer_1588164023_904c45b747 this$0, AudioItem item) {
        this.activity = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.selectedItem = null;
        // This gives the same field values as the null-info branch of the $17 callback.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll offset is reset to 0, so the dialog starts at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
