/*
 * Listener for one item's metadata lookup: a result goes to the activity's showTrackInfo, and
 * status reports can store their HTML on the activity.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588164023_904c45b747$16 implements MetadataTask.LoadListener {
    final Audioplayer_1588164023_904c45b747 activity;
    final AudioItem item;

    Audioplayer_1588164023_904c45b747$16(Audioplayer_1588164023_904c45b747 this$0, AudioItem item) {
        this.activity = this$0;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(String html, int code) {
        // Only codes -3 and -1 overwrite lastBadHtml; every other code leaves it unchanged.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
