package net.ixlerel.dev28822.app708857;

/** Implements {@link MetadataTask.LoadListener} */
final class Audioplayer_1588189594_35d79b8d5d$16 implements MetadataTask.LoadListener {
	/** The owning player activity. */
	final Audioplayer_1588189594_35d79b8d5d player;

	/** The {@link AudioItem} field. */
	final AudioItem item;

	/**
	 * Builds a new {@link Audioplayer_1588189594_35d79b8d5d$16} instance.
	 * @param player1 The owning player activity.
	 * @param item1 The {@link AudioItem} value.
	 */
	Audioplayer_1588189594_35d79b8d5d$16(final Audioplayer_1588189594_35d79b8d5d player1, 
    		final AudioItem item1) {
    	this.player = player1;
    	this.item = item1;
    }

    /**
     * @see MetadataTask.LoadListener#onStatus(String, int)
     * @param result The response text
     * @param responseCode The response code
     */
    @Override
	public final void onStatus(final String result, final int responseCode) {
		// Only response codes -3 and -1 keep the response text on the player; all other codes are
		// ignored.
		if (responseCode == -3 || responseCode == -1) {
			player.lastBadHtml = result;
		}
	}

	/**
	 * @see MetadataTask.LoadListener#onResult(LookupResult)
	 * @param result The lookup result
	 */
    @Override
	public final void onResult(final LookupResult result) {
    	// Passes the item captured at construction, so the result is shown for the track the
    	// lookup was started for, even if playback has moved on.
    	player.showTrackInfo(item, result);
	}
}
