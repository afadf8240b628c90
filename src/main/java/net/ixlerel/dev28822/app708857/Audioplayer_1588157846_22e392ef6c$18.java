/*
 * Clears dialog 3 and the player's pending task and item, then fills the track info fields and
 * opens dialog 2. The fields it sets match what $17 sets for a null lookup result.
 */
package net.ixlerel.dev28822.app708857;

/**
 * Fallback that shows dialog 2 with only the item's title and description, all lookup fields left empty.
 */
final class Audioplayer_1588157846_22e392ef6c$18 implements Runnable
{
  final Audioplayer_1588157846_22e392ef6c player;
  final AudioItem item;
  
  Audioplayer_1588157846_22e392ef6c$18(Audioplayer_1588157846_22e392ef6c player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    player.removeDialog(3);
    player.trackInfoTask = null;
    player.pendingItem = null;
    
    player.trackInfoTitle = item.title;
    player.trackInfoArtist = "";
    player.trackInfoAlbum = "";
    player.trackInfoYear = "";
    player.trackInfoComment = "";
    player.trackInfoDetails = item.description;
    
    // The scroll position and the ready flag are set last, after every text field is filled.
    player.trackInfoScrollY = 0;
    player.trackInfoReady = true;
    player.showDialog(2);
  }
}
