package net.ixlerel.dev28822.app708857;

/**
 * Receives the results of a metadata lookup for an audio item.
 */
final class Audioplayer_1588166402_7a70fb5e75$16 implements MetadataTask.LoadListener {

    final AudioItem audioItem;
    final Audioplayer_1588166402_7a70fb5e75 outer;

    Audioplayer_1588166402_7a70fb5e75$16(Audioplayer_1588166402_7a70fb5e75 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    /**
     * Only codes -3 and -1 store the text; other status updates leave the earlier result in place.
     */
    @Override
    public final void onStatus(String s, int i) {
        // keep the value only for status codes -3 and -1
        if (i == -3 || i == -1) {
            outer.metadataResult = s;
        }
    }

    @Override
    public final void onResult(LookupResult result) {
        // The lookup result is handed to the outer screen together with the item it was requested
        // for.
        outer.showLookupResult(audioItem, result);
    }
}
