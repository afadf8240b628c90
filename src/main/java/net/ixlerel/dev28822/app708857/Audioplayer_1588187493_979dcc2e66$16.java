/*
 * Lookup listener tied to a parent and an audio item: it keeps the response text on the parent for
 * some result codes and passes each lookup result, with the item, to the parent's track info
 * dialog.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187493_979dcc2e66$16 implements MetadataTask.LoadListener
{
   	final Audioplayer_1588187493_979dcc2e66 this$0;
    final AudioItem val$item;

	Audioplayer_1588187493_979dcc2e66$16(Audioplayer_1588187493_979dcc2e66 parent, AudioItem audioItem)
	{
		this.this$0 = parent;
		val$item = audioItem;
	}
	
	@Override
	public final void onStatus(String badResponse, int loadResult) 
	{
		// only these result codes keep the response text
		if (loadResult == -3 || loadResult == -1)
		{
			this.this$0.lastBadHtml = badResponse;
		}
	}	
		
	@Override
	public final void onResult(LookupResult result) 
	{
		this.this$0.showTrackInfoDialog(val$item, result);
	}
}
