/*
 * Receives track info for one audio item, copies it with the item's title and description into the
 * owning activity's info fields, and then replaces dialog 3 with dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187600_e6bd08558e_TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audioplayer_1588187600_e6bd08558e owner;
    final AudioItem item;

    Audioplayer_1588187600_e6bd08558e_TrackInfoCallbackImpl(Audioplayer_1588187600_e6bd08558e activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    /**
     * A null trackInfo leaves artist, album and year empty. The comment is always cleared, the
     * scroll position is reset to 0, and showDialog(2) runs only after every field is set.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoReady = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
