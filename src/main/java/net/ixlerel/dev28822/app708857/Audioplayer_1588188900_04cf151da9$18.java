package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588188900_04cf151da9$18
        implements Runnable {
    final Audioplayer_1588188900_04cf151da9 this$0;
    final AudioItem val$item;

    Audioplayer_1588188900_04cf151da9$18(Audioplayer_1588188900_04cf151da9 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1588188900_04cf151da9.access$5400(this.this$0);
        // Unlike the callback version, this call runs before the fields are set.
        Audioplayer_1588188900_04cf151da9.access$5600(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoUrl = this.val$item.url;
        Audioplayer_1588188900_04cf151da9.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
