/*
 * Handles fetched info for one track. It removes dialog 3, clears the pending task and item, and
 * fills the owner's info fields from the info, using empty strings when the info is null. Title
 * and description always come from the track, notes are empty, and the scroll position resets to
 * 0. It then shows dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audioplayer_1588157761_f45b1eb941 owner;
	
	final AudioItem track;

	TrackInfoLoadedCallback(Audioplayer_1588157761_f45b1eb941 activity, AudioItem item) {
		owner = activity;
		track = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
	    owner.removeDialog(3);
	    owner.trackInfoTask = null;
	    owner.infoTitle = track.title;
	    if (info != null) {
	      owner.infoArtist = info.artist;
	      owner.infoAlbum = info.album;
	      owner.infoYear = info.year;
	    } else {
	      owner.infoArtist = "";
	      owner.infoAlbum = "";
	      owner.infoYear = "";
	    }
	    owner.infoNotes = "";
	    owner.infoDescription = track.description;
	    owner.trackInfoScrollY = 0;
	    owner.showingTrackInfo = true;
	    owner.pendingItem = null;
	    owner.showDialog(2);
	}
}
