/*
 * Listener for one metadata lookup made for the owning activity and one audio item: it stores
 * certain status messages on the activity and passes results to showTrackInfo.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189801_10b511b249$16 implements MetadataTask.LoadListener {

    Audioplayer_1588189801_10b511b249$16(Audioplayer_1588189801_10b511b249 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    public final void onStatus(String message, int code) {
        // Other codes are ignored, and lastBadHtml keeps only the latest matching message.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = message;
        }
    }

    public final void onResult(LookupResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    final Audioplayer_1588189801_10b511b249 owner;
    final AudioItem item;
}
