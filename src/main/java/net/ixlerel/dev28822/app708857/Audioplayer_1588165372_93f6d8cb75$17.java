/*
 * Fills the player's track-detail fields from a TrackInfo result for the captured item, then
 * closes dialog 3 and opens dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588165372_93f6d8cb75$17 implements TrackInfoCallback {
    final AudioItem val$item;
    final Audioplayer_1588165372_93f6d8cb75 this$0;
    
    Audioplayer_1588165372_93f6d8cb75$17(Audioplayer_1588165372_93f6d8cb75 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackTitle = this.val$item.title;
        // A null result blanks artist, album and year instead of leaving the values from an
        // earlier track.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        // The scroll position is reset so the details open at the top, and the fields are set
        // before showDialog so the dialog reads the new values.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
