/*
 * Fills the activity's track-info fields from the item alone, leaving the lookup fields blank,
 * then swaps dialog 3 for dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class ShowTrackInfoRunnable implements Runnable {
  final AudioItem item;
  final Audioplayer_1588176602_46055306a5 activity;

  ShowTrackInfoRunnable(Audioplayer_1588176602_46055306a5 audioplayerActivity, AudioItem item) {
    this.activity = audioplayerActivity;
    this.item = item;
  }

  @Override
  public final void run() {
    // Same as TrackInfoReadyListener with no lookup result.
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.pendingItem = null;
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    this.activity.infoScrollY = 0;
    // showDialog runs after all fields are set.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
