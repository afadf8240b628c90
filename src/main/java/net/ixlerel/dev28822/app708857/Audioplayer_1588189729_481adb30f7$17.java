/*
 * Closes dialog 3, clears the player's pending task and item, fills its track-info fields from the
 * AudioItem and the TrackInfo, then opens dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189729_481adb30f7$17 implements TrackInfoCallback {
    final Audioplayer_1588189729_481adb30f7 player;
    final AudioItem ai;

    Audioplayer_1588189729_481adb30f7$17(Audioplayer_1588189729_481adb30f7 player, AudioItem ai) {
        this.player = player; this.ai = ai;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        player.removeDialog(3);
        player.trackInfoTask = null;
        player.trackInfoTitle = ai.title;
        // A null trackInfo sets artist, album and year to empty strings, not null; the title and
        // description still come from the AudioItem.
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = ai.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.pendingItem = null;
        player.showDialog(2);
    }
}
