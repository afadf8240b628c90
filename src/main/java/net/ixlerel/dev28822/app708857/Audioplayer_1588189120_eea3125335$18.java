/*
 * Shows track info for one AudioItem without any lookup result. It closes dialog 3, keeps only the
 * item's title and description, empties artist, album, year and shoutcast, resets the scroll
 * position and opens dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189120_eea3125335$18
    implements Runnable
{
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1588189120_eea3125335 this$0;
    final AudioItem val$item;

    Audioplayer_1588189120_eea3125335$18(Audioplayer_1588189120_eea3125335 audioplayer1588189120_eea3125335, AudioItem audioitem)
    {
        super();
        this$0 = audioplayer1588189120_eea3125335;
        val$item = audioitem;
    }
}
