/*
 * Runnable form of the track-info fallback: unlike the TrackInfoCallback, it takes no result, so
 * the artist, album and year always come out blank.
 */
package net.ixlerel.dev28822.app708857;

/**
 * Shows the track-info dialog with only the item's title and description, with the other fields cleared.
 */
final class Audioplayer_1588187731_665fda708f$18 implements Runnable {
    final Audioplayer_1588187731_665fda708f player; final AudioItem item;

    Audioplayer_1588187731_665fda708f$18(Audioplayer_1588187731_665fda708f player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.trackInfoTask = null;
        player.pendingItem = null;
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoExtra = "";
        player.trackInfoDescription = item.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        // Dialog 3 is removed and trackInfoTask is cleared first, and showDialog runs only after
        // every field is set.
        player.showDialog(2);
    }
}
