package net.ixlerel.dev28822.app708857;

/**
 * Fills the activity's track details from the lookup and opens dialog 2; a null result leaves the
 * artist, album and genre empty.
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
        Audioplayer_1588172366_bae8d757a7.access$5400(this$0);
        this$0.trackUrl = val$audioItem.url;
        if (trackinfo != null) {
            this$0.artist = trackinfo.artist;
            // The album field is taken from the track's meta value.
            this$0.album = trackinfo.meta;
            this$0.genre = trackinfo.genre;
        } else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.lyrics = "";
        this$0.imageUrl = val$audioItem.imageUrl;
        Audioplayer_1588172366_bae8d757a7.access$5100(this$0);
        // Set only after the fields above are filled, so anything checking the flag sees complete
        // details.
        this$0.infoLoaded = true;
        Audioplayer_1588172366_bae8d757a7.access$5600(this$0);
        this$0.showDialog(2);
    }
}
