/*
 * Receives track info for one AudioItem, closes dialog 3, and fills the outer object's track
 * fields before showing dialog 2. The title and description always come from the item; artist,
 * album and year come from trackInfo when it is present.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588188631_caa44c250d$17 implements TrackInfoCallback
{
	final Audioplayer_1588188631_caa44c250d this$0;
	final AudioItem val$audioItem;

	Audioplayer_1588188631_caa44c250d$17( Audioplayer_1588188631_caa44c250d audioplayer_1588188631_caa44c250d, AudioItem audioItem )
	{
		this.this$0 = audioplayer_1588188631_caa44c250d;
		val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		this.this$0.removeDialog( 3 );
		this.this$0.trackInfoTask = null;
		this.this$0.trackTitle = val$audioItem.title;
		if ( trackInfo != null )
		{
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		}
		else
		{
			// Without track info, these fields become empty strings rather than keeping the values
			// from a previous track.
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		this.this$0.trackComment = "";
		this.this$0.trackDescription = val$audioItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showTrackInfo = true;
		// Clearing trackInfoTask and pendingItem marks the lookup as finished before dialog 2
		// opens.
		this.this$0.pendingItem = null;
		this.this$0.showDialog( 2 );
	}
}
