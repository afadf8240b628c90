/*
 * Callback that turns a track-info lookup for one audio item into the owner's track-info fields,
 * closing dialog 3 first and opening dialog 2 last.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189801_10b511b249$17 implements TrackInfoCallback {

    Audioplayer_1588189801_10b511b249$17(Audioplayer_1588189801_10b511b249 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, so no values carry over
        // from an earlier item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            Audioplayer_1588189801_10b511b249 activity = this.owner;
            String empty = "";
            activity.trackInfoArtist = empty;
            activity.trackInfoAlbum = empty;
            activity.trackInfoYear = empty;
        }

        // trackInfoShoutcast is always blanked and the description always comes from the item,
        // whatever the lookup returned; scrolling restarts at the top.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoItem = null;
        this.owner.showDialog(2);
    }

    final Audioplayer_1588189801_10b511b249 owner;
    final AudioItem item;
}
