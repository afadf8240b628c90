package net.ixlerel.dev28822.app708857;

/**
 * Fills the owner's track fields when track info arrives, then shows dialog 2 in place of dialog
 * 3.
 */
final class Audioplayer_1588169990_8174f5d472_TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1588169990_8174f5d472 owner;

	Audioplayer_1588169990_8174f5d472_TrackInfoLoadedCallback(Audioplayer_1588169990_8174f5d472 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed first, so the progress dialog is gone before dialog 2 opens at the
		// end.
		owner.removeDialog(3);

		// The task is cleared once its result arrives, so a later cancel finds nothing to stop.
		owner.trackInfoTask = null;

		owner.trackTitle = item.title;
		// With no info, artist, album and year become empty strings rather than null.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;

		// A new result starts its text at the top.
		owner.trackInfoScrollY = 0;

		// Set only after the text is filled in, then the pending item is cleared.
		owner.trackInfoReady = true;
		owner.pendingItem = null;

		owner.showDialog(2);
	}
}
