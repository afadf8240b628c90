/*
 * Fills the outer object's track-info fields for one item from a TrackInfo result, clears the
 * pending task and item, then swaps dialog 3 for dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588166779_71a0edff84$17
  implements TrackInfoCallback
{
  final Audioplayer_1588166779_71a0edff84 outer;
  final AudioItem item;

  Audioplayer_1588166779_71a0edff84$17(Audioplayer_1588166779_71a0edff84 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.pendingTask = null;
    this.outer.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year with empty strings, so values from an earlier
    // track are not shown.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.pendingItem = null;
    this.outer.showDialog(2);
  }
}
