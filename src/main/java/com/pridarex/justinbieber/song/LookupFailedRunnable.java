/*
 * Posted with runOnUiThread by handleLookupResult when a lookup has failed, as dialogs and toasts
 * are handled on the UI thread.
 */
package com.pridarex.justinbieber.song;

import android.widget.Toast;

/**
 * Removes the lookup dialog and shows a long toast. The owner's info fields are left untouched.
 */
final class LookupFailedRunnable implements Runnable {

	final Audioplayer_1611663830_cc68f9fef2 owner;
	
	LookupFailedRunnable (Audioplayer_1611663830_cc68f9fef2 activity) {
		this.owner = activity;
	}

	@Override
	public void run() {
		// Closes the waiting dialog opened in onClick.
		owner.removeDialog(Audioplayer_1611663830_cc68f9fef2.DIALOG_LOOKUP);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
