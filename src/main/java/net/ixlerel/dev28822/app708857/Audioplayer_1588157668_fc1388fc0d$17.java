/*
 * Callback that fills the activity's track-info fields for one item, then removes dialog 3 and
 * opens dialog 2. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or are set to empty strings when it is null. It also clears the pending task
 * and item, resets the scroll to the top and marks track info as showing.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588157668_fc1388fc0d$17 implements TrackInfoCallback {
    final Audioplayer_1588157668_fc1388fc0d this$0;
    final AudioItem val$item;

    Audioplayer_1588157668_fc1388fc0d$17(Audioplayer_1588157668_fc1388fc0d activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
