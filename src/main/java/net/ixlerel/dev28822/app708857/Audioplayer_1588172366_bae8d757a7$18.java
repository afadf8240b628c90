package net.ixlerel.dev28822.app708857;

/**
 * Shows the track details dialog with only the title and description filled in, used when no track details
 * are available.
 */
final class Audioplayer_1588172366_bae8d757a7$18 implements Runnable {
    final Audioplayer_1588172366_bae8d757a7 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1588172366_bae8d757a7$18(Audioplayer_1588172366_bae8d757a7 activity, AudioItem audioitem) {
        this$0 = activity;
        val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it never stays open under dialog 2.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }
}
