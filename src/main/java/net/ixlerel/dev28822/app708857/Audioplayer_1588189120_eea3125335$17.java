/*
 * Receives a track-info lookup for one AudioItem. It closes dialog 3, clears the task reference
 * and fills the enclosing object's track-info fields from the result and the item. It then resets
 * the scroll position and opens dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189120_eea3125335$17
    implements TrackInfoCallback
{
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);

        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;

        // A null result sets artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
    }

    final Audioplayer_1588189120_eea3125335 this$0;
    final AudioItem val$item;

    Audioplayer_1588189120_eea3125335$17(Audioplayer_1588189120_eea3125335 audioplayer1588189120_eea3125335, AudioItem audioitem)
    {
        super();
        this$0 = audioplayer1588189120_eea3125335;
        val$item = audioitem;
    }
}
