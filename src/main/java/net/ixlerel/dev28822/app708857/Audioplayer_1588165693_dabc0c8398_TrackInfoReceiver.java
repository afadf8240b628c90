/*
 * Fills the activity's track-info fields from a TrackInfo callback, clears the pending task and
 * item, resets the scroll, and shows dialog 2 after removing dialog 3.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588165693_dabc0c8398_TrackInfoReceiver implements TrackInfoCallback {

	final Audioplayer_1588165693_dabc0c8398 activity;
	final AudioItem localAudioItem;

	Audioplayer_1588165693_dabc0c8398_TrackInfoReceiver(
			Audioplayer_1588165693_dabc0c8398 activity, AudioItem audioitem) {
		this.activity = activity;
		localAudioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.trackInfoTitle = localAudioItem.title;
		// A null TrackInfo still opens the dialog, with empty artist, album and year, so the title
		// and description from the stored item are still shown.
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
		activity.trackInfoDescription = localAudioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
