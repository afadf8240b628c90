/*
 * Receives the looked-up track info for one item. It closes dialog 3, clears the task and pending
 * item, fills the outer's track-info fields and opens dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588166368_62ec24767b$17 implements TrackInfoCallback {
    final Audioplayer_1588166368_62ec24767b outer;

    final AudioItem item;

    Audioplayer_1588166368_62ec24767b$17(Audioplayer_1588166368_62ec24767b $me, AudioItem audioItem) {
        this.outer = $me;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // Null info gives empty artist, album and year. The title and description come from the
        // item in either case.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Reset so the newly shown track info starts scrolled to the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
