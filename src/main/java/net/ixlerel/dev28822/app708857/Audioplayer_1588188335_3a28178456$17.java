package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588188335_3a28178456$17 implements TrackInfoCallback {
    final Audioplayer_1588188335_3a28178456 outer;
    final AudioItem item;

    Audioplayer_1588188335_3a28178456$17(final Audioplayer_1588188335_3a28178456 audioplayer, final AudioItem audioItem) {
        this.outer = audioplayer;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Runs once track info is available and fills the track fields before showing dialog 2.
        this.outer.removeDialog(3);
        this.outer.setupNotification();
        this.outer.trackPath = this.item.path;
        if (trackInfo != null) {
            this.outer.trackTitle = trackInfo.title;
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
        }
        else {
            this.outer.trackTitle = "";
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
        }
        this.outer.trackExtraInfo = "";
        this.outer.trackName = this.item.name;
        Audioplayer_1588188335_3a28178456.access$5100(this.outer);
        this.outer.showTrackInfo = true;
        Audioplayer_1588188335_3a28178456.access$5600(this.outer);
        this.outer.showDialog(2);
    }
}
