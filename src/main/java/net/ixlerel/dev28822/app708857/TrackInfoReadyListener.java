/*
 * Receives track info for one audio item, fills the activity's info fields from it and from the
 * item, then closes one activity dialog and opens another.
 */
package net.ixlerel.dev28822.app708857;

final class TrackInfoReadyListener implements TrackInfoCallback {
  final Audioplayer_1588176602_46055306a5 activity;
  final AudioItem item;

  TrackInfoReadyListener(Audioplayer_1588176602_46055306a5 audioplayerActivity, AudioItem item) {
    this.activity = audioplayerActivity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null) {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    } else {
      // A null result clears artist, album and year so that values from an item shown earlier are
      // not left behind.
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    this.activity.infoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
}
