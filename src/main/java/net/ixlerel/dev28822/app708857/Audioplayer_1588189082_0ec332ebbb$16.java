/*
 * Listener for a metadata lookup on one item. It keeps the status message only for codes -3 and
 * -1, and passes the item and the lookup result to the activity's showTrackInfoDialog.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189082_0ec332ebbb$16 implements MetadataTask.LoadListener {

   final Audioplayer_1588189082_0ec332ebbb this$0;
   final AudioItem val$item2;
   
   Audioplayer_1588189082_0ec332ebbb$16(Audioplayer_1588189082_0ec332ebbb activity, AudioItem item)
   {
      this.this$0 = activity;
      this.val$item2 = item;
   }

   @Override
   public final void onStatus(String message, int status) {
      if(status == -3 || status == -1) {
         this.this$0.lookupMessage = message;
      }

   }

   @Override
   public final void onResult(LookupResult result) {
      this.this$0.showTrackInfoDialog(this.val$item2, result);
   }
}
