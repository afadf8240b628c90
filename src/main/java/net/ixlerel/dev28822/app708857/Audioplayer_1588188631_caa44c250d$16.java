/*
 * Listens for a metadata lookup on one AudioItem. Status codes -3 and -1 store the URL in the
 * outer object's lastUrl, and a result opens the track info dialog for that item.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588188631_caa44c250d$16 implements MetadataTask.LoadListener
{
	final Audioplayer_1588188631_caa44c250d this$0;
	final AudioItem val$audioItem;

	Audioplayer_1588188631_caa44c250d$16( Audioplayer_1588188631_caa44c250d audioplayer_1588188631_caa44c250d, AudioItem audioItem )
	{
		this.this$0 = audioplayer_1588188631_caa44c250d;
		val$audioItem = audioItem;
	}

	@Override
	public final void onStatus( String url, int successOrFailOnLevelCode )
	{
		// Every other status code is ignored.
		if ( successOrFailOnLevelCode == -3 || successOrFailOnLevelCode == -1 )
		{
			this.this$0.lastUrl = url;
		}
	}

	@Override
	public final void onResult( LookupResult lookupResult )
	{
		this.this$0.showTrackInfoDialog(val$audioItem, lookupResult);
	}
}
