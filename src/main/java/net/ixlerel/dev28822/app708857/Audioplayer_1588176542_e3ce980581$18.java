package net.ixlerel.dev28822.app708857;

/**
 * Fallback when no track info is available: shows dialog 2 with only the item's title and description, and
 * the other fields empty.
 */
final class Audioplayer_1588176542_e3ce980581$18 implements Runnable
{
	final Audioplayer_1588176542_e3ce980581 activity;
    final AudioItem item;

    Audioplayer_1588176542_e3ce980581$18(Audioplayer_1588176542_e3ce980581 activity, AudioItem item)
    {
    	this.activity = activity;
    	this.item = item;
    }

    @Override
    public final void run()
    {
    	this.activity.removeDialog(3);
    	this.activity.trackInfoTask = null;
    	this.activity.pendingItem = null;
    	this.activity.trackTitle = this.item.title;
    	this.activity.trackArtist = "";
    	this.activity.trackAlbum = "";
    	this.activity.trackYear = "";
    	this.activity.trackNotes = "";
    	this.activity.trackDescription = this.item.description;
    	this.activity.trackInfoScrollY = 0;
    	this.activity.trackInfoReady = true;
    	this.activity.showDialog(2);
    }
}
