/*
 * Listens to a metadata lookup for one AudioItem: for status codes -1 and -3 it keeps the response
 * text on the activity, and a result goes to showTrackInfo with the captured item.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588166884_1196e3c692$16 implements MetadataTask.LoadListener {
    final Audioplayer_1588166884_1196e3c692 this$0;
    final AudioItem val$item;

    Audioplayer_1588166884_1196e3c692$16(Audioplayer_1588166884_1196e3c692 activity,
                                                                AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onStatus(String response, int code) {
        // Any other code returns without touching the activity.
        switch (code) {
            case -1:
            case -3:
                this$0.lastBadHtml = response;
                break;
            default:
                return;
        }
    }

    @Override
    public final void onResult(LookupResult lookupresult) {
        this$0.showTrackInfo(val$item, lookupresult);
    }
}
