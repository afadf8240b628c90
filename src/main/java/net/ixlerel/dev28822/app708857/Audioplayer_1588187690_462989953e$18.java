/*
 * Opens the track-info dialog for one item using only its title and description, with the same
 * field setup as the null-result path of the TrackInfo callback.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187690_462989953e$18
  implements Runnable
{
  final Audioplayer_1588187690_462989953e owner;
  final AudioItem item;
  
  Audioplayer_1588187690_462989953e$18(Audioplayer_1588187690_462989953e owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    // Clears the pending lookup state before showing dialog 2.
    this.owner.pendingItem = null;
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
  }
}
