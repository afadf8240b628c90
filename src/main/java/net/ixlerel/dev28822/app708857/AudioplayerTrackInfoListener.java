/*
 * Receives the track info for one item and copies it into the owner's info fields, then swaps
 * dialog 3 for dialog 2. Title and description come from the item itself. A null result is handled
 * like the plain-info path, with artist, album and year set to empty strings.
 */
package net.ixlerel.dev28822.app708857;

final class AudioplayerTrackInfoListener
            implements TrackInfoCallback {

    final AudioItem item;
    final Audioplayer_1588188427_17044cbf8b owner;

    AudioplayerTrackInfoListener(final Audioplayer_1588188427_17044cbf8b owner,
                                 final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.infoName = item.title;

        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        // Details are cleared on both branches, so details from an earlier item never carry over.
        owner.infoDetails = "";
        owner.infoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShown = true;
        // pendingItem is cleared only here, after the fields are filled, and not at the start as
        // in the plain-info task.
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
