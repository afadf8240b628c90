package net.ixlerel.dev28822.app708857;

/** Implements {@link Runnable} */
final class Audioplayer_1588189594_35d79b8d5d$18 implements Runnable {
	/** The owning player activity. */
	final Audioplayer_1588189594_35d79b8d5d player;

	/** The {@link AudioItem} field. */
	final AudioItem item;

	/**
	 * Builds a new {@link Audioplayer_1588189594_35d79b8d5d$18} instance.
	 * @param player1 The owning player activity.
	 * @param item1 The {@link AudioItem} value.
	 */
	Audioplayer_1588189594_35d79b8d5d$18(final Audioplayer_1588189594_35d79b8d5d player1, 
    		final AudioItem item1) {
    	this.player = player1;
    	this.item = item1;
    }

	/** @see Runnable#run() */
	@Override
	public final void run() {
		// Fills in only the item's own title and description; the lookup fields stay blank.
		player.removeDialog(3);
        
		player.infoTask = null;

        player.pendingItem = null;

    	// collect track info and update track info display
		player.trackInfoTitle = item.title;
    	player.trackInfoArtist = "";
    	player.trackInfoAlbum = "";
    	player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        
        // show track info dialog
        player.showDialog(2);
	}
}
