/*
 * Fills the player's track fields for one item once track info arrives, then swaps dialog 3 for
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * track info, or become empty strings when it is null, and the comment is always cleared.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189303_b5714fa9c7$17
    implements TrackInfoCallback {

    final Audioplayer_1588189303_b5714fa9c7 audioplayer;

    final AudioItem item;
    
    Audioplayer_1588189303_b5714fa9c7$17(Audioplayer_1588189303_b5714fa9c7 paramAudioplayer_1588189303_b5714fa9c7, AudioItem paramAudioItem) {
        audioplayer = paramAudioplayer_1588189303_b5714fa9c7;
        item = paramAudioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        audioplayer.removeDialog(3);
        audioplayer.trackInfoTask = null;
        audioplayer.trackTitle = item.title;
        // All the fields, plus the cleared task and pending item, are set before showDialog, so
        // the dialog shown at the end reads complete values.
        if (paramTrackInfo != null) {
            audioplayer.trackArtist = paramTrackInfo.artist;
            audioplayer.trackAlbum = paramTrackInfo.album;
            audioplayer.trackYear = paramTrackInfo.year;
        } else {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackYear = "";
        }
        audioplayer.trackComment = "";
        audioplayer.trackDescription = item.description;
        audioplayer.trackInfoScrollY = 0;
        audioplayer.trackInfoAvailable = true;
        audioplayer.pendingItem = null;
        audioplayer.showDialog(2);
    }
}
