/*
 * Shows the track-info dialog for one item without any looked-up data. It closes dialog 3 and
 * clears the pending task and item. It then fills the owner's fields with the item's title and
 * description and leaves artist, album, year and trackInfoShoutcast empty before opening dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189801_10b511b249$18 implements Runnable {

    Audioplayer_1588189801_10b511b249$18(Audioplayer_1588189801_10b511b249 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;

        Audioplayer_1588189801_10b511b249 activity = this.owner;
        String empty = "";
        activity.trackInfoArtist = empty;
        activity.trackInfoAlbum = empty;
        activity.trackInfoYear = empty;
        activity.trackInfoShoutcast = empty;
        activity.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final Audioplayer_1588189801_10b511b249 owner;
    final AudioItem item;
}
