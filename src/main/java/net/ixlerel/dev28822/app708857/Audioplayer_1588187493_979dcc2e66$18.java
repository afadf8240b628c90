package net.ixlerel.dev28822.app708857;

/**
 * Fallback that opens dialog 2 after closing dialog 3, showing only the item's title and
 * description, with the artist, album, year and shoutcast fields empty.
 */
final class Audioplayer_1588187493_979dcc2e66$18 implements Runnable
{
    final Audioplayer_1588187493_979dcc2e66 this$0;
    final AudioItem val$item;

    Audioplayer_1588187493_979dcc2e66$18(Audioplayer_1588187493_979dcc2e66 parent, AudioItem audioItem)
    {
        this.this$0 = parent;
        val$item = audioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // The pending task and item are cleared before the fields are filled, so no earlier lookup
        // state carries over.
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
