package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172277_f85b380843$17
        implements TrackInfoCallback {
    final Audioplayer_1588172277_f85b380843 this$0;
    final AudioItem val$item;

    Audioplayer_1588172277_f85b380843$17(Audioplayer_1588172277_f85b380843 outer, AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }

    /**
     * Fills the track fields from the fetched info, or blanks artist, album and year when info is
     * null. Title and description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.title = this.val$item.title;
        if (info != null) {
            this.this$0.artist = info.artist;
            this.this$0.album = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.comment = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoReady = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
