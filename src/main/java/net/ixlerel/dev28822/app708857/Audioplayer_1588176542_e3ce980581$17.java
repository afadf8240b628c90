/*
 * Fills the activity's track fields from the looked-up track info and the item, then replaces
 * dialog 3 with dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588176542_e3ce980581$17 implements TrackInfoCallback
{
	final Audioplayer_1588176542_e3ce980581 activity;
	
    final AudioItem item;

    Audioplayer_1588176542_e3ce980581$17(Audioplayer_1588176542_e3ce980581 activity, AudioItem item)
    {
    	this.activity = activity;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	this.activity.removeDialog(3);
    	this.activity.trackInfoTask = null;
    	this.activity.trackTitle = this.item.title;
      // A null trackInfo clears artist, album and year, so values from the previous track never
      // show.
      if (trackInfo != null)
      {
    	  this.activity.trackArtist = trackInfo.artist;
    	  this.activity.trackAlbum = trackInfo.album;
    	  this.activity.trackYear = trackInfo.year;
      }
      else
      {
    	  this.activity.trackArtist = "";
    	  this.activity.trackAlbum = "";
    	  this.activity.trackYear = "";
      }
      // Notes are always reset, and the description comes from the item rather than the lookup.
      this.activity.trackNotes = "";
      this.activity.trackDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      // The scroll position is reset and trackInfoReady is set before showDialog(2), so the dialog
      // opens at the top with the filled fields.
      this.activity.trackInfoReady = true;
      this.activity.pendingItem = null;
      this.activity.showDialog(2);
    }
  }
