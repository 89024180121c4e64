/*
 * Passes each lookup result, with the item it was for, to the owner's static handler, and keeps
 * the reported art URL on the owner.
 */
package com.pridarex.justinbieber.song;

/**
 * Lookup listener bound to one owner activity and one audio item.
 */
final class TrackLookupListener implements TrackLookup.Listener {

	final Audioplayer_1611663830_cc68f9fef2 owner;
	final AudioItem item;
	
	TrackLookupListener(Audioplayer_1611663830_cc68f9fef2 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public void onResult(TrackLookupResult response) {
		Audioplayer_1611663830_cc68f9fef2.handleLookupResult(owner, item, response);
	}

	/**
	 * TrackLookup sends NO_ART only with a null URL, so a lookup without art clears any URL left
	 * on the owner by an earlier one.
	 */
	@Override
	public void onStatus(String albumArtUrl, int artBitmapByteCount) {
		// Only the counts NO_ART and ART_SAVED store the URL on the owner. Any other count leaves
		// it unchanged.
		if ((artBitmapByteCount == TrackLookup.NO_ART) || (artBitmapByteCount == TrackLookup.ART_SAVED))
			owner.albumArtUrl = albumArtUrl;
	}

}
