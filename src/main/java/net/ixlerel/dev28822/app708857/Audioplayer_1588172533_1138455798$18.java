/*
 * Shows track info without any lookup data. It closes dialog 3, clears the pending task and item,
 * takes the title and description from the item, blanks artist, album, year and comment, resets
 * the scroll and shows dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172533_1138455798$18 implements Runnable {
    final /* synthetic */ Audioplayer_1588172533_1138455798 outer;

    Audioplayer_1588172533_1138455798$18(final Audioplayer_1588172533_1138455798 outerRef,
	    final AudioItem audioItem) {
	outer = outerRef;
	item = audioItem;
    }

    final /* synthetic */ AudioItem item;

    @Override
    public final void run() {
	outer.removeDialog(3);
	outer.trackInfoTask = null;
	outer.pendingItem = null;
	outer.infoTitle = item.title;
	outer.infoArtist = "";
	outer.infoAlbum = "";
	outer.infoYear = "";
	outer.infoComment = "";
	outer.infoDescription = item.description;
	outer.trackInfoScrollY = 0;
	outer.trackInfoShown = true;
	outer.showDialog(2);
    }
}
