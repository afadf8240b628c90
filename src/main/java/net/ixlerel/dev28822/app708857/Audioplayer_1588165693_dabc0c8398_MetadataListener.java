/*
 * Passes a metadata lookup's callbacks to the activity: status codes -3 and -1 store the reported
 * HTML in lastBadHtml, and a result goes with the stored AudioItem to loadTrackInfo.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588165693_dabc0c8398_MetadataListener implements MetadataTask.LoadListener {

	final Audioplayer_1588165693_dabc0c8398 activity;
	final AudioItem localAudioItem;

	Audioplayer_1588165693_dabc0c8398_MetadataListener(
			Audioplayer_1588165693_dabc0c8398 activity, AudioItem audioitem) {
		this.activity = activity;
		localAudioItem = audioitem;
	}

	@Override
	public final void onStatus(String html, int crc) {
		if (crc == -3 || crc == -1)
			activity.lastBadHtml = html;
	}

	@Override
	public final void onResult(LookupResult lookupresult) {
		activity.loadTrackInfo(localAudioItem, lookupresult);
	}
}
