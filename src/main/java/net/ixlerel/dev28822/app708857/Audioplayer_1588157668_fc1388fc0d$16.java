/*
 * Listener for a metadata lookup about one audio item. Result codes -3 and -1 keep the returned
 * html in the activity's lastBadHtml, and a lookup result is passed with the item to
 * showTrackInfo.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588157668_fc1388fc0d$16 implements MetadataTask.LoadListener {
    final Audioplayer_1588157668_fc1388fc0d this$0;
    final AudioItem val$item;

    Audioplayer_1588157668_fc1388fc0d$16(Audioplayer_1588157668_fc1388fc0d activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onStatus(String html, int result) {
        if (result == -3 || result == -1) {
            this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(LookupResult result) {
        this$0.showTrackInfo(val$item, result);
    }
}
