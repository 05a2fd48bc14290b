package com.drarovik.flute;

// Shows the details of an audio item whose title, artist and album are unknown.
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
		
		activity.clearTrackInfo();
		
		// Stop refreshing the display.
		activity.prepareTrackInfoDialog();
		
		activity.trackInfoTitle = item.title;
		
		// We don't know the title, artist or album
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = item.description;
		
		// Posted only once all track fields hold their final values.
		activity.applyTrackInfoLayout();
		
		activity.showingTrackInfo = true;
		
		// Show the details dialog.
		activity.showDialog(2);
	}
}
