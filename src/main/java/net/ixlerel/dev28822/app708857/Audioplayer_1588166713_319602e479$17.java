/*
 * Callback tied to one AudioItem that closes dialog 3, clears the track-info task and pending
 * item, copies the item's title and description plus any looked-up details into the activity, and
 * opens dialog 2. A null result blanks artist, album and year, so no values from an earlier item
 * remain.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588166713_319602e479$17 implements TrackInfoCallback {
    final Audioplayer_1588166713_319602e479 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1588166713_319602e479$17(Audioplayer_1588166713_319602e479 audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        }
        else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Notes are always cleared, and scrolling restarts at the top.
        this$0.trackNotes = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set just before showDialog so that the dialog finds its fields filled.
        this$0.trackInfoReady = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
