package com.drarovik.flute;

// Shows the details of an audio item whose title, artist and album are unknown.
final class Audio584174$18 implements Runnable {
	final Audio584174 activity;
	final AudioItem item;
	
	Audio584174$18(Audio584174 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dismiss the info loading dialog.
		activity.removeDialog(3);
		
		Audio584174.unregisterInfoListeners(activity);
		
		// Stop refreshing the display.
		Audio584174.stopRefreshingDisplay(activity);
		
		activity.trackPath = item.path;
		
		// We don't know the title, artist or album
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackComment = "";
		
		activity.trackType = item.type;
		
		// Posted only once all track fields hold their final values.
		Audio584174.postTrackInfoMessage(activity);
		
		activity.infoLoaded = true;
		
		// Show the details dialog.
		activity.showDialog(2);
	}
}
