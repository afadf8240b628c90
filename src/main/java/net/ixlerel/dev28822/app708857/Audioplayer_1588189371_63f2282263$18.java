/*
 * Opens the details for one item without track info: closes dialog 3, clears the owner's task and
 * pending item, takes title and description from the item, empties the other detail fields, resets
 * the scroll and shows dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189371_63f2282263$18
	implements Runnable
{
	final Audioplayer_1588189371_63f2282263 owner;
	final AudioItem item;

	Audioplayer_1588189371_63f2282263$18
		(Audioplayer_1588189371_63f2282263 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run ()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.detailTitle = item.title;
		owner.detailArtist = "";
		owner.detailAlbum = "";
		owner.detailYear = "";
		owner.detailComment = "";
		owner.detailDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingDetails = true;
		owner.showDialog(2);
	}
}
