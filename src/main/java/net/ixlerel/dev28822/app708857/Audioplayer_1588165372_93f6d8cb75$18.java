/*
 * Fallback that shows the item's own title and description with every other detail left blank,
 * taking the same steps as the TrackInfo callback but without a lookup result.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588165372_93f6d8cb75$18 implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1588165372_93f6d8cb75 this$0;
    
    Audioplayer_1588165372_93f6d8cb75$18(Audioplayer_1588165372_93f6d8cb75 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        // Clears trackInfoTask and pendingItem before dialog 2 opens, reaching the same end state
        // as the TrackInfo callback.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
