/*
 * Receives the looked-up track info for one audio item. It closes the progress dialog, fills the
 * player's track info fields and then opens the info dialog.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189214_86762c0248$17
implements TrackInfoCallback {

	final Audioplayer_1588189214_86762c0248 this$0;
	final AudioItem val$item;

	Audioplayer_1588189214_86762c0248$17(
			final Audioplayer_1588189214_86762c0248 this$0,
			final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: track info progress dialog, 2: track info dialog
		this.this$0.removeDialog(3);
		this.this$0.pendingTask = null;
		this.this$0.trackInfoTitle = val$item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// so values from an earlier track do not remain.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		// Resetting the scroll position makes each newly shown track start at the top.
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingItem = null;
		this.this$0.showDialog(2);
	}
}
