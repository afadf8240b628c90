/*
 * Receives a MetadataTask lookup for one AudioItem: status codes -3 and -1 keep the returned HTML
 * on the owner as lastBadHtml, and a result opens the owner's track-info dialog for that item.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187244_fa2dd0e7e8$16 implements MetadataTask.LoadListener {
   final Audioplayer_1588187244_fa2dd0e7e8 owner;
   final AudioItem item;

   Audioplayer_1588187244_fa2dd0e7e8$16(Audioplayer_1588187244_fa2dd0e7e8 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onStatus(String html, int code) {
      if(code == -3 || code == -1) {
         this.owner.lastBadHtml = html;
      }

   }

   @Override
   public final void onResult(LookupResult result) {
      this.owner.showTrackInfoDialog(this.item, result);
   }
}
