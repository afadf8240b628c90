/*
 * Callback for a track info lookup. It removes dialog 3, clears the player's pending task and
 * item, copies the item's title and description and the returned artist, album and year into the
 * player's track info fields, and then shows dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588157846_22e392ef6c$17 implements TrackInfoCallback
{
  final Audioplayer_1588157846_22e392ef6c player;
  final AudioItem item;
  
  Audioplayer_1588157846_22e392ef6c$17(Audioplayer_1588157846_22e392ef6c player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    player.removeDialog(3);
    player.trackInfoTask = null;
    
    player.trackInfoTitle = item.title;
    // A null result still opens dialog 2, with empty strings in place of the lookup fields.
    if (info != null)
    {
      player.trackInfoArtist = info.artist;
      player.trackInfoAlbum = info.album;
      player.trackInfoYear = info.year;
    }
    else
    {
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoYear = "";
    }
    player.trackInfoComment = "";
    player.trackInfoDetails = item.description;
    
    // The scroll position restarts at 0 for each new result.
    player.trackInfoScrollY = 0;
    player.trackInfoReady = true;
    
    player.pendingItem = null;
    player.showDialog(2);
  }
}
