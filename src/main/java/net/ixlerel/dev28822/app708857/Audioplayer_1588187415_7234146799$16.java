/*
 * Listener for a metadata lookup on one AudioItem. A status of -3 or -1 stores the string that
 * comes with it in the activity's lastBadHtml, and a result opens the activity's track info dialog
 * for that item.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187415_7234146799$16
  implements MetadataTask.LoadListener
{
  final Audioplayer_1588187415_7234146799 this$0;
  final AudioItem val$item;

  Audioplayer_1588187415_7234146799$16(Audioplayer_1588187415_7234146799 paramAudioplayer_1588187415_7234146799, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1588187415_7234146799;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }

  @Override
  public final void onResult(LookupResult paramLookupResult)
  {
    this.this$0.showTrackInfoDialog(this.val$item, paramLookupResult);
  }
}
