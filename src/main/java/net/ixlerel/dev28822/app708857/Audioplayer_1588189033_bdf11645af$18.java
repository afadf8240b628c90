package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189033_bdf11645af$18
    implements Runnable {

    final Audioplayer_1588189033_bdf11645af     this$0;
    final AudioItem    val$item;

    Audioplayer_1588189033_bdf11645af$18(final Audioplayer_1588189033_bdf11645af     audioplayer,
                             AudioItem     audioitem) {
        super();
        this$0 = audioplayer;
        val$item = audioitem;
    }

    /**
     * This is the fallback path. It shows the dialog with only the item's title and description filled in,
     * and leaves the other fields empty.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
