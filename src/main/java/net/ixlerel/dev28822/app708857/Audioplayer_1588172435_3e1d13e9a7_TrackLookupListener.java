/*
 * Passes a metadata lookup result on to the activity's showTrackInfoDialog for the item it was
 * made with, and records lastBadHtml for some status values.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172435_3e1d13e9a7_TrackLookupListener implements MetadataTask.LoadListener {
    final AudioItem item;
    final Audioplayer_1588172435_3e1d13e9a7 outer;

    Audioplayer_1588172435_3e1d13e9a7_TrackLookupListener(final Audioplayer_1588172435_3e1d13e9a7 this$0,
                        final AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }

    @Override
    public final void onResult(final LookupResult result) {
        this.outer.showTrackInfoDialog(this.item, result);
    }

    @Override
    public final void onStatus(final String lastBadHtml, final int newTimeout) {
        // Only the values -3 and -1 store the HTML; any other value leaves the previous
        // lastBadHtml unchanged.
        if (newTimeout == -3 || newTimeout == -1)
            this.outer.lastBadHtml = lastBadHtml;
    }
}
