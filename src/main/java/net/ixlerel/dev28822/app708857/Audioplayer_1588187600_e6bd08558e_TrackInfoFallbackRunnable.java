package net.ixlerel.dev28822.app708857;

/**
 * Shows the info dialog with only the item's title and source when no track info is available.
 */
final class Audioplayer_1588187600_e6bd08558e_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1588187600_e6bd08558e owner;
    final AudioItem item;

    Audioplayer_1588187600_e6bd08558e_TrackInfoFallbackRunnable(Audioplayer_1588187600_e6bd08558e activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1588187600_e6bd08558e.access$5400(owner);
        // Unlike Audioplayer_1588187600_e6bd08558e_TrackInfoCallbackImpl, access$5600 runs here before the fields are filled and
        // before trackInfoReady is set.
        Audioplayer_1588187600_e6bd08558e.access$5600(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoSource = item.source;
        Audioplayer_1588187600_e6bd08558e.access$5100(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
