/*
 * Runs once a track info lookup finishes. It closes dialog 3 and clears the pending lookup state,
 * fills the activity's track info fields from the item and the result, and opens dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172435_3e1d13e9a7_TrackInfoLoadedCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audioplayer_1588172435_3e1d13e9a7 outer;

    Audioplayer_1588172435_3e1d13e9a7_TrackInfoLoadedCallback(final Audioplayer_1588172435_3e1d13e9a7 this$0,
                                   final AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;

        // A null result gives empty strings rather than leaving artist, album and year from an
        // earlier item in the dialog.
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
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
