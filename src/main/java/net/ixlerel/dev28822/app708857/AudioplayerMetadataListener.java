/*
 * Relays a metadata lookup's callbacks to the owning player: statuses with error codes -3 or -1
 * store their message on the owner, and a result is passed on together with the item it was
 * requested for.
 */
package net.ixlerel.dev28822.app708857;

final class AudioplayerMetadataListener implements MetadataTask.LoadListener {

    final AudioItem item;
    final Audioplayer_1588188427_17044cbf8b owner;

    AudioplayerMetadataListener(final Audioplayer_1588188427_17044cbf8b owner,
                                final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatus(final String message, final int errCode) {
        if (errCode == -3 || errCode == -1) {
            owner.lookupErrorMessage = message;
        }
    }

    @Override
    public final void onResult(final LookupResult item) {
        // The parameter shadows the item field, so this.item is the requested item and item is the
        // lookup result.
        owner.onMetadataLoaded(this.item, item);
    }
}
