/*
 * Metadata lookup listener that stores some status messages on the activity and passes the result,
 * with the item it was created for, to showTrackInfoDialog.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588188900_04cf151da9$16
        implements MetadataTask.LoadListener {
    final Audioplayer_1588188900_04cf151da9 this$0;
    final AudioItem val$item;

    Audioplayer_1588188900_04cf151da9$16(Audioplayer_1588188900_04cf151da9 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -1 and -3 are kept; any other code is ignored.
        if (code == -1 || code == -3) {
            this.this$0.lookupMessage = message;
        }

    }

    @Override
    public final void onResult(LookupResult result) {
        this.this$0.showTrackInfoDialog(this.val$item, result);
    }
}
