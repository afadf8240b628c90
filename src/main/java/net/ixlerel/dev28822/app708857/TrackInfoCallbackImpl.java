package net.ixlerel.dev28822.app708857;

/**
 * Callback that receives track info for one audio item and loads it into the owning activity's
 * track fields.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audioplayer_1588168222_2a6622f454 owner;
    final AudioItem audioItem;

    TrackInfoCallbackImpl(Audioplayer_1588168222_2a6622f454 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 and clears trackInfoTask and pendingItem before filling the fields,
        // then shows dialog 2 last.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackTitle = audioItem.title;
        // A null trackInfo sets artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Details are always blank; scroll position goes back to the top.
        owner.trackDetails = "";
        owner.trackDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
