/*
 * Passes metadata lookup results for one audio item to the player activity, and keeps the HTML
 * reported with certain status codes on it.
 */
package net.ixlerel.dev28822.app708857;

final class TrackInfoListener implements MetadataTask.LoadListener {
  final Audioplayer_1588176602_46055306a5 activity;
  final AudioItem item;

  TrackInfoListener(Audioplayer_1588176602_46055306a5 audioplayerActivity, AudioItem item) {
    this.activity = audioplayerActivity;
    this.item = item;
  }

  @Override
  public final void onResult(LookupResult lookupResult) {
    this.activity.showTrackInfo(this.item, lookupResult);
  }

  @Override
  public final void onStatus(String html, int hcode) {
    // Only codes -3 and -1 store the HTML; other codes are ignored.
    if (hcode == -3 || hcode == -1) {
      this.activity.lastBadHtml = html;
    }
  }
}
