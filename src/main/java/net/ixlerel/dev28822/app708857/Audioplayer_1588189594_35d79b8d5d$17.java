package net.ixlerel.dev28822.app708857;

/** Implements {@link TrackInfoCallback} */
final class Audioplayer_1588189594_35d79b8d5d$17 implements TrackInfoCallback {
	/** The owning player activity. */
	final Audioplayer_1588189594_35d79b8d5d player;

	/** The {@link AudioItem} field. */
	final AudioItem item;

	/**
	 * Builds a new {@link Audioplayer_1588189594_35d79b8d5d$17} instance.
	 * @param player1 The owning player activity.
	 * @param item1 The {@link AudioItem} value.
	 */
	Audioplayer_1588189594_35d79b8d5d$17(final Audioplayer_1588189594_35d79b8d5d player1, 
    		final AudioItem item1) {
    	this.player = player1;
    	this.item = item1;
    }

	/**
	 * @see TrackInfoCallback#onTrackInfo(TrackInfo)
	 * @param trackInfo The track info, or null
	 */
    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
    	// Dialog 3 is removed before dialog 2 is shown below.
    	player.removeDialog(3);
    	
    	player.infoTask = null;
    	
    	// collect track info and update track info display
    	player.trackInfoTitle = item.title;
        // A null track info still opens the dialog, with artist, album and year blank.
        if (trackInfo != null) {
        	player.trackInfoArtist = trackInfo.artist;
        	player.trackInfoAlbum = trackInfo.album;
        	player.trackInfoYear = trackInfo.year;
        } else {
        	player.trackInfoArtist = "";
        	player.trackInfoAlbum = "";
        	player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        
        player.pendingItem = null;
        
        // show track info dialog
    	player.showDialog(2);
	}
}
