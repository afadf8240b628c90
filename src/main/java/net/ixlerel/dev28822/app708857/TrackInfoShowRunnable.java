package net.ixlerel.dev28822.app708857;

/**
 * Runnable that shows the track info dialog using only the item's own title and description.
 */
final class TrackInfoShowRunnable implements Runnable {
    final Audioplayer_1588168222_2a6622f454 owner;
    final AudioItem audioItem;

    TrackInfoShowRunnable(Audioplayer_1588168222_2a6622f454 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void run() {
        // Clears task and pending item, then blanks artist, album, year and details, so nothing
        // from an earlier lookup appears before dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackTitle = audioItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackDetails = "";
        owner.trackDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
