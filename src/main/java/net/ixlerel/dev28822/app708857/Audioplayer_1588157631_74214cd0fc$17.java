/*
 * A track info callback that closes dialog 3, clears the player's trackInfoTask and pendingItem,
 * fills the player's track-info fields and then shows dialog 2. Title and description always come
 * from the item, and shoutcast is emptied. Artist, album and year come from info, or are empty
 * when info is null; the scroll position resets to 0.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588157631_74214cd0fc$17 implements TrackInfoCallback {
    final Audioplayer_1588157631_74214cd0fc player;
    final AudioItem item;

    Audioplayer_1588157631_74214cd0fc$17(Audioplayer_1588157631_74214cd0fc audioplayer_1588157631_74214cd0fc, AudioItem audioItem) {
        this.player = audioplayer_1588157631_74214cd0fc;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.player.removeDialog(3);
        this.player.trackInfoTask = null;
        this.player.trackInfoTitle = this.item.title;
        if (info != null) {
            this.player.trackInfoArtist = info.artist;
            this.player.trackInfoAlbum = info.album;
            this.player.trackInfoYear = info.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.pendingItem = null;
        this.player.showDialog(2);
    }
}
