/*
 * Callback that fills the activity's track-info fields for the captured item, removes dialog 3 and
 * shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from trackInfo, or are empty strings when it is null, and the shoutcast field is always cleared.
 * Clearing pendingInfoTask and pendingItem marks the request as finished.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588165255_0842c706f0$17 implements TrackInfoCallback {
    final Audioplayer_1588165255_0842c706f0 this$0;
    final AudioItem val$item;

    Audioplayer_1588165255_0842c706f0$17(Audioplayer_1588165255_0842c706f0 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.pendingInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
