/*
 * Closes the lookup dialog and any earlier info dialog, fills the owner's info fields from the
 * item alone, refreshes the info text and shows the track info dialog.
 */
package com.pridarex.justinbieber.song;

/**
 * Shows info for the item without looked-up data: title and path come from the item, and every
 * other info field is empty.
 */
final class ShowItemInfoRunnable implements Runnable {
	
	final Audioplayer_1611663830_cc68f9fef2 owner;
	final AudioItem item;
	
	ShowItemInfoRunnable(Audioplayer_1611663830_cc68f9fef2 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public void run() {
		// removeDialog discards the lookup dialog rather than only hiding it, so it is not brought
		// back later.
		owner.removeDialog(Audioplayer_1611663830_cc68f9fef2.DIALOG_LOOKUP);
		Audioplayer_1611663830_cc68f9fef2.removeTrackInfoDialog(owner);
		// Here loadAlbumArt runs before the fields are filled, whereas ShowTrackInfoCallback calls it
		// after setting hasTrackInfo.
		Audioplayer_1611663830_cc68f9fef2.loadAlbumArt(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audioplayer_1611663830_cc68f9fef2.updateInfoText(owner);
		// The flag is set after updateInfoText and before showDialog, so it is already true when
		// the dialog is shown.
		owner.hasTrackInfo = true;
		owner.showDialog(Audioplayer_1611663830_cc68f9fef2.DIALOG_TRACK_INFO);
	}

}
