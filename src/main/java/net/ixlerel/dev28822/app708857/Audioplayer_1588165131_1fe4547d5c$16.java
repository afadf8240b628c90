/*
 * Listener for a MetadataTask lookup tied to one AudioItem: status messages with error code -3 or
 * -1 are stored in the outer object's lastLookupError, and a result is handed with the item to
 * showTrackInfo.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588165131_1fe4547d5c$16 implements net.ixlerel.dev28822.app708857.MetadataTask.LoadListener {
    final /* synthetic */ net.ixlerel.dev28822.app708857.Audioplayer_1588165131_1fe4547d5c this$0;
    final /* synthetic */ net.ixlerel.dev28822.app708857.AudioItem val$item;

    Audioplayer_1588165131_1fe4547d5c$16(final net.ixlerel.dev28822.app708857.Audioplayer_1588165131_1fe4547d5c outer$0, final net.ixlerel.dev28822.app708857.AudioItem val$item) {
        this.this$0 = outer$0;
        this.val$item = val$item;
    }

    @Override
    public final void onStatus(final String message, final int errorCode) {
        // Other codes are ignored and leave any earlier message in place.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastLookupError = message;
        }
    }

    @Override
    public final void onResult(final LookupResult result) {
        // The item captured at creation is passed along so the result is shown for the track that
        // was looked up.
        this$0.showTrackInfo(val$item, result);
    }
}
