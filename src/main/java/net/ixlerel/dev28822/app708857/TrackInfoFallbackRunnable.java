package net.ixlerel.dev28822.app708857;

/**
 * Shows the item's own title and description with empty artist, album and cover when no track info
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

		owner.clearTrackInfo();
		// Unregistered before the fields are set so a late response cannot replace the fallback
		// values.
		owner.unregisterMetaResponseReceiver();

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackCoverUrl = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;

		owner.populateTrackInfoText();

		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
