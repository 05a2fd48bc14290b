/*
 * Fills the track-info fields from the item alone: removes dialog 3, clears the activity's
 * track-info task and item, keeps the item's title and description, blanks artist, album, year and
 * Shoutcast, then shows dialog 2.
 */
package com.drarovik.flute;

final class TrackInfoFallbackRunnable implements java.lang.Runnable {
	final Audio584197 activity;
	final AudioItem item;
	TrackInfoFallbackRunnable(Audio584197 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.clearTrackInfoItem();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
