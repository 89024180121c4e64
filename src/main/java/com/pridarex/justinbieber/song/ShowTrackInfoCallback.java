/*
 * Runs when a lookup delivers its result. It closes the lookup dialog and the old info dialog,
 * copies the tags or empty strings into the owner's info fields, refreshes the info text, loads
 * the art and shows the info dialog. TrackInfo already turns missing tags into empty strings, so
 * the tag fields set here are never null.
 */
package com.pridarex.justinbieber.song;

/**
 * Fills the owner's info fields for one item from looked-up track data.
 */
final class ShowTrackInfoCallback implements TrackInfoCallback {

	final Audioplayer_1611663830_cc68f9fef2 owner;
	final AudioItem item;
	
	ShowTrackInfoCallback(Audioplayer_1611663830_cc68f9fef2 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// The lookup dialog is removed first, so it is gone even when the lookup found nothing.
		owner.removeDialog(Audioplayer_1611663830_cc68f9fef2.DIALOG_LOOKUP);
		Audioplayer_1611663830_cc68f9fef2.removeTrackInfoDialog(owner);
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
		Audioplayer_1611663830_cc68f9fef2.updateInfoText(owner);
		owner.hasTrackInfo = true;
		Audioplayer_1611663830_cc68f9fef2.loadAlbumArt(owner);
		// All fields and hasTrackInfo are set before the dialog is shown.
		owner.showDialog(Audioplayer_1611663830_cc68f9fef2.DIALOG_TRACK_INFO);
	}
	
}
