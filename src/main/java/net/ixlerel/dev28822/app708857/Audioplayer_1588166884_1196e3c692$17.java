/*
 * Handles a track info lookup for one AudioItem: it removes dialog 3, fills the activity's track
 * info fields from the result and the captured item, then shows dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588166884_1196e3c692$17 implements TrackInfoCallback {
    final Audioplayer_1588166884_1196e3c692 this$0;
    final AudioItem val$item;

    Audioplayer_1588166884_1196e3c692$17(Audioplayer_1588166884_1196e3c692 activity,
                                                                AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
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
        // Resets the scroll offset and clears the task and pending item, so the dialog starts at
        // the top for this item only.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
