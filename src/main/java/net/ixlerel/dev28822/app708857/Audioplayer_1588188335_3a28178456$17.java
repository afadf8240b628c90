/*
 * Track-info callback bound to one player and one item. It removes dialog 3, clears the pending
 * task and item, fills the player's track fields and opens dialog 2. A null TrackInfo leaves
 * artist, album and year empty. The title and description always come from the item, and the
 * scroll position is reset to 0.
 */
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
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        }
        else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackExtraInfo = "";
        this.outer.trackDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
