/*
 * Shows the track info dialog without any fetched info. It closes dialog 3, clears the task and
 * pending item, keeps only the item's title and description, blanks artist, album, year and
 * comment, then resets the scroll and shows dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189082_0ec332ebbb$18 implements Runnable {

   final Audioplayer_1588189082_0ec332ebbb this$0;
   final AudioItem val$item2;
   
   Audioplayer_1588189082_0ec332ebbb$18(Audioplayer_1588189082_0ec332ebbb activity, AudioItem item)
   {
      this.this$0 = activity;
      this.val$item2 = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingItem = null;
      this.this$0.infoTitle = this.val$item2.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
      this.this$0.infoComment = "";
      this.this$0.infoDescription = this.val$item2.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
