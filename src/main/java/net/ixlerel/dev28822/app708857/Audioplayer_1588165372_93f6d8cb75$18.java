package net.ixlerel.dev28822.app708857;

/**
 * Shows track info from the item alone, with artist, album and year left empty.
 */
final class Audioplayer_1588165372_93f6d8cb75$18 implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1588165372_93f6d8cb75 this$0;
    
    Audioplayer_1588165372_93f6d8cb75$18(Audioplayer_1588165372_93f6d8cb75 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1588165372_93f6d8cb75.resetTrackState(this.this$0);
        // The pending lookup is cancelled before the fields are set so a late result cannot
        // replace them.
        Audioplayer_1588165372_93f6d8cb75.cancelTrackLookup(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Audioplayer_1588165372_93f6d8cb75.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
