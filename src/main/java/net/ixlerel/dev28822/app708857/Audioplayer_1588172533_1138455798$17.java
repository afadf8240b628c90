/*
 * Receives track info for one audio item. It closes dialog 3, clears the pending task and item,
 * fills the activity's info fields from the item and from info, using blank strings when info is
 * null, always blanks the comment, resets the scroll to the top and shows dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172533_1138455798$17 implements TrackInfoCallback {
    final /* synthetic */ Audioplayer_1588172533_1138455798 outer;

    Audioplayer_1588172533_1138455798$17(final Audioplayer_1588172533_1138455798 outerRef,
	    final AudioItem audioItem) {
	outer = outerRef;
	item = audioItem;
    }

    final /* synthetic */ AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo info) {
	outer.removeDialog(3);
	outer.trackInfoTask = null;
	outer.infoTitle = item.title;
	if (info != null) {
	    outer.infoArtist = info.artist;
	    outer.infoAlbum = info.album;
	    outer.infoYear = info.year;
	} else {
	    outer.infoArtist = "";
	    outer.infoAlbum = "";
	    outer.infoYear = "";
	}
	outer.infoComment = "";
	outer.infoDescription = item.description;
	outer.trackInfoScrollY = 0;
	outer.trackInfoShown = true;
	outer.pendingItem = null;
	outer.showDialog(2);
    }
}
