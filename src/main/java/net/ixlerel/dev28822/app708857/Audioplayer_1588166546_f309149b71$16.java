/*
 * Listens to a metadata lookup for one audio item and passes each result to the activity's track
 * info dialog for that item.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588166546_f309149b71$16 implements
		MetadataTask.LoadListener {
	final Audioplayer_1588166546_f309149b71 this$0;
	final AudioItem val$item;
	
	Audioplayer_1588166546_f309149b71$16(Audioplayer_1588166546_f309149b71 activity, AudioItem audioitem) {
		this$0 = activity;
		val$item = audioitem;
	}
	
	@Override
	public void onStatus(String lookupName, int statusCode) {
		// Only statuses -3 and -1 store the lookup name on the activity, and any other status is
		// ignored.
		if (statusCode == -3 || statusCode == -1) {
			 this$0.failedLookupName = lookupName;
		}
	}
	
	@Override
	public void onResult(LookupResult lookupresult) {
		this$0.showTrackInfoDialog(val$item, lookupresult);
	}
}
