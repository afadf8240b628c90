/*
 * Listener for a metadata lookup on one audio item: for error codes -3 and -1 it keeps the
 * returned HTML in the player's lastBadHtml, and it passes any result to showTrackInfo for the
 * same item.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588165372_93f6d8cb75$16 implements MetadataTask.LoadListener {
    final AudioItem val$item;
    final Audioplayer_1588165372_93f6d8cb75 this$0;
    
    Audioplayer_1588165372_93f6d8cb75$16(Audioplayer_1588165372_93f6d8cb75 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void onStatus(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
    
    @Override
    public final void onResult(LookupResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }
}
