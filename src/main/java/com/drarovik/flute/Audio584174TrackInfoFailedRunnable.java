/*
 * Removes dialog 3 from the held Audio584174 and shows a long unable_to_get_track_info toast.
 * Toast.makeText needs a thread with a Looper, so run belongs on the main thread.
 */
package com.drarovik.flute;

import android.widget.Toast;

// Dismisses the info loading dialog and tells the user that the track info is unavailable.
final class Audio584174TrackInfoFailedRunnable implements Runnable {
	final Audio584174 activity;
	
	Audio584174TrackInfoFailedRunnable(Audio584174 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Only dialog 3 is removed; the track fields and showingTrackInfo are left as they were.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
