/*
 * Listens to a metadata lookup for one item: status codes -3 and -1 store their message in the
 * owner's metadataError, other codes are ignored, and a result opens the owner's track info dialog
 * for the item.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189371_63f2282263$16
	implements MetadataTask.LoadListener
{
	final Audioplayer_1588189371_63f2282263 owner;
	final AudioItem item;

	Audioplayer_1588189371_63f2282263$16
		(Audioplayer_1588189371_63f2282263 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStatus (String str, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
			owner.metadataError = str;
	}

	@Override
	public final void onResult (LookupResult lookupResult)
	{
		owner.showTrackInfoDialog(item, lookupResult);
	}
}
