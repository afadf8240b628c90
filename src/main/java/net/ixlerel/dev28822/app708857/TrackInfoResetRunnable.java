/*
 * Shows track info without any fetched data. It removes dialog 3, clears the pending task and
 * item, and takes the title and description from the track. Artist, album, year and notes are left
 * empty and the scroll position resets to 0. It then shows dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class TrackInfoResetRunnable implements Runnable {
	
	final Audioplayer_1588157761_f45b1eb941 owner;
	
	final AudioItem track;

	TrackInfoResetRunnable(Audioplayer_1588157761_f45b1eb941 activity, AudioItem item) {
		owner = activity;
		track = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
	    owner.trackInfoTask = null;
	    owner.pendingItem = null;
	    owner.infoTitle = track.title;
	    owner.infoArtist = "";
	    owner.infoAlbum = "";
	    owner.infoYear = "";
	    owner.infoNotes = "";
	    owner.infoDescription = track.description;
	    owner.trackInfoScrollY = 0;
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}
}
