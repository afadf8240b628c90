/*
 * Shows track info for one AudioItem without lookup data. It closes dialog 3, clears the pending
 * lookup state, fills title and description from the item, sets artist, album, year and comment to
 * empty strings, resets the scroll position and opens dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588188631_caa44c250d$18 implements Runnable
{
	final Audioplayer_1588188631_caa44c250d this$0;
	final AudioItem val$audioItem;

	Audioplayer_1588188631_caa44c250d$18( Audioplayer_1588188631_caa44c250d audioplayer_1588188631_caa44c250d, AudioItem audioItem )
	{
		this.this$0 = audioplayer_1588188631_caa44c250d;
		val$audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog( 3 );
		this.this$0.trackInfoTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackTitle = val$audioItem.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackComment = "";
		this.this$0.trackDescription = val$audioItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showTrackInfo = true;
		this.this$0.showDialog( 2 );
	}
}
