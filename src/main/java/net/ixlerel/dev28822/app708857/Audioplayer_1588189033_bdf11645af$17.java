/*
 * Callback that fills the player's trackInfo fields for one captured AudioItem, clears the running
 * task and pending item, then swaps dialog id 3 for dialog id 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189033_bdf11645af$17 extends Object
    implements TrackInfoCallback {

    final Audioplayer_1588189033_bdf11645af     this$0;
    final AudioItem    val$item;

    Audioplayer_1588189033_bdf11645af$17(final Audioplayer_1588189033_bdf11645af     audioplayer,
                             AudioItem     audioitem) {
        super();
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // Title and description always come from the item; only artist, album and year depend on
        // trackinfo.
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            // A null trackinfo still shows the dialog, with empty strings in place of the missing
            // fields.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$item.description;
        // Scroll position and the shown flag are reset before showDialog(2), so the dialog opens
        // with the fields set here.
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoShown = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
