package net.ixlerel.dev28822.app708857;

/**
 * Fallback that shows dialog 2 with only the title and description of the captured item, leaving the
 * other fields empty.
 */
final class Audioplayer_1588189263_430a03274d$18 implements Runnable {
    final Audioplayer_1588189263_430a03274d this$0;
	final AudioItem currentAudioItem;
    
    Audioplayer_1588189263_430a03274d$18(Audioplayer_1588189263_430a03274d player, AudioItem currentAudioItem) {
		this.this$0 = player;
	    this.currentAudioItem = currentAudioItem;
    }

	@Override
	public void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingItem = null;
		this$0.trackTitle = currentAudioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.comment = "";
		this$0.trackInfoDescription = currentAudioItem.description;
		
		this$0.trackInfoScrollY = 0;
		
		this$0.trackInfoShown = true;
		this$0.showDialog(2);		
	}
	
}
