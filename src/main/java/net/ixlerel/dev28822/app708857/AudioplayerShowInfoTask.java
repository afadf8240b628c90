/*
 * A Runnable that closes dialog 3 and clears the owner's pending request fields. It then fills the
 * owner's info fields from the item alone and opens dialog 2.
 */
package net.ixlerel.dev28822.app708857;

/**
 * Shows the info dialog with only the item title and description, leaving every tag field empty.
 */
final class AudioplayerShowInfoTask
            implements Runnable {

    final AudioItem item;
    final Audioplayer_1588188427_17044cbf8b owner;

    AudioplayerShowInfoTask(final Audioplayer_1588188427_17044cbf8b owner,
                            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.infoName = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoDetails = "";
        owner.infoDescription = item.description;
        // The scroll offset and the shown flag are reset the same way as in the track-info
        // listener, so both paths leave the owner in the same state.
        owner.trackInfoScrollY = 0;
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
