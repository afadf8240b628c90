/*
 * Listens to a MetadataTask lookup for one AudioItem. Status messages with code -3 or -1 are
 * stored in the outer object's lookupMessage, and other codes are ignored. The final LookupResult
 * goes, with the item, to showTrackInfoDialog.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187647_3d41acc60c$16 implements MetadataTask.LoadListener
{
    final /* synthetic */ Audioplayer_1588187647_3d41acc60c this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audioplayer_1588187647_3d41acc60c$16(final Audioplayer_1588187647_3d41acc60c this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onStatus(String message, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.lookupMessage = message;
        }
    }
    
    @Override
    public final void onResult(final LookupResult lookupResult) {
        this.this$0.showTrackInfoDialog(this.val$item, lookupResult);
    }
}
