package net.ixlerel.dev28822.app708857;

/**
 * Fallback when no track info is available: it shows the same dialog using only the item's own
 * title and description.
 */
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
    Audioplayer_1588172662_8b81c169b4.access$5400(activity);
    Audioplayer_1588172662_8b81c169b4.access$5600(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoGenre = "";
    activity.trackInfoDescription = item.description;
    Audioplayer_1588172662_8b81c169b4.access$5100(activity);
    // Marked as loaded even though most fields are empty, so dialog 2 still opens.
    activity.trackInfoLoaded = true;
    activity.showDialog(2);
  }
}
