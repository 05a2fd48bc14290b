/*
 * Receives looked-up track info, removes dialog 3, clears the activity's track-info task, fills
 * title and description from the item and artist, album and year from the info, then clears the
 * item and shows dialog 2.
 */
package com.drarovik.flute;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio584197 activity;
	final AudioItem item;
	TrackInfoLoadedCallback(Audio584197 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// A null info leaves artist, album and year empty, the same as the fallback runnable.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearTrackInfoItem();
		activity.showDialog(2);
	}
}
