/*
 * Runnable that shows the info dialog for one AudioItem without a lookup result, using only the
 * item's title and description.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187378_e0c40cad9a$18 implements Runnable {
  final net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a this$0;
  
  final net.ixlerel.dev28822.app708857.AudioItem val$item;
  
  Audioplayer_1588187378_e0c40cad9a$18(net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a paramAudioplayer_1588187378_e0c40cad9a, net.ixlerel.dev28822.app708857.AudioItem paramAudioItem) {
    this.this$0 = paramAudioplayer_1588187378_e0c40cad9a;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    // Follows the null-TrackInfo path of Audioplayer_1588187378_e0c40cad9a$17: artist, album, year
    // and the shoutcast field are blanked, the scroll is reset, and dialog 3 gives way to dialog
    // 2.
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.infoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
