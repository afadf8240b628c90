/*
 * Listener tied to one AudioItem that passes the outcome of a metadata lookup back to the owning
 * Audioplayer_1588187378_e0c40cad9a.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187378_e0c40cad9a$16 implements MetadataTask.LoadListener {
  final net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a this$0;
  
  final net.ixlerel.dev28822.app708857.AudioItem val$item;
  
  Audioplayer_1588187378_e0c40cad9a$16(net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a paramAudioplayer_1588187378_e0c40cad9a, net.ixlerel.dev28822.app708857.AudioItem paramAudioItem) {
    this.this$0 = paramAudioplayer_1588187378_e0c40cad9a;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt) {
    // Only status codes -3 and -1 keep their text, in lastBadHtml on this$0; other codes are
    // ignored.
    if (paramInt == -3 || paramInt == -1)
      this.this$0.lastBadHtml = paramString; 
  }
  
  @Override
  public final void onResult(net.ixlerel.dev28822.app708857.LookupResult paramLookupResult) {
    // The captured item is passed along so the result is shown against the item it was requested
    // for.
    this.this$0.showTrackMetadata(this.val$item, paramLookupResult);
  }
}
