/*
 * Shows dialog 2 for an item without any looked-up details. It dismisses dialog 3, clears the
 * pending task and item, takes the title and description from the item, and blanks artist, album,
 * year and comment, all before the dialog is shown.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189303_b5714fa9c7$18 implements Runnable {
    final Audioplayer_1588189303_b5714fa9c7 audioplayer;
    final AudioItem item;    

	Audioplayer_1588189303_b5714fa9c7$18(
		Audioplayer_1588189303_b5714fa9c7 audioplayer, 
		AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		audioplayer.trackInfoTask = null;
		audioplayer.pendingItem = null;
		audioplayer.trackTitle = item.title;
		audioplayer.trackArtist = "";
		audioplayer.trackAlbum = "";
		audioplayer.trackYear = "";
		audioplayer.trackComment = "";
		audioplayer.trackDescription = item.description;
		audioplayer.trackInfoScrollY = 0;
		audioplayer.trackInfoAvailable = true;
		audioplayer.showDialog(2);
	}}
