/*
 * Runs as a fallback that shows the track-info dialog with only the item's title and description.
 * It blanks the other fields the same way as the null-result path of the $17 callback.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588166779_71a0edff84$18
  implements Runnable
{
  final Audioplayer_1588166779_71a0edff84 outer;
  final AudioItem item;

  Audioplayer_1588166779_71a0edff84$18(Audioplayer_1588166779_71a0edff84 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.pendingTask = null;
    this.outer.pendingItem = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
