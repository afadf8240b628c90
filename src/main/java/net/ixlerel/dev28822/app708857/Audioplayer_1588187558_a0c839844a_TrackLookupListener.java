/*
 * Listener for a MetadataTask that keeps an error message on the owner and passes the lookup
 * result, together with the item, to owner.showTrackInfoDialog.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187558_a0c839844a_TrackLookupListener implements MetadataTask.LoadListener {

	final Audioplayer_1588187558_a0c839844a owner;
	final AudioItem item;

	Audioplayer_1588187558_a0c839844a_TrackLookupListener(Audioplayer_1588187558_a0c839844a owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStatus(String errorMessage, int resultCode) {
		// only these result codes keep the message
		if (resultCode == -3 || resultCode == -1) {
			this.owner.lookupErrorMessage = errorMessage;
		}
	}


	@Override
	public final void onResult(LookupResult result) {
		this.owner.showTrackInfoDialog(this.item, result);
	}
}
