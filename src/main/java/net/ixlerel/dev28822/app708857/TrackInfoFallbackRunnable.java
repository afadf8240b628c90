package net.ixlerel.dev28822.app708857;

/**
 * Shows the item's own title and description with empty artist, album and year when no track info
 * is used.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item;
	final Audioplayer_1588169990_8174f5d472 owner;

	TrackInfoFallbackRunnable(Audioplayer_1588169990_8174f5d472 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.trackInfoTask = null;
		owner.pendingItem = null;

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
