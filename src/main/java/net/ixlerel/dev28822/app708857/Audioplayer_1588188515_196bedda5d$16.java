/*
 * Passes one audio item's metadata lookup result on to the player's tryLookupTrackInfo. Status
 * codes -3 and -1 record the URL as the player's failedLookupUrl; other codes are ignored.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588188515_196bedda5d$16 implements MetadataTask.LoadListener {
    final Audioplayer_1588188515_196bedda5d this$0;
    final AudioItem val$a;

    Audioplayer_1588188515_196bedda5d$16(Audioplayer_1588188515_196bedda5d audioplayer_1588188515_196bedda5d, AudioItem audioItem) {
        this.this$0 = audioplayer_1588188515_196bedda5d;
        this.val$a = audioItem;
    }

    @Override
    public final void onStatus(String url, int resultCode) {
        if (resultCode == -3 || resultCode == -1) {
            this.this$0.failedLookupUrl = url;
        }
    }

    @Override
    public final void onResult(LookupResult result) {
        this.this$0.tryLookupTrackInfo(this.val$a, result);
    }
}
