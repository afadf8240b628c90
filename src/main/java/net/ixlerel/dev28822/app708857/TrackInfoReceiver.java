/*
 * Callback that copies a track-info result for one AudioItem into the activity's fields, removes
 * dialog 3 and shows dialog 2. The title and description always come from the item, not from the
 * result.
 */
package net.ixlerel.dev28822.app708857;

final class TrackInfoReceiver implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1588189168_a8145a3cd9 activity;
	
	TrackInfoReceiver(Audioplayer_1588189168_a8145a3cd9 activity, AudioItem audioitem) {
		super();
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result gives empty strings rather than leaving the previous track's artist, album
		// and year on the activity.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// Flag set after the fields are filled, so code that checks it finds complete data.
		activity.showingTrackInfo = true;
		// The pending item is cleared before dialog 2 is shown, so that dialog is built from these
		// fields and not from the pending item.
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
