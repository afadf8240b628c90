/*
 * Fills the owner's track-info fields from a TrackInfo lookup for one item, then swaps dialog 3
 * for dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187690_462989953e$17
  implements TrackInfoCallback
{
  final Audioplayer_1588187690_462989953e owner;
  final AudioItem item;
  
  Audioplayer_1588187690_462989953e$17(Audioplayer_1588187690_462989953e owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    // Clearing trackInfoTask and pendingItem marks the lookup as finished.
    this.owner.trackInfoTask = null;
    this.owner.infoTitle = this.item.title;
    // A null result still opens the dialog, with empty artist, album and year and the item's own
    // title and description.
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoYear = trackInfo.year;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    // Comment is always empty and the description always comes from the item, whatever the lookup
    // returned.
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    // The info dialog opens scrolled to the top, with trackInfoShown set before showDialog.
    this.owner.trackInfoScrollY = 0;
    this.owner.trackInfoShown = true;
    this.owner.pendingItem = null;
    this.owner.showDialog(2);
  }
}
