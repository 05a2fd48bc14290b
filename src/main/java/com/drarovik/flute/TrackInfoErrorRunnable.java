/*
 * When run, removes the activity's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.drarovik.flute;

final class TrackInfoErrorRunnable implements java.lang.Runnable {
	final Audio584197 activity;
	TrackInfoErrorRunnable(Audio584197 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		android.widget.Toast.makeText(
				activity, R.string.unable_to_get_track_info,
				android.widget.Toast.LENGTH_LONG
		).show();
	}
}
