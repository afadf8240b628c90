/*
 * Handles a finished track-info lookup for one item. It closes dialog 3, clears the pending task,
 * fills the activity's track-info fields from the result (or blanks them when there is none),
 * resets scrolling and opens dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172662_8b81c169b4$17 implements TrackInfoCallback {
	private final AudioItem item;
	private final Audioplayer_1588172662_8b81c169b4 activity;

	Audioplayer_1588172662_8b81c169b4$17(Audioplayer_1588172662_8b81c169b4 audioplayer, AudioItem audioItem) {
		activity = audioplayer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;

		// A null result still opens the dialog, with the item's own title and description and
		// empty artist, album and year.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		// The stream status line is always cleared, even when info is present.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Cleared so no item is still marked as awaiting track info once the dialog opens.
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}
}
