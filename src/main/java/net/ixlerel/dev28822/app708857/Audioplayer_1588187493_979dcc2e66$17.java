/*
 * Track info callback that closes dialog 3, clears the parent's pending task and item, fills the
 * parent's track info fields from the item and the returned info, then opens dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187493_979dcc2e66$17 implements TrackInfoCallback
{
    final Audioplayer_1588187493_979dcc2e66 this$0;
    final AudioItem val$item;

    Audioplayer_1588187493_979dcc2e66$17(Audioplayer_1588187493_979dcc2e66 parent, AudioItem audioItem)
    {
        this.this$0 = parent;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) 
    {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null)
        {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the result.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        // The scroll position is reset so the dialog opens at the top.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
