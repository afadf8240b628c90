/*
 * Listens to a metadata lookup for one AudioItem. It passes the result on to the outer object's
 * loadTrackInfo for that item, and keeps the raw text that comes with certain failure codes.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588168339_e671daf656$16
		implements MetadataTask.LoadListener
{
	final Audioplayer_1588168339_e671daf656 outer;
	final AudioItem item;

	Audioplayer_1588168339_e671daf656$16(Audioplayer_1588168339_e671daf656 audioplayer_1588168339_e671daf656,
			AudioItem aAudioItem)
	{
		outer = audioplayer_1588168339_e671daf656;
		item = aAudioItem;
	}

	@Override
	public final void onStatus(String result, int error)
	{
		// Only codes -3 and -1 store the text in lastBadHtml; every other code is ignored.
		switch (error)
		{
			case -3:
			case -1:
				outer.lastBadHtml = result;
				break;
		}
	}

	@Override
	public final void onResult(LookupResult result)
	{
		outer.loadTrackInfo(item, result);
	}
}
