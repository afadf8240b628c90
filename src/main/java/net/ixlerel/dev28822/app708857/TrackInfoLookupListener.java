package net.ixlerel.dev28822.app708857;

/**
 * Listener for a metadata lookup on one audio item that sends results and selected error messages
 * back to the activity.
 */
final class TrackInfoLookupListener implements MetadataTask.LoadListener {
    final Audioplayer_1588168222_2a6622f454 owner;
    final AudioItem audioItem;

    TrackInfoLookupListener(Audioplayer_1588168222_2a6622f454 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 are recorded; other codes are ignored, and a later matching status
        // overwrites lookupError.
        if (code != -3 && code != -1) return;
        owner.lookupError = message;
    }

    @Override
    public final void onResult(LookupResult result) {
        // The item is passed along so the activity knows which track the result belongs to.
        owner.handleLookupResult(audioItem, result);
    }
}
