/*
 * Shows the track-info dialog for one AudioItem with no lookup data. It follows the same steps as
 * the null-trackInfo case of the $17 callback: artist, album, year and shoutcast are empty, and
 * title and description come from the item.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588168339_e671daf656$18
		implements Runnable
{
	final Audioplayer_1588168339_e671daf656 outer;
	final AudioItem item;

	Audioplayer_1588168339_e671daf656$18(Audioplayer_1588168339_e671daf656 audioplayer_1588168339_e671daf656,
			AudioItem aAudioItem)
	{
		outer = audioplayer_1588168339_e671daf656;
		item = aAudioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		outer.trackInfoTask = null;

		outer.gettingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
