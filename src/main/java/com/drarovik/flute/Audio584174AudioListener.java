/*
 * Links a StreamMetadataTask to the Audio584174 activity for one audio item. Loaded metadata goes
 * to showTrackInfo along with that item. A failure can only set lastFailedUrl.
 */
package com.drarovik.flute;

// Receives the content info of an audio item, or the URL whose status page could not be read.
final class Audio584174AudioListener implements StreamMetadataTask.AudioListener {
	final Audio584174 activity;
	/**
	 * The item is fixed at construction, so each metadata request needs its own listener.
	 */
	final AudioItem item;
	
	Audio584174AudioListener(Audio584174 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata contentInfo) {
		// The item is passed on unchanged with the loaded info.
		activity.showTrackInfo(item, contentInfo);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only errors -3 and -1 record the failing URL.
		if (code == -3 || code == -1) {
			// Other codes leave lastFailedUrl unchanged.
			activity.lastFailedUrl = url;
		}
	}
}
