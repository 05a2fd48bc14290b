/*
 * Completes a track-info fetch for one item. It writes the activity's track fields, taking artist,
 * album and year from the TrackInfo when one arrives, then opens the details dialog. Unlike the
 * runnable, it clears the pending item only after showingTrackInfo is set.
 */
package com.drarovik.flute;

// Receives the track info of an audio item and shows it.
final class Audio584174TrackInfoCallback implements TrackInfoCallback {
	final Audio584174 activity;
	final AudioItem item;
	
	Audio584174TrackInfoCallback(Audio584174 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dismiss the info loading dialog.
		activity.removeDialog(3);
		
		// The finished fetch task is dropped before any track field is written.
		activity.clearTrackInfoTask();
		
		// Title and description always come from the item, never from the result.
		activity.trackInfoTitle = item.title;
		
		// Without a result the strings are emptied.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			// Fields of a non-null result are assigned directly, so a null artist, album or year
			// stays null rather than becoming an empty string.
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast text is emptied even when a result is present.
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = item.description;
		
		// The scroll is reset only after every track field is set and before showingTrackInfo turns true.
		activity.resetTrackInfoScroll();
		
		activity.showingTrackInfo = true;
		
		// Clear the item whose track info was being fetched.
		activity.clearTrackInfoItem();
		
		// Show the details dialog.
		activity.showDialog(2);
	}
}
