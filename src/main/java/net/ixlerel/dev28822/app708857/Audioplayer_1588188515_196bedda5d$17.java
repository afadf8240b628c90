/*
 * Fills the player's track-info fields for one audio item, then replaces dialog 3 with dialog 2.
 * Title and description always come from the item; artist, album and year come from the info when
 * it is present.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588188515_196bedda5d$17 implements TrackInfoCallback {
    final Audioplayer_1588188515_196bedda5d this$0;
    final AudioItem val$a;

    Audioplayer_1588188515_196bedda5d$17(Audioplayer_1588188515_196bedda5d audioplayer_1588188515_196bedda5d, AudioItem audioItem) {
        this.this$0 = audioplayer_1588188515_196bedda5d;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        // Clearing trackInfoTask and pendingItem marks the lookup as finished before the dialog is
        // shown.
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        // With null info, the artist, album and year fields are set to empty strings so values
        // from the previous track are not shown.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast text is always cleared, and the scroll position is reset to the top for each
        // new item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.isTextSet = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
