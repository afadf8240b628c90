package net.ixlerel.dev28822.app708857;

/**
 * Fills the activity's track info fields for one AudioItem with no looked-up metadata: title and
 * description come from the item, artist, album, year and comment are empty, then dialog 3 is
 * swaped for dialog 2. The end state matches $17 receiving a null TrackInfo.
 */
final class Audioplayer_1588187454_0cc6a76176$18 implements Runnable {
    final /* synthetic */ Audioplayer_1588187454_0cc6a76176 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1588187454_0cc6a76176$18(Audioplayer_1588187454_0cc6a76176 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
