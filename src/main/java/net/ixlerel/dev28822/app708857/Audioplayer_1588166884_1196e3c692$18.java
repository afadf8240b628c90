/*
 * Opens the track info dialog for one AudioItem without any lookup data: it removes dialog 3,
 * clears the task and pending item, and fills only the title and description.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588166884_1196e3c692$18
        implements Runnable {
    final Audioplayer_1588166884_1196e3c692 this$0;
    final AudioItem val$item;

    Audioplayer_1588166884_1196e3c692$18(Audioplayer_1588166884_1196e3c692 activity,
                                                                AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        // Set to empty strings, the same as a null result in the TrackInfo callback, so dialog 2
        // does not show values left over from an earlier item.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
