/*
 * Callback that fills the activity's track-info fields for one item from a TrackInfo, closes
 * dialog 3, clears infoTask and selectedItem, and then opens dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588164023_904c45b747$17 implements TrackInfoCallback {
    final Audioplayer_1588164023_904c45b747 activity;
    final AudioItem item;

    Audioplayer_1588164023_904c45b747$17(Audioplayer_1588164023_904c45b747 this$0, AudioItem item) {
        this.activity = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings,
        // while title and description come from the item.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Every field is assigned before showDialog(2), so the dialog opens only after they are
        // all set.
        this.activity.selectedItem = null;
        this.activity.showDialog(2);
    }
}
