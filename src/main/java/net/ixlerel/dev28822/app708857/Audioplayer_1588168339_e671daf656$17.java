/*
 * Receives the track info looked up for one AudioItem. It removes dialog 3, clears the pending
 * task, fills the outer object's trackInfo fields and then shows dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588168339_e671daf656$17
		implements TrackInfoCallback
{
	final Audioplayer_1588168339_e671daf656 outer;
	final AudioItem item;

	Audioplayer_1588168339_e671daf656$17(Audioplayer_1588168339_e671daf656 audioplayer_1588168339_e671daf656,
			AudioItem aAudioItem)
	{
		outer = audioplayer_1588168339_e671daf656;
		item = aAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);

		outer.trackInfoTask = null;

		outer.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings. Title and description
		// still come from the item, and the shoutcast field is always empty here.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.gettingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
