/*
 * Relays metadata lookups for one audio item to the player: each result goes to showTrackInfo with
 * the item captured at construction. For states -3 and -1 only, it stores the response text on the
 * player.
 */
package net.ixlerel.dev28822.app708857;

	final class Audioplayer_1588189652_cbe1e2b6d7$16 implements
			MetadataTask.LoadListener
	{

		final Audioplayer_1588189652_cbe1e2b6d7 player;

		final AudioItem item;

		Audioplayer_1588189652_cbe1e2b6d7$16(Audioplayer_1588189652_cbe1e2b6d7 player,
				AudioItem item)
		{
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onStatus(String badHtml, int state)
		{
			// Keep the response text for these failure states
			if (state == -3
					|| state == -1)
			{
				player.lastBadHtml = badHtml;
			}
		}

		@Override
		public final void onResult(LookupResult result)
		{
			player.showTrackInfo(
					item,
					result);
		}
	}
