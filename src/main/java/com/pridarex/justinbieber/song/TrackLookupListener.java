package com.pridarex.justinbieber.song;

/**
 * Lookup listener bound to one owner activity and one audio item.
 */
final class Audioplayer_1611663830_cc68f9fef2$16 implements TrackLookup.Listener {

	final Audioplayer_1611663830_cc68f9fef2 owner;
	final AudioItem item;
	
	Audioplayer_1611663830_cc68f9fef2$16(Audioplayer_1611663830_cc68f9fef2 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public void onResult(TrackLookupResult response) {
		Audioplayer_1611663830_cc68f9fef2.access$3300(owner, item, response);
	}

	@Override
	public void onStatus(String albumArtUrl, int artBitmapByteCount) {
		// Only byte counts of -3 and -1 store the URL on the owner. Any other count leaves it
		// unchanged.
		if ((artBitmapByteCount == -3) || (artBitmapByteCount == -1))
			owner.albumArtUrl = albumArtUrl;
	}

}
