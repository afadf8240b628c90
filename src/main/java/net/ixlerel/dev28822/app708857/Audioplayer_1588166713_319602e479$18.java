/*
 * Runnable tied to one AudioItem that gives the activity the same update as a null lookup result
 * in $17. It closes dialog 3, drops the task and pending item, resets notes and scroll position,
 * and marks the info ready before opening dialog 2.
 */
package net.ixlerel.dev28822.app708857;

/**
 * Fills the track fields from the AudioItem alone, leaving artist, album and year empty.
 */
final class Audioplayer_1588166713_319602e479$18 implements Runnable {
    final Audioplayer_1588166713_319602e479 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1588166713_319602e479$18(Audioplayer_1588166713_319602e479 audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackNotes = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
