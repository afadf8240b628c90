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
		Audioplayer_1588189214_86762c0248.access$5400(this.this$0);
		this.this$0.infoTitle = val$item.title;
		if (trackInfo != null) {
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoGenre = trackInfo.genre;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.val$item.location;
		Audioplayer_1588189214_86762c0248.access$5100(this.this$0);
		// The ready flag is set only after every info field is filled in and just before the
		// dialog is shown.
		this.this$0.trackInfoReady = true;
		Audioplayer_1588189214_86762c0248.access$5600(this.this$0);
		this.this$0.showDialog(2);
	}
}
