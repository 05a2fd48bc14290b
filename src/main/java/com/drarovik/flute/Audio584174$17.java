package com.drarovik.flute;

// Receives the track info of an audio item and shows it.
final class Audio584174$17 implements TrackInfoListener {
	final Audio584174 activity;
	final AudioItem item;
	
	Audio584174$17(Audio584174 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		// Dismiss the info loading dialog.
		activity.removeDialog(3);
		
		// Listeners are removed before any track field is written.
		Audio584174.unregisterInfoListeners(activity);
		
		// Path and type always come from the item, never from the result.
		activity.trackPath = item.path;
		
		// Without a result the strings are emptied.
		if (result != null) {
			activity.trackTitle = result.title;
			activity.trackArtist = result.artist;
			activity.trackAlbum = result.album;
		} else {
			activity.trackTitle = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";
		}
		// The comment is emptied even when a result is present.
		activity.trackComment = "";
		
		activity.trackType = item.type;
		
		// Posted only after every track field is set and before infoLoaded turns true.
		Audio584174.postTrackInfoMessage(activity);
		
		activity.infoLoaded = true;
		
		// Stop refreshing the display.
		Audio584174.stopRefreshingDisplay(activity);
		
		// Show the details dialog.
		activity.showDialog(2);
	}
}
