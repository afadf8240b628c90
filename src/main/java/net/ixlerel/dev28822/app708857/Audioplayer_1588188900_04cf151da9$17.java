/*
 * Track-info callback that closes dialog 3, fills the activity's track info fields from the result
 * and the captured item, then opens dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588188900_04cf151da9$17
        implements TrackInfoCallback {
    final Audioplayer_1588188900_04cf151da9 this$0;
    final AudioItem val$item;

    Audioplayer_1588188900_04cf151da9$17(Audioplayer_1588188900_04cf151da9 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // The comment is always cleared, and the description always comes from the item rather
        // than from the lookup.
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
