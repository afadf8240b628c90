package net.ixlerel.dev28822.app708857;

/**
 * Shows the info dialog with only the item name and source, leaving every tag field empty.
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
        // Removes dialog 3 before showing dialog 2, as the lookup callback does.
        owner.removeDialog(3);
        owner.finishTrackInfoLookup();
        owner.prepareTrackInfoDialog();
        owner.infoName = item.name;
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoDetails = "";
        owner.infoSource = item.source;
        owner.updateTrackInfoViews();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
