/*
 * Shows the details dialog for one item without fetching anything. It closes the loading dialog,
 * drops the pending task and item, and fills the activity's track fields from the item. Artist,
 * album, year and Shoutcast text are left empty. Then it opens the dialog.
 */
package com.drarovik.flute;

// Shows the details of an audio item whose artist, album and year are unknown.
final class Audio584174ShowTrackInfoRunnable implements Runnable {
	final Audio584174 activity;
	final AudioItem item;
	
	Audio584174ShowTrackInfoRunnable(Audio584174 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dismiss the info loading dialog.
		activity.removeDialog(3);
		
		activity.clearTrackInfoTask();
		
		// Clear the item whose track info was being fetched.
		activity.clearTrackInfoItem();
		
		activity.trackInfoTitle = item.title;
		
		// We don't know the artist, album or year
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// The Shoutcast text is also blanked, so nothing from a previously shown track carries
		// over.
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = item.description;
		
		// The scroll is reset only once all track fields hold their final values.
		activity.resetTrackInfoScroll();
		
		activity.showingTrackInfo = true;
		
		// Show the details dialog.
		activity.showDialog(2);
	}
}
