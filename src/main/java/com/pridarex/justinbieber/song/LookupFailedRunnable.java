package com.pridarex.justinbieber.song;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The owner's info fields are left untouched.
 */
final class Audioplayer_1611663830_cc68f9fef2$19 implements Runnable {

	final Audioplayer_1611663830_cc68f9fef2 owner;
	
	Audioplayer_1611663830_cc68f9fef2$19 (Audioplayer_1611663830_cc68f9fef2 activity) {
		this.owner = activity;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
