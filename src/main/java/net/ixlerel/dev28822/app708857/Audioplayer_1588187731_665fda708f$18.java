package net.ixlerel.dev28822.app708857;

/**
 * Shows the track-info dialog with only the item's title and URL, with the other fields cleared.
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
        Audioplayer_1588187731_665fda708f.access$5400(player);
        // Unlike the listener path, access$5600 runs here before the fields are filled and
        // showingTrackInfo is set.
        Audioplayer_1588187731_665fda708f.access$5600(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoGenre = "";
        player.trackInfoExtra = "";
        player.trackInfoUrl = item.url;
        Audioplayer_1588187731_665fda708f.access$5100(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
