/*
 * Load listener bound to one player and one audio item: a status of -3 or -1 records the URL in
 * the player's lastBadHtml, and a result is passed with the captured item to applyLookupResult.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189263_430a03274d$16 implements MetadataTask.LoadListener {
    final Audioplayer_1588189263_430a03274d this$0;
	final AudioItem currentAudioItem;
    
    Audioplayer_1588189263_430a03274d$16(Audioplayer_1588189263_430a03274d player, AudioItem currentAudioItem) {
		this.this$0 = player;
	    this.currentAudioItem = currentAudioItem;
    }

	@Override
	public final void onStatus(String url, int status) {
		if (status == -3 || status == -1) {
			this$0.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(LookupResult lookupResult) {
	    this$0.applyLookupResult(currentAudioItem, lookupResult);
	}
	
}
