package com.pridarex.justinbieber.song;

/**
 * Fills the owner's info fields for one item from looked-up track data.
 */
final class Audioplayer_1611663830_cc68f9fef2$17 implements TrackInfoCallback {

	final Audioplayer_1611663830_cc68f9fef2 owner;
	final AudioItem item;
	
	Audioplayer_1611663830_cc68f9fef2$17(Audioplayer_1611663830_cc68f9fef2 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1611663830_cc68f9fef2.access$5300(owner);
		owner.infoTitle = item.title;
		// A null result leaves artist, album and year empty. Title and path always come from the
		// item, and the comment is always cleared.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audioplayer_1611663830_cc68f9fef2.access$5100(owner);
		owner.hasTrackInfo = true;
		Audioplayer_1611663830_cc68f9fef2.access$5500(owner);
		// All fields and hasTrackInfo are set before the dialog is shown.
		owner.showDialog(2);
	}
	
}
