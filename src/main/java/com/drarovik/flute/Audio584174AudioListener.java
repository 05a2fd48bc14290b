package com.drarovik.flute;

// Receives the content info of an audio item, or the description of an error.
final class Audio584174AudioListener implements StreamMetadataTask.AudioListener {
	final Audio584174 activity;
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
	public final void onError(String description, int code) {
		// Only errors -3 and -1 keep their description as the error message.
		if (code == -3 || code == -1) {
			// Other codes leave errorMessage unchanged.
			activity.lastFailedUrl = description;
		}
	}
}
