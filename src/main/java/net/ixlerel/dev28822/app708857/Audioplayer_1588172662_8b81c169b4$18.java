/*
 * Opens the track-info dialog for an item without any looked-up data. It closes dialog 3, clears
 * the pending task and item, and shows only the item's title and description with the other fields
 * empty.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172662_8b81c169b4$18 implements Runnable {
  private final AudioItem item;
  private final Audioplayer_1588172662_8b81c169b4 activity;

  Audioplayer_1588172662_8b81c169b4$18(Audioplayer_1588172662_8b81c169b4 audioplayer, AudioItem audioItem) {
    activity = audioplayer;
    item = audioItem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
