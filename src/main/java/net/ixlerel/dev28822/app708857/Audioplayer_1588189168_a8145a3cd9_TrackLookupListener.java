/*
 * Handles a metadata lookup for one AudioItem. It stores the lookup address on the activity for
 * status codes -3 and -1, and passes the lookup result with its item to the activity's
 * showTrackInfo.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189168_a8145a3cd9_TrackLookupListener implements MetadataTask.LoadListener {
	final AudioItem item;
	final Audioplayer_1588189168_a8145a3cd9 activity;
	
	Audioplayer_1588189168_a8145a3cd9_TrackLookupListener(Audioplayer_1588189168_a8145a3cd9 activity, AudioItem audioitem) {
		super();
		this.activity = activity;
		item = audioitem;
	}

    @Override
    public final void onStatus(String lookupUrl, int statusCode) {
        // Only these two error codes keep the address.
        switch (statusCode) {
            case -3:
            case -1:
                activity.lastBadHtml = lookupUrl;
                break;
        }
    }

	@Override
	public final void onResult(LookupResult lookupresult) {
		activity.showTrackInfo(item, lookupresult);
	}
}
