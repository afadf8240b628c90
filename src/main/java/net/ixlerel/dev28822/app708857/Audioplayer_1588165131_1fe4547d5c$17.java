/*
 * Callback that, once track info arrives for one AudioItem, removes dialog 3, clears the outer
 * trackInfoTask and pendingItem, fills the outer track fields from the item and the info, and then
 * shows dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588165131_1fe4547d5c$17 implements net.ixlerel.dev28822.app708857.TrackInfoCallback {
    final /* synthetic */ net.ixlerel.dev28822.app708857.Audioplayer_1588165131_1fe4547d5c this$0;
    final /* synthetic */ net.ixlerel.dev28822.app708857.AudioItem val$item;

    Audioplayer_1588165131_1fe4547d5c$17(final net.ixlerel.dev28822.app708857.Audioplayer_1588165131_1fe4547d5c outer$0, final net.ixlerel.dev28822.app708857.AudioItem val$item) {
        this.this$0 = outer$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final net.ixlerel.dev28822.app708857.TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.title = val$item.title;
        // A null trackInfo blanks artist, album and year to empty strings rather than null.
        if (trackInfo != null) {
            this$0.artist = trackInfo.artist;
            this$0.album = trackInfo.album;
            this$0.year = trackInfo.year;
        }
        else {
            this$0.artist = "";
            this$0.album = "";
            this$0.year = "";
        }
        // shoutcast is always cleared, whether or not info arrived.
        this$0.shoutcast = "";
        this$0.description = val$item.description;
        // Resetting the scroll makes the new info start at the top.
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoShown = true;
        this$0.pendingItem = null;
        // The dialog is shown last, after every field it reads has been set.
        this$0.showDialog(2);
    }
}
