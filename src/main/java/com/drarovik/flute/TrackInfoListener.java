package com.drarovik.flute;

final class TrackInfoListener implements StreamMetadataTask.AudioListener {
	final Audio584197 activity;
	final AudioItem item;
	TrackInfoListener(Audio584197 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -1 and -3 keep the URL, in lastFailedUrl. Other errors are dropped.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastFailedUrl = url;
		}
	}
}
