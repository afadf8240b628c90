package net.ixlerel.dev28822.app708857;

/**
 * Shows the track info dialog once lookup finishes, falling back to empty fields when no info came
 * back.
 */
final class Audioplayer_1588172435_3e1d13e9a7_TrackInfoLoadedCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audioplayer_1588172435_3e1d13e9a7 outer;

    Audioplayer_1588172435_3e1d13e9a7_TrackInfoLoadedCallback(final Audioplayer_1588172435_3e1d13e9a7 this$0,
                                   final AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1588172435_3e1d13e9a7.access$5400(this.outer);
        this.outer.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // Shoutcast info is always cleared, because file tracks carry none.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audioplayer_1588172435_3e1d13e9a7.access$5100(this.outer);
        // The flag is set before dialog 2 is shown so the dialog builds from the fields set above.
        this.outer.showingTrackInfo = true;
        Audioplayer_1588172435_3e1d13e9a7.access$5600(this.outer);
        this.outer.showDialog(2);
    }
}
