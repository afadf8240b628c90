/*
 * Receives metadata lookup callbacks for one audio item: it keeps the message text for two status
 * codes and hands the result to the activity, which applies it to that item.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172662_8b81c169b4$16 implements
        MetadataTask.LoadListener {

  private final AudioItem item;
  private final Audioplayer_1588172662_8b81c169b4 activity;

  Audioplayer_1588172662_8b81c169b4$16(Audioplayer_1588172662_8b81c169b4 audioplayer_1588172662_8b81c169b, AudioItem audioItem) {
    activity = audioplayer_1588172662_8b81c169b;
    item = audioItem;
  }

  @Override
  public final void onStatus(String message, int reason) {
    // Only these two reason codes store the message; any other status is ignored.
    if (reason == -3 || reason == -1) {
      activity.lastBadHtml = message;
    }
  }

  @Override
  public final void onResult(LookupResult result) {
    activity.applyTrackInfo(item, result);
  }
}
