/*
 * Listener for a metadata lookup on one item; it hands the lookup result, together with that item,
 * to the player's showTrackInfoDialog.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588157846_22e392ef6c$16 implements MetadataTask.LoadListener
{
  final Audioplayer_1588157846_22e392ef6c player;
  final AudioItem item;
  
  Audioplayer_1588157846_22e392ef6c$16(Audioplayer_1588157846_22e392ef6c player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 keep the message on the player; other codes are ignored.
    if ((code == -3) || (code == -1)) {
      player.metadataMessage = message;
    }
  }
  
  @Override
  public final void onResult(LookupResult result)
  {
    player.showTrackInfoDialog(item, result);
  }
}
