package com.pridarex.justinbieber.song;

/**
 * Shows info for the item without looked-up data: title and path come from the item, and every
 * other info field is empty.
 */
final class Audioplayer_1611663830_cc68f9fef2$18 implements Runnable {
	
	final Audioplayer_1611663830_cc68f9fef2 owner;
	final AudioItem item;
	
	Audioplayer_1611663830_cc68f9fef2$18(Audioplayer_1611663830_cc68f9fef2 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Audioplayer_1611663830_cc68f9fef2.access$5300(owner);
		// Here access$5500 runs before the fields are filled, whereas $17 calls it after setting
		// hasTrackInfo.
		Audioplayer_1611663830_cc68f9fef2.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audioplayer_1611663830_cc68f9fef2.access$5100(owner);
		owner.hasTrackInfo = true;
		owner.showDialog(2);
	}

}
