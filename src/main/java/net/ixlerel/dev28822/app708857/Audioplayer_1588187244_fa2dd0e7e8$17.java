/*
 * Handles a track-info lookup for one AudioItem by closing dialog 3, clearing the owner's pending
 * task and item, filling its info fields and opening dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187244_fa2dd0e7e8$17 implements TrackInfoCallback {
   final Audioplayer_1588187244_fa2dd0e7e8 owner;
   final AudioItem item;

   Audioplayer_1588187244_fa2dd0e7e8$17(Audioplayer_1588187244_fa2dd0e7e8 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.infoTitle = this.item.title;
      // A null result blanks artist, album and year. The title and description always come from
      // the item, so the dialog still opens.
      if(trackInfo != null) {
         this.owner.infoArtist = trackInfo.artist;
         this.owner.infoAlbum = trackInfo.album;
         this.owner.infoYear = trackInfo.year;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoYear = "";
      }

      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.pendingItem = null;
      this.owner.showDialog(2);
   }
}
