/*
 * Shows the track-info dialog using only the item's own title and description. It removes dialog
 * 3, clears the pending task and item, resets scrolling, and sets showingTrackInfo before it shows
 * dialog 2.
 */
package com.drarovik.flute;

final class Audio584184ShowTrackInfoRunnable
        implements Runnable {
    final Audio584184 activity;

    final AudioItem item;

    Audio584184ShowTrackInfoRunnable(final Audio584184 activity,
                                     final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.clearTrackInfoTask();

        activity.clearTrackInfoItem();

        activity.trackInfoTitle = item.title;
        // These fields are blanked so that values from a track shown earlier do not appear in the
        // dialog.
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
