/*
 * Runnable that fills the activity's track-info fields from the item's title and description
 * alone, blanking the other fields. It clears the pending task and item, resets the scroll
 * position, then removes dialog 3 and shows dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class ShowEmptyTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audioplayer_1588189168_a8145a3cd9 activity;
	
	ShowEmptyTrackInfoTask(Audioplayer_1588189168_a8145a3cd9 activity, AudioItem audioitem) {
		super();
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
        activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
