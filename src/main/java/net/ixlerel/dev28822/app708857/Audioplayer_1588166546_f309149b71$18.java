package net.ixlerel.dev28822.app708857;

/**
 * Shows the track info dialog from the item alone, with artist, album, year and shoutcast line left empty.
 */
final class Audioplayer_1588166546_f309149b71$18 implements Runnable {
	final Audioplayer_1588166546_f309149b71 this$0;
	final AudioItem val$item;

	Audioplayer_1588166546_f309149b71$18(
			Audioplayer_1588166546_f309149b71 activity,
			AudioItem audioitem) {
		this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
