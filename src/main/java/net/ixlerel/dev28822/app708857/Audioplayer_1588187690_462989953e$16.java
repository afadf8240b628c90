/*
 * Receives metadata lookup callbacks for one audio item, recording error messages on the owner and
 * passing a result on to showTrackDetails.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187690_462989953e$16
  implements MetadataTask.LoadListener
{
  final Audioplayer_1588187690_462989953e owner;
  final AudioItem item;
  
  Audioplayer_1588187690_462989953e$16(Audioplayer_1588187690_462989953e owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message; other status codes are ignored.
    if ((code == -3) || (code == -1)) {
      this.owner.trackInfoError = message;
    }
  }
  
  @Override
  public final void onResult(LookupResult result)
  {
    this.owner.showTrackDetails(this.item, result);
  }
}
