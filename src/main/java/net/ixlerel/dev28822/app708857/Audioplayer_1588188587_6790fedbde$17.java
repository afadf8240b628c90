/*
 * A track info callback bound to one AudioItem. When info arrives, it removes dialog 3, clears
 * trackInfoTask and pendingItem, and fills the outer object's info fields from the item and the
 * returned TrackInfo. It then resets trackInfoScrollY to 0, sets showingTrackInfo and shows dialog
 * 2.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588188587_6790fedbde$17 implements net.ixlerel.dev28822.app708857.TrackInfoCallback {

    final net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde Audioplayer_1588188587_6790fedbde;
    final net.ixlerel.dev28822.app708857.AudioItem val$item;

    Audioplayer_1588188587_6790fedbde$17(net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde Audioplayer_1588188587_6790fedbde, net.ixlerel.dev28822.app708857.AudioItem audioitem) {
        super();
        this.Audioplayer_1588188587_6790fedbde = Audioplayer_1588188587_6790fedbde;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(net.ixlerel.dev28822.app708857.TrackInfo trackinfo) {
        Audioplayer_1588188587_6790fedbde.removeDialog(3);
        Audioplayer_1588188587_6790fedbde.trackInfoTask = null;
        Audioplayer_1588188587_6790fedbde.infoTitle = val$item.title;
        // A null TrackInfo is not an error here. Artist, album and year become empty strings
        // rather than null, and title and description still come from the item.
        if (trackinfo != null)
        {
            Audioplayer_1588188587_6790fedbde.infoArtist = trackinfo.artist;
            Audioplayer_1588188587_6790fedbde.infoAlbum = trackinfo.album;
            Audioplayer_1588188587_6790fedbde.infoYear = trackinfo.year;
        } else
        {
            Audioplayer_1588188587_6790fedbde.infoArtist = "";
            Audioplayer_1588188587_6790fedbde.infoAlbum = "";
            Audioplayer_1588188587_6790fedbde.infoYear = "";
        }
        // infoExtra is always blanked, whatever the TrackInfo holds.
        Audioplayer_1588188587_6790fedbde.infoExtra = "";
        Audioplayer_1588188587_6790fedbde.infoDescription = val$item.description;
        Audioplayer_1588188587_6790fedbde.trackInfoScrollY = 0;
        Audioplayer_1588188587_6790fedbde.showingTrackInfo = true;
        Audioplayer_1588188587_6790fedbde.pendingItem = null;
        Audioplayer_1588188587_6790fedbde.showDialog(2);
    }
}
