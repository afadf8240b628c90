/*
 * Forwards metadata lookup events for one item to the player: selected status tags and the final
 * result.
 */
package net.ixlerel.dev28822.app708857;

final class TrackInfoLoadListener implements MetadataTask.LoadListener {
  
  final Audioplayer_1588157811_75d97f8fac player;

  @Override
  public final void onStatus(String tag, int result) {
    // Only codes -3 and -1 store the tag as the status message. Every other code is ignored.
    if (result == -3 || result == -1)
      this.player.lookupStatusMessage = tag;
  }
  
  final AudioItem item;

  TrackInfoLoadListener(Audioplayer_1588157811_75d97f8fac player, AudioItem itemArg) {
    this.player = player;
    this.item = itemArg;
  }
  
  @Override
  public final void onResult(LookupResult trackInfoReceived) {
      // The item captured at construction is passed along, so the player knows which item the
      // result belongs to.
      this.player.handleLookupResult(this.item, trackInfoReceived);
    }
}
