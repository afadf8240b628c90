package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588166546_f309149b71$17 implements
		TrackInfoCallback {
	final Audioplayer_1588166546_f309149b71 this$0;
	final AudioItem val$item;

	Audioplayer_1588166546_f309149b71$17(
			Audioplayer_1588166546_f309149b71 activity,
			AudioItem audioitem) {
		this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackinfo) {
		// Clears dialog 3, fills in the track info fields and then shows dialog 2. A null
		// trackinfo leaves artist, album and year empty.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast line is always cleared, because track info does not set it here.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoReady = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
