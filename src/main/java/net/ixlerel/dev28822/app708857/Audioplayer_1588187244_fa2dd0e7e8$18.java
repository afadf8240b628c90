/*
 * Opens the owner's track-info dialog for one item without any lookup data. It closes dialog 3,
 * clears the pending task and item, and shows dialog 2 with only the item's title and description.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187244_fa2dd0e7e8$18 implements Runnable {
   final Audioplayer_1588187244_fa2dd0e7e8 owner;
   final AudioItem item;

   Audioplayer_1588187244_fa2dd0e7e8$18(Audioplayer_1588187244_fa2dd0e7e8 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.pendingItem = null;
      this.owner.infoTitle = this.item.title;
      // Empty strings here match what the track-info callback uses for a null lookup result.
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
