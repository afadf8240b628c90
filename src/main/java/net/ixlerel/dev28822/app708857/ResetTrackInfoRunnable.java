/*
 * Closes dialog 3, clears the owner's pending task and item, and sets the owner's info fields to
 * the item's title and description with every other field empty. It then opens dialog 2 without
 * using any TrackInfo or lookup result.
 */
package net.ixlerel.dev28822.app708857;

final class ResetTrackInfoRunnable implements Runnable {

	final Audioplayer_1588187558_a0c839844a owner;
	final AudioItem item;

	ResetTrackInfoRunnable(Audioplayer_1588187558_a0c839844a owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: getting track info
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingItem = null;
		// set new track info
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoShoutcast = "";
		this.owner.infoDescription = this.item.description;
		// Resets the scroll position so the reopened dialog starts at the top.
		this.owner.trackInfoScrollY = 0;
		// display track info without lookup details (dialog 2)
		this.owner.trackInfoShown = true;
		this.owner.showDialog(2);
	}
}
