/*
 * Metadata lookup listener tied to one player and one captured AudioItem. Status codes -1 and -3
 * record the reported URL in lastErrorUrl, and a result opens the track info dialog for that item.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189033_bdf11645af$16 implements
		  MetadataTask.LoadListener {
	final Audioplayer_1588189033_bdf11645af this$0;
	final AudioItem val$item;

    Audioplayer_1588189033_bdf11645af$16(
			  final Audioplayer_1588189033_bdf11645af     audioplayer,
			  final AudioItem     audioitem) {
        super();
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
	public final void onStatus(final String url, final int httpResponseCode) {
        // Any other code leaves lastErrorUrl unchanged.
        switch(httpResponseCode) {
          case -1: 
          case -3: 
            this$0.lastErrorUrl = url;
            break;
        }
    }

    @Override
	public final void onResult(
			  final LookupResult lookupResult) {
        AudioItem item = val$item;
        this$0.showTrackInfoDialog(item, lookupResult);
    }
}
