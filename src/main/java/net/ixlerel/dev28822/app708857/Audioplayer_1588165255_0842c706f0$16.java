/*
 * Listener bound to one activity and one AudioItem: it passes a lookup result to showTrackInfo for
 * that item, and for status codes -3 or -1 it keeps the status string in lastBadHtml.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588165255_0842c706f0$16 implements MetadataTask.LoadListener {
    final Audioplayer_1588165255_0842c706f0 this$0;
    final AudioItem val$item;

    Audioplayer_1588165255_0842c706f0$16(Audioplayer_1588165255_0842c706f0 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onStatus(String str, int i) {
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }

    @Override
    public final void onResult(LookupResult lookupResult) {
        this.this$0.showTrackInfo(this.val$item, lookupResult);
    }
}
