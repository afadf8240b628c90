/*
 * Handles fetched track info for one item: it closes dialog 3, clears the owner's trackInfoTask
 * and pendingItem, fills the detail fields from the item and trackInfo, resets the scroll and
 * opens dialog 2. A null trackInfo leaves artist, album and year as empty strings, and the comment
 * is cleared in both cases.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189371_63f2282263$17
	implements TrackInfoCallback
{
	final Audioplayer_1588189371_63f2282263 owner;
	final AudioItem item;

	Audioplayer_1588189371_63f2282263$17 (
		Audioplayer_1588189371_63f2282263 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.detailTitle = item.title;
		if (trackInfo != null)
		{
			owner.detailArtist = trackInfo.artist;
			owner.detailAlbum = trackInfo.album;
			owner.detailYear = trackInfo.year;
		}
		else
		{
			owner.detailArtist = "";
			owner.detailAlbum = "";
			owner.detailYear = "";
		}
		owner.detailComment = "";
		owner.detailDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingDetails = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
