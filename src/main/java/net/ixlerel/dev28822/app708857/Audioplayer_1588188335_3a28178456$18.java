package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588188335_3a28178456$18 implements Runnable {
    final Audioplayer_1588188335_3a28178456 outer;
    final AudioItem item;

    Audioplayer_1588188335_3a28178456$18(final Audioplayer_1588188335_3a28178456 audioplayer, final AudioItem audioItem) {
        this.outer = audioplayer;
        this.item = audioItem;
    }
    
    /**
     * Same as the track-info callback, but without metadata: the text fields are cleared and only
     * the title and description are taken from the item.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackExtraInfo = "";
        this.outer.trackDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showTrackInfo = true;
        this.outer.showDialog(2);
    }
}
