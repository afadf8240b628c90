/*
 * Track-info callback bound to one player and one audio item: it removes dialog 3, clears the task
 * and pending item, fills the player's track fields from the item and the TrackInfo (empty strings
 * when it is null), resets the scroll to the top and shows dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189263_430a03274d$17 implements TrackInfoCallback {
    final Audioplayer_1588189263_430a03274d this$0;
	final AudioItem currentAudioItem;
    
    Audioplayer_1588189263_430a03274d$17(Audioplayer_1588189263_430a03274d player, AudioItem currentAudioItem) {
		this.this$0 = player;
	    this.currentAudioItem = currentAudioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackTitle = currentAudioItem.title;
		
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
			
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.comment = "";
		this$0.trackInfoDescription = currentAudioItem.description;
		
		this$0.trackInfoScrollY = 0;
		
		this$0.trackInfoShown = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
	
}
