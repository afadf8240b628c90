/*
 * Shows dialog 2 for the item with no looked-up data. The title and description come from the
 * item; artist, album, year and comment are emptied and the scroll resets to 0. Dialog 3 is
 * removed first, and the task and pending item are cleared.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172588_1e0227f043$18 implements java.lang.Runnable {

	Audioplayer_1588172588_1e0227f043$18(final Audioplayer_1588172588_1e0227f043 this$0, final AudioItem val$item) {
		super();
		this.owner = this$0;
		this.item = val$item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}

	final Audioplayer_1588172588_1e0227f043 owner;
	final AudioItem item;
}
