package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189214_86762c0248$18 implements Runnable {

	final Audioplayer_1588189214_86762c0248 this$0;
	final AudioItem val$item;

	Audioplayer_1588189214_86762c0248$18(
			final Audioplayer_1588189214_86762c0248 this$0,
			final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	@Override
	public final void run() {
		// 3: track info progress dialog, 2: track info dialog
		this.this$0.removeDialog(3);
		Audioplayer_1588189214_86762c0248.access$5400(this.this$0);
		Audioplayer_1588189214_86762c0248.access$5600(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.val$item.location;
		
		Audioplayer_1588189214_86762c0248.access$5100(this.this$0);
		this.this$0.trackInfoReady = true;
		// The info dialog still opens, showing only the title and location.
		this.this$0.showDialog(2);
	}
}
