/*
 * Listener for a MetadataTask lookup of one audio item; it records certain status messages on the
 * owner and passes the result, together with the item, to showTrackInfoDialog.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187600_e6bd08558e_TrackLookupListener implements MetadataTask.LoadListener {
    final Audioplayer_1588187600_e6bd08558e owner;
    final AudioItem item;

    Audioplayer_1588187600_e6bd08558e_TrackLookupListener(Audioplayer_1588187600_e6bd08558e activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onStatus(final String msg, int resultCode) {
        // Only codes -3 and -1 store the message as lookupError; other codes are ignored, and
        // nothing here clears an earlier error.
        if (resultCode == -3 ||
                resultCode == -1) {
            owner.lookupError = msg;
        }
    }

    @Override
    public final void onResult(final LookupResult lookupResult) {
        owner.showTrackInfoDialog(item, lookupResult);
    }
}
