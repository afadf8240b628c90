/*
 * Handles the arrival of track info: it closes dialog 3, clears the owner's trackInfoTask and
 * pendingItem, fills the owner's info fields from the item and the TrackInfo, resets the scroll
 * position and opens dialog 2. A null TrackInfo leaves artist, album and year empty.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187558_a0c839844a_TrackInfoLoadListener implements TrackInfoCallback {

	final Audioplayer_1588187558_a0c839844a owner;
	final AudioItem item;

	Audioplayer_1588187558_a0c839844a_TrackInfoLoadListener(Audioplayer_1588187558_a0c839844a owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3: getting track info
		this.owner.removeDialog(3);

		this.owner.trackInfoTask = null;

		// set new track info
		this.owner.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoYear = trackInfo.year;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
		// This path always sets the Shoutcast field to empty.
		this.owner.infoShoutcast = "";
		this.owner.infoDescription = this.item.description;

		this.owner.trackInfoScrollY = 0;

		this.owner.trackInfoShown = true;
		this.owner.pendingItem = null;

		// dialog 2: track info
		this.owner.showDialog(2);
	}
}
