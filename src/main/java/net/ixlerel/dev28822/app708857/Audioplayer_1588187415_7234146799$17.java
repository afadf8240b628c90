/*
 * Fills the activity's track info fields for one item and shows dialog 2 after closing dialog 3.
 * Title and description always come from the item, while artist, album and year come from the
 * TrackInfo, or are set to empty strings when it is null. It also clears the task and the pending
 * item, resets scrolling and marks track info as showing.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187415_7234146799$17
  implements TrackInfoCallback
{
  final Audioplayer_1588187415_7234146799 this$0;
  final AudioItem val$item;

  Audioplayer_1588187415_7234146799$17(Audioplayer_1588187415_7234146799 paramAudioplayer_1588187415_7234146799, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1588187415_7234146799;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;

    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }

    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingItem = null;
    this.this$0.showDialog(2);
  }
}
