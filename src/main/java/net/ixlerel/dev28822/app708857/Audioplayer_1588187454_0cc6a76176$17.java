/*
 * Fills the activity's track info fields for one AudioItem when the lookup returns, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item; artist, album and
 * year come from trackInfo, or are empty strings when it is null.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187454_0cc6a76176$17 implements TrackInfoCallback {
    final /* synthetic */ Audioplayer_1588187454_0cc6a76176 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1588187454_0cc6a76176$17(Audioplayer_1588187454_0cc6a76176 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        // The scroll offset is reset and trackInfoReady is set before showDialog(2), so the dialog
        // is requested only after every field holds its new value.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoReady = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
