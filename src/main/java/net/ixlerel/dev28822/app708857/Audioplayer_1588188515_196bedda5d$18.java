package net.ixlerel.dev28822.app708857;

/**
 * Fallback with the same result as a null track info: it clears the details and shows dialog 2
 * with only the title and description.
 */
final class Audioplayer_1588188515_196bedda5d$18 implements Runnable {
    final Audioplayer_1588188515_196bedda5d this$0;
    final AudioItem val$a;

    Audioplayer_1588188515_196bedda5d$18(Audioplayer_1588188515_196bedda5d audioplayer_1588188515_196bedda5d, AudioItem audioItem) {
        this.this$0 = audioplayer_1588188515_196bedda5d;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.isTextSet = true;
        this.this$0.showDialog(2);
    }
}
