/*
 * Listener tied to one AudioItem: when the status code is -3 or -1 it stores the status text as
 * the activity's lookup error message, and it passes the lookup result with the item to
 * showTrackInfoDialog.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588166713_319602e479$16 implements MetadataTask.LoadListener {
    final Audioplayer_1588166713_319602e479 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1588166713_319602e479$16(Audioplayer_1588166713_319602e479 audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onStatus(String s, int rc) {
        // Other codes leave any earlier message in place.
        if (rc == -3 || rc == -1) {
            this$0.lookupErrorMessage = s;
        }
    }

    @Override
    public final void onResult(LookupResult lookupresult) {
        this$0.showTrackInfoDialog(val$item, lookupresult);
    }
}
