/*
 * Runs on the player to swap the progress dialog (id 3) for the info dialog (id 2). It clears the
 * lookup task and the pending item, fills the player's info fields from the item, and resets the
 * scroll to the top. It then marks info as showing before calling showDialog.
 */
package net.ixlerel.dev28822.app708857;

/**
 * Shows track info for the item with only its title and description, leaving the other fields empty.
 */
final class Audioplayer_1588157811_75d97f8fac_ShowTrackInfoRunnable implements Runnable {
  final Audioplayer_1588157811_75d97f8fac player;
  final AudioItem item;

  Audioplayer_1588157811_75d97f8fac_ShowTrackInfoRunnable(Audioplayer_1588157811_75d97f8fac player, AudioItem itemArg) {
    this.player = player;
    this.item = itemArg;
  }

  @Override
  public final void run() {
    this.player.removeDialog(3);
    this.player.trackInfoTask = null;
    this.player.pendingItem = null;
    this.player.infoTitle = item.title;
    this.player.infoArtist = "";
    this.player.infoAlbum = "";
    this.player.infoYear = "";
    this.player.infoComment = "";
    this.player.infoDescription = item.description;
    this.player.trackInfoScrollY = 0;
    this.player.showingTrackInfo = true;
    this.player.showDialog(2);
  }
}
