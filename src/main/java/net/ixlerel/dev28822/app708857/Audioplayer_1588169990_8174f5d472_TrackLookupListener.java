/*
 * Passes one AudioItem's metadata lookup back to its owner. Status codes -3 and -1 store the
 * message as the owner's lastError, and each result goes to handleResult together with the item.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588169990_8174f5d472_TrackLookupListener implements MetadataTask.LoadListener {
	final AudioItem item;
	final Audioplayer_1588169990_8174f5d472 owner;

	Audioplayer_1588169990_8174f5d472_TrackLookupListener(Audioplayer_1588169990_8174f5d472 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStatus(String message, int code) {
		if ((code == -3 || code == -1)) {
			owner.lastError = message;
		}
	}

	@Override
	public final void onResult(LookupResult result) {
		owner.handleResult(item, result);
	}
}
