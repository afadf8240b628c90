/*
 * Handles the result of a track-info request by clearing the pending task and item and filling the
 * outer activity's trackInfo fields. The title and description come from the item, and the artist,
 * album and year come from the result; the scroll position is reset before dialog 2 is shown.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588166402_7a70fb5e75$17 implements TrackInfoCallback {
    final Audioplayer_1588166402_7a70fb5e75 outer;
    final AudioItem audioItem;

    Audioplayer_1588166402_7a70fb5e75$17(Audioplayer_1588166402_7a70fb5e75 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 before dialog 2 is shown.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = audioItem.title;
        // A null result blanks the artist, album and year, so values from an earlier item are not
        // shown.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoRequested = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
