/*
 * Fills the player's track-info fields from a finished lookup and the requested item, then swaps
 * dialog 3 for dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class ShowTrackInfoCallback implements TrackInfoCallback {
  final Audioplayer_1588157811_75d97f8fac player;
  final AudioItem item;

  ShowTrackInfoCallback(Audioplayer_1588157811_75d97f8fac player, AudioItem itemArg) {
    this.player = player;
    this.item = itemArg;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    this.player.removeDialog(3);
    this.player.trackInfoTask = null;
    // The title and the description always come from the item, whatever the lookup returned.
    this.player.infoTitle = item.title;
    // A null result blanks artist, album and year while the title and description still come
    // from the item.
    if (result != null) {
      this.player.infoArtist = result.artist;
      this.player.infoAlbum = result.album;
      this.player.infoYear = result.year;
    } else {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoYear = "";
    }
    this.player.infoComment = "";
    this.player.infoDescription = item.description;
    // The scroll position is reset so each new info view starts at the top.
    this.player.trackInfoScrollY = 0;
    this.player.showingTrackInfo = true;
    this.player.pendingItem = null;
    // showDialog runs last, so every info field is already set when it is called.
    this.player.showDialog(2);
  }
}
