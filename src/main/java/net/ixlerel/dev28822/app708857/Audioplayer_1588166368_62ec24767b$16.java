/*
 * Listens for a metadata lookup on one AudioItem: it passes the result to the outer player's
 * loadTrackInfo for that item and keeps the failing response's HTML in lastBadHtml.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588166368_62ec24767b$16 implements MetadataTask.LoadListener {
    final Audioplayer_1588166368_62ec24767b outer;

    final AudioItem item;

    Audioplayer_1588166368_62ec24767b$16(Audioplayer_1588166368_62ec24767b $me, AudioItem audioItem) {
        this.outer = $me;
        this.item = audioItem;
    }

    // Remember the response for error codes -3 and -1
    @Override
    public final void onStatus(String html, int errorCode) {
        // Any other code leaves lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(LookupResult result) {
        this.outer.loadTrackInfo(this.item, result);
    }
}
