package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187647_3d41acc60c$18 implements Runnable
{
    final /* synthetic */ Audioplayer_1588187647_3d41acc60c this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audioplayer_1588187647_3d41acc60c$18(final Audioplayer_1588187647_3d41acc60c this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Same end state as a lookup that returns no info: dialog 3 removed, title and description from
        // the item, the other fields empty, then dialog 2.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set last, after every field is assigned.
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
