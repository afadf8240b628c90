/*
 * Receives metadata lookup callbacks for one AudioItem on behalf of the owning player. A status
 * report with httpStatus -3 or -1 keeps the returned text in owner.lastBadHtml, and a finished
 * result goes with the item to owner.showTrackInfo.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588165654_28adac9eb8$16 implements net.ixlerel.dev28822.app708857.MetadataTask.LoadListener
{
	final net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8 owner;
	final net.ixlerel.dev28822.app708857.AudioItem val$item;
	
	@Override
	public final void onStatus(String result, int httpStatus)
	{
		if((httpStatus == -3) || (httpStatus == -1))
		{
			owner.lastBadHtml = result;
		}
	}

	@Override
	public final void onResult(net.ixlerel.dev28822.app708857.LookupResult result)
	{
		owner.showTrackInfo(val$item, result);
	}
	
	Audioplayer_1588165654_28adac9eb8$16(net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8 arg1, net.ixlerel.dev28822.app708857.AudioItem arg2) {
		super();
		owner = arg1;
		val$item = arg2;
	}
}
