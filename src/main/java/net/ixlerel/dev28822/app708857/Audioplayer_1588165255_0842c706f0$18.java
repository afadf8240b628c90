/*
 * Runnable that shows dialog 2 for the captured item with only its title and description, clearing
 * artist, album, year and shoutcast and resetting the scroll offset to 0. It also removes dialog 3
 * and clears pendingInfoTask and pendingItem, which matches the null-trackInfo path of the
 * track-info callback.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588165255_0842c706f0$18 implements Runnable {
    final Audioplayer_1588165255_0842c706f0 this$0;
    final AudioItem val$item;

    Audioplayer_1588165255_0842c706f0$18(Audioplayer_1588165255_0842c706f0 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
