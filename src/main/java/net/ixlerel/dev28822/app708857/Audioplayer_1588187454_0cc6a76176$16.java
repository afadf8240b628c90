/*
 * Handles the outcome of a metadata lookup for one AudioItem on behalf of the activity: status
 * codes -3 and -1 store the error text in lastErrorMessage, other codes are ignored, and a result
 * opens the track info dialog for that item.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187454_0cc6a76176$16 implements MetadataTask.LoadListener {
    final /* synthetic */ Audioplayer_1588187454_0cc6a76176 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1588187454_0cc6a76176$16(Audioplayer_1588187454_0cc6a76176 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onStatus(String error, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            this.this$0.lastErrorMessage = error;
        }
    }

    @Override
    public final void onResult(LookupResult result) {
        this.this$0.showTrackInfoDialog(this.val$item, result);
    }
}
