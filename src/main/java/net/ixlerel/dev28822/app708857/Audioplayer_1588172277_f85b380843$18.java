/*
 * Runnable tied to one audio item that ends a pending track-info request by filling the outer
 * activity's track fields from the item alone, then swapping dialog 3 for dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172277_f85b380843$18
        implements Runnable {
    final Audioplayer_1588172277_f85b380843 this$0;
    final AudioItem val$item;

    Audioplayer_1588172277_f85b380843$18(Audioplayer_1588172277_f85b380843 outer, AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }

    /**
     * Shows the item's title and description with the other track fields blank, as the null-info path
     * does.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // trackInfoTask and pendingItem are cleared before showDialog(2), so the dialog opens with
        // no request outstanding.
        this.this$0.pendingItem = null;
        this.this$0.title = this.val$item.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.trackInfoYear = "";
        this.this$0.comment = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
