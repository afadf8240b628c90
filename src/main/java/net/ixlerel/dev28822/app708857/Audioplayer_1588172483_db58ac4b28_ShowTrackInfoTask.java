/*
 * Runnable that closes dialog 3, clears the owner's pending track-info request and opens dialog 2
 * for one item. The info fields, the reset scroll position and the trackInfoUpdated flag are all
 * set before showDialog, so they are already in place when dialog 2 is shown.
 */
package net.ixlerel.dev28822.app708857;

/**
 * Shows the info dialog with only title and description, leaving the other fields empty.
 */
final class Audioplayer_1588172483_db58ac4b28_ShowTrackInfoTask implements Runnable {

    final AudioItem item;
    final Audioplayer_1588172483_db58ac4b28 this$0;

    Audioplayer_1588172483_db58ac4b28_ShowTrackInfoTask(Audioplayer_1588172483_db58ac4b28 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoUpdated = true;
        this$0.showDialog(2);
    }
}
