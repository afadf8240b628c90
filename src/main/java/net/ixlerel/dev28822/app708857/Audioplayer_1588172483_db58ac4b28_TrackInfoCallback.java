/*
 * Callback that turns a TrackInfo for one AudioItem into the owner's info fields and then swaps
 * dialog 3 for dialog 2. Title and description always come from the item. Artist, album and year
 * come from the TrackInfo, or are empty strings when it is null, and the comment is always empty.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172483_db58ac4b28_TrackInfoCallback implements TrackInfoCallback
{
    final AudioItem item;
    final Audioplayer_1588172483_db58ac4b28 this$0;

    Audioplayer_1588172483_db58ac4b28_TrackInfoCallback(Audioplayer_1588172483_db58ac4b28 composer, AudioItem item)
    {
        this$0 = composer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.infoTitle = item.title;
        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoYear = info.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoUpdated = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
