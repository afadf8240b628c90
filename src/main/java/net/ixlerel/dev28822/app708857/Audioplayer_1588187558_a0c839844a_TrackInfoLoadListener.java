package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588187558_a0c839844a_TrackInfoLoadListener implements TrackInfoCallback {

	final Audioplayer_1588187558_a0c839844a owner;
	final AudioItem item;

	Audioplayer_1588187558_a0c839844a_TrackInfoLoadListener(Audioplayer_1588187558_a0c839844a owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3: getting track info
		this.owner.removeDialog(3);

		Audioplayer_1588187558_a0c839844a.access$5400(this.owner);

		// set new track info
		this.owner.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoGenre = trackInfo.genre;
		} else {
			// With no track info the fields are cleared, not kept, so values from an earlier track
			// never show.
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		}
		this.owner.infoImageUrl = "";
		this.owner.infoDescription = this.item.description;

		Audioplayer_1588187558_a0c839844a.access$5100(this.owner);

		this.owner.trackInfoShown = true;
		// trackInfoShown is set before this call and before the dialog opens.
		Audioplayer_1588187558_a0c839844a.access$5600(this.owner);

		// dialog 2: track info
		this.owner.showDialog(2);
	}
}
