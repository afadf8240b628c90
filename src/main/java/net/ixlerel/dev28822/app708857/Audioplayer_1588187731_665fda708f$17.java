/*
 * Takes track info for one item and fills the player's track-info fields from it, clearing the
 * pending task and item, then shows dialog 2 in place of dialog 3.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187731_665fda708f$17 implements TrackInfoCallback {
    final Audioplayer_1588187731_665fda708f player; final AudioItem item;

    Audioplayer_1588187731_665fda708f$17(Audioplayer_1588187731_665fda708f player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.trackInfoTask = null;
        player.trackInfoTitle = item.title;
        // A null result still shows the dialog, with title and description only.
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoExtra = "";
        player.trackInfoDescription = item.description;

        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.pendingItem = null;
        // showDialog comes last so the dialog is built from fields that are already set;
        // trackInfoExtra is cleared on every call and the scroll position goes back to the top.
        player.showDialog(2);
    }
}
