/*
 * Shows the track-info dialog with only the item's title and description: it removes dialog 3,
 * clears the pending task and item, empties the artist, album, year and trackInfoShoutcast fields,
 * resets the scroll to the top, then shows dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588165693_dabc0c8398_ShowTrackInfoTask implements Runnable {

	final Audioplayer_1588165693_dabc0c8398 activity;
	final AudioItem localAudioItem;

	Audioplayer_1588165693_dabc0c8398_ShowTrackInfoTask(
			Audioplayer_1588165693_dabc0c8398 activity, AudioItem audioitem) {
		this.activity = activity;
		localAudioItem = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = localAudioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = localAudioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
