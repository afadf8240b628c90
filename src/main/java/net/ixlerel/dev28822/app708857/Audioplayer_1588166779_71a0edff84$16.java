/*
 * Listens to a metadata lookup for one AudioItem. It keeps the page text from certain statuses on
 * the outer object and passes the result to loadTrackInfo.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588166779_71a0edff84$16
  implements MetadataTask.LoadListener
{
  final Audioplayer_1588166779_71a0edff84 outer;
  final AudioItem item;

  Audioplayer_1588166779_71a0edff84$16(Audioplayer_1588166779_71a0edff84 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onStatus(String html, int status)
  {
    // Only statuses -3 and -1 record the page; any other status leaves lastBadHtml as it was.
    if ((status == -3) || (status == -1)) {
      this.outer.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onResult(LookupResult result)
  {
    this.outer.loadTrackInfo(this.item, result);
  }
}
