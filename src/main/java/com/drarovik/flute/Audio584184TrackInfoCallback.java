/*
 * Receives looked-up track info for an item and shows it in dialog 2, after removing dialog 3 and
 * clearing the pending task. Title and description always come from the item; artist, album and
 * year come from the info.
 */
package com.drarovik.flute;

final class Audio584184TrackInfoCallback
        implements TrackInfoCallback {
    final Audio584184 activity;

    final AudioItem item;

    Audio584184TrackInfoCallback(final Audio584184 activity,
                                 final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);

        activity.clearTrackInfoTask();

        activity.trackInfoTitle = item.title;

        // A null result still opens the dialog, with the looked-up fields empty, instead of being
        // reported as a failure.
        if (info == null) {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        else {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }

        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        activity.resetTrackInfoScroll();

        activity.showingTrackInfo = true;
        activity.clearTrackInfoItem();

        activity.showDialog(2);
    }
}
