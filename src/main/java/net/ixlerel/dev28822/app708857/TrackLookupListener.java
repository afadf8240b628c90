/*
 * Listens to a lookup for one track. Status codes -3 and -1 store the message in the owner's
 * lastBadHtml, and other codes are ignored. A result is passed with the track to
 * showTrackInfoDialog.
 */
package net.ixlerel.dev28822.app708857;

final class TrackLookupListener implements MetadataTask.LoadListener {
	
	final Audioplayer_1588157761_f45b1eb941 owner;
	
	final AudioItem track;

	TrackLookupListener(Audioplayer_1588157761_f45b1eb941 activity, AudioItem item) {
		owner = activity;
		track = item;
	}

	@Override
	public final void onStatus(String message, int code) {
		if (-3 == code || -1 == code) {
			owner.lastBadHtml = message;
		}
	}

	@Override
	public final void onResult(LookupResult result) {
		owner.showTrackInfoDialog(track, result);
	}
}
