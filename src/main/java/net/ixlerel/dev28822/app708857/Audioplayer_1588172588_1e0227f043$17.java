/*
 * Fills the owner's track info fields from the callback result and the item, removes dialog 3 and
 * shows dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172588_1e0227f043$17 implements net.ixlerel.dev28822.app708857.TrackInfoCallback {

	Audioplayer_1588172588_1e0227f043$17(final Audioplayer_1588172588_1e0227f043 this$0, final AudioItem val$item) {
		super();
		this.owner = this$0;
		this.item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		// trackInfoTask and pendingItem are cleared so neither is still set once dialog 2 is
		// shown.
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year left empty.
		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The comment is always emptied and the description always comes from the item, whatever
		// trackInfo holds.
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		// The scroll position resets to 0 for each new track.
		owner.trackInfoScrollY = 0;
		owner.trackInfoShown = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}

	final Audioplayer_1588172588_1e0227f043 owner;
	final AudioItem item;
}
