/*
 * Callback that, for one AudioItem, fills the track-info fields of
 * Audioplayer_1588187378_e0c40cad9a from the returned TrackInfo, then removes dialog 3 and shows
 * dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187378_e0c40cad9a$17 implements TrackInfoCallback {
  final net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a this$0;
  
  final net.ixlerel.dev28822.app708857.AudioItem val$item;
  
  Audioplayer_1588187378_e0c40cad9a$17(net.ixlerel.dev28822.app708857.Audioplayer_1588187378_e0c40cad9a paramAudioplayer_1588187378_e0c40cad9a, net.ixlerel.dev28822.app708857.AudioItem paramAudioItem) {
    this.this$0 = paramAudioplayer_1588187378_e0c40cad9a;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.this$0.removeDialog(3);
    // pendingTask and pendingItem are cleared so the finished request is no longer tracked.
    this.this$0.pendingTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null TrackInfo blanks artist, album and year; title and description always come from the
    // item.
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.infoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingItem = null;
    // All fields are set before showDialog so the dialog reads the new values.
    this.this$0.showDialog(2);
  }
}
