/*
 * Listens to a metadata lookup for one audio item. The result goes to the player's showTrackInfo
 * for that item. For error codes -3 and -1, the returned text is kept in the player's lastBadHtml.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189214_86762c0248$16 implements MetadataTask.LoadListener {

	final Audioplayer_1588189214_86762c0248 this$0;
	final AudioItem val$item;

	Audioplayer_1588189214_86762c0248$16(
			final Audioplayer_1588189214_86762c0248 this$0,
			final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	@Override
	public final void onStatus(final String title, final int errorCode) {
		// only these error codes keep the returned text
		if (errorCode == -3 ||
				errorCode == -1) {
			this.this$0.lastBadHtml = title;
		}
	}
	@Override
	public final void onResult(final LookupResult result) {
		this.this$0.showTrackInfo(this.val$item, result);
	}
}
