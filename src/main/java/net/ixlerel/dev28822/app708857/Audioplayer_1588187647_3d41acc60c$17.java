/*
 * Fills the outer object's track fields for one AudioItem from a TrackInfo result, then closes
 * dialog 3 and opens dialog 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187647_3d41acc60c$17 implements TrackInfoCallback
{
    final /* synthetic */ Audioplayer_1588187647_3d41acc60c this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audioplayer_1588187647_3d41acc60c$17(final Audioplayer_1588187647_3d41acc60c this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackTitle = this.val$item.title;
        // Title and description always come from the item, while artist, album and year come from
        // trackInfo, or are empty strings when it is null.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$item.description;
        // The comment is empty in both cases and the scroll position is reset to 0 for each item.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoReady = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
