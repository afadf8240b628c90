/*
 * Runnable bound to one AudioItem that fills the owner's track info fields from the item alone,
 * with artist, album, year and shoutcast text left empty, and then opens dialog 2 after removing
 * dialog 3.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588165654_28adac9eb8$18 implements java.lang.Runnable
{
	final net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8 owner;
	final net.ixlerel.dev28822.app708857.AudioItem val$item;
	
	@Override
	public final void run()
	{
		// Close the pending dialog and show the item's own title and description.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		owner.trackInfoScrollY = 0;
		// Leaves the owner in the same state as the track info callback does for a null result.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	Audioplayer_1588165654_28adac9eb8$18(net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8 arg1, net.ixlerel.dev28822.app708857.AudioItem arg2) {
		super();
		owner = arg1;
		val$item = arg2;
	}
}
