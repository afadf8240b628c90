/*
 * Listener tied to one audio item: it passes each lookup result with that item to the outer
 * activity's handleTrackResult, and stores the status message as errorMessage only when the code
 * is -3 or -1.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172277_f85b380843$16
        implements MetadataTask.LoadListener {
    final Audioplayer_1588172277_f85b380843 this$0;
    final AudioItem val$item;

    Audioplayer_1588172277_f85b380843$16(Audioplayer_1588172277_f85b380843 outer, AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }

    @Override
    public final void onStatus(String message, int code) {
        if (code == -3 || code == -1) {
            this.this$0.errorMessage = message;
        }
    }

    @Override
    public final void onResult(LookupResult result) {
        this.this$0.handleTrackResult(this.val$item, result);
    }
}
