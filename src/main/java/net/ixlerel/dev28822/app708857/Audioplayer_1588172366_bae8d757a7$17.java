/*
 * Runs when a track-info request for one audio item finishes. It removes dialog 3 and clears
 * trackInfoTask and pendingItem, so no request stays pending, then sets infoLoaded before calling
 * showDialog.
 */
package net.ixlerel.dev28822.app708857;

/**
 * Fills the activity's track details from the lookup and opens dialog 2; a null result leaves the
 * artist, album and year empty.
 */
final class Audioplayer_1588172366_bae8d757a7$17 implements TrackInfoCallback {
    final Audioplayer_1588172366_bae8d757a7 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1588172366_bae8d757a7$17(Audioplayer_1588172366_bae8d757a7 activity, AudioItem audioitem) {
        this$0 = activity;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$audioItem.title;
        if (trackinfo != null) {
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.trackInfoYear = "";
        }
        // The title and description always come from the audio item rather than the lookup, and
        // the shoutcast text and scroll offset are reset every time.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.infoLoaded = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
