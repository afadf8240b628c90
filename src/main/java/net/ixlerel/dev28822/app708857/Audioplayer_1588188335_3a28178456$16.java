/*
 * Metadata lookup listener bound to one player and one AudioItem. A status message with code -3 or
 * -1 is kept as the player's lookup error message, and the result is passed back to the player
 * together with the item.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588188335_3a28178456$16 implements MetadataTask.LoadListener {
    final Audioplayer_1588188335_3a28178456 outer;
    final AudioItem item;

    Audioplayer_1588188335_3a28178456$16(final Audioplayer_1588188335_3a28178456 audioplayer, final AudioItem audioItem) {
        this.outer = audioplayer;
        this.item = audioItem;
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        if (code == -3 || code == -1) {
            this.outer.lookupErrorMessage = message;
        }
    }
    
    @Override
    public final void onResult(final LookupResult result) {
        this.outer.onMetadataLookup(this.item, result);
    }
}
