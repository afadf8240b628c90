/*
 * Track info callback bound to one AudioItem. Title and description always come from the item and
 * artist, album and year from the result, and the owner's trackInfoTask and pendingTrackInfoItem
 * are cleared.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588165654_28adac9eb8$17 implements net.ixlerel.dev28822.app708857.TrackInfoCallback
{
	final net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8 owner;
	final net.ixlerel.dev28822.app708857.AudioItem val$item;
	
	@Override
	public final void onTrackInfo(net.ixlerel.dev28822.app708857.TrackInfo result)
	{
		// Close the pending dialog and show the received track info.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = val$item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if(result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		// Scroll position restarts at 0, and all fields are set before showDialog(2) is called.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
	
	Audioplayer_1588165654_28adac9eb8$17(net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8 arg1, net.ixlerel.dev28822.app708857.AudioItem arg2) {
		super();
		owner = arg1;
		val$item = arg2;
	}
}
