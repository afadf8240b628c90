/*
 * Passes a metadata lookup result for the captured audio item to the activity's track info dialog.
 * When the status code is -3 or -1, it stores the status string in lookupKey.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172366_bae8d757a7$16 implements MetadataTask.LoadListener {
    final Audioplayer_1588172366_bae8d757a7 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1588172366_bae8d757a7$16(Audioplayer_1588172366_bae8d757a7 activity, AudioItem audioitem) {
        this$0 = activity;
        val$audioItem = audioitem;
    }

    @Override
    public final void onResult(LookupResult lookupresult) {
        this$0.showTrackInfoDialog(val$audioItem, lookupresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        if (i == -3 || i == -1) {
            this$0.lookupKey = s;
        }
    }
}
