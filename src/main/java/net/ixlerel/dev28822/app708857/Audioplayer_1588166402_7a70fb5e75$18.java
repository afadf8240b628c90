/*
 * Closes dialog 3, clears the pending task and item, and shows dialog 2 with only the item's title
 * and description, blanking the artist, album, year and comment and resetting the scroll position.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588166402_7a70fb5e75$18 implements Runnable {
    final Audioplayer_1588166402_7a70fb5e75 outer;
    final AudioItem audioItem;

    Audioplayer_1588166402_7a70fb5e75$18(Audioplayer_1588166402_7a70fb5e75 outer, AudioItem audioiteminfo) {
        this.outer = outer;
        this.audioItem = audioiteminfo;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoRequested = true;
        outer.showDialog(2);
    }
}
