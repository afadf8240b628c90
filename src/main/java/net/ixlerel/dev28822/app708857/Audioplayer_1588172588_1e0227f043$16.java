/*
 * Listens to a MetadataTask load: it keeps status messages at levels -3 and -1 as the owner's
 * lastErrorMessage, and passes a lookup result with its item to showTrackInfoDialog.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172588_1e0227f043$16 implements net.ixlerel.dev28822.app708857.MetadataTask.LoadListener {

	Audioplayer_1588172588_1e0227f043$16(final Audioplayer_1588172588_1e0227f043 this$0, final AudioItem val$item) {
		super();
		this.owner = this$0;
		this.item = val$item;
	}

	@Override
	public final void onStatus(final String message, final int level) {
		// Messages at any other level are dropped.
		if ((-3 == level) || (-1 == level)) {
			owner.lastErrorMessage = message;
		}
	}

	@Override
	public final void onResult(final LookupResult result) {
		owner.showTrackInfoDialog(item, result);
	}

	final Audioplayer_1588172588_1e0227f043 owner;
	final AudioItem item;
}
