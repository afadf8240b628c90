/*
 * Fills the player's track-info fields from the captured item and the lookup result, clears the
 * running task and pending item, and then dismisses dialog 3 before showing dialog 2.
 */
package net.ixlerel.dev28822.app708857;

	 final class Audioplayer_1588189652_cbe1e2b6d7$17 implements TrackInfoCallback
	{

		final Audioplayer_1588189652_cbe1e2b6d7 player;

		final AudioItem item;

		Audioplayer_1588189652_cbe1e2b6d7$17(Audioplayer_1588189652_cbe1e2b6d7 player,
				AudioItem item)
		{
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo result)
		{
			player.removeDialog(3);

			player.trackInfoTask = null;

			player.trackInfoTitle = item.title;

			// A null result blanks artist, album and year, so the previous track's values don't
			// carry over.
			if (result != null)
			{
				player.trackInfoArtist = result.artist;
				player.trackInfoAlbum = result.album;
				player.trackInfoYear = result.year;
			}
			else
			{
				player.trackInfoArtist = "";
				player.trackInfoAlbum = "";
				player.trackInfoYear = "";
			}

			player.trackInfoShoutcast = "";
			player.trackInfoDescription = item.description;

			// Resets scrolling so the new info starts at the top.
			player.trackInfoScrollY = 0;

			player.showingTrackInfo = true;
			player.pendingTrackItem = null;
			player.showDialog(2);
		}
	}
