/*
 * Shows the info dialog with only the item's own title and description, after dismissing dialog 3
 * and clearing the task and pending item.
 */
package net.ixlerel.dev28822.app708857;

	 final class Audioplayer_1588189652_cbe1e2b6d7$18 implements Runnable
	{

		final Audioplayer_1588189652_cbe1e2b6d7 player;

		final AudioItem item;

		Audioplayer_1588189652_cbe1e2b6d7$18(Audioplayer_1588189652_cbe1e2b6d7 player,
				AudioItem item)
		{
			this.player = player;
			this.item = item;
		}

		@Override
		public final void run()
		{
			player.removeDialog(3);

			player.trackInfoTask = null;
			player.pendingTrackItem = null;

			player.trackInfoTitle = item.title;
			// Blanked so that nothing from an earlier track shows.
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
			player.trackInfoShoutcast = "";
			player.trackInfoDescription = item.description;

			player.trackInfoScrollY = 0;

			player.showingTrackInfo = true;
			player.showDialog(2);
		}
	}
