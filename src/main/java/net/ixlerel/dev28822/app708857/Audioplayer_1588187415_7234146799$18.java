/*
 * Shows the track info dialog using only what the item itself holds: its title and description are
 * copied, and artist, album, year and the shoutcast field are blanked. Before showing dialog 2 it
 * closes dialog 3, clears the task and the pending item and resets scrolling.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187415_7234146799$18
  implements Runnable
{
  final Audioplayer_1588187415_7234146799 this$0;
  final AudioItem val$item;

  Audioplayer_1588187415_7234146799$18(Audioplayer_1588187415_7234146799 paramAudioplayer_1588187415_7234146799, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1588187415_7234146799;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
