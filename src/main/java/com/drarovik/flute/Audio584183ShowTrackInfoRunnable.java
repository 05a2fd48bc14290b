/*
 * Displays dialog 2 on an Audio584183 using only the AudioItem, after removing dialog 3 and
 * clearing both the pending task and the pending item. Unlike Audio584183TrackInfoCallback,
 * clearTrackInfoItem runs before the fields are written, not after.
 */
package com.drarovik.flute;

final class Audio584183ShowTrackInfoRunnable implements Runnable {

    final Audio584183 owner;
    final AudioItem track;

    Audio584183ShowTrackInfoRunnable(final Audio584183 owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        // no track info available
        owner.removeDialog(3);

        owner.clearTrackInfoTask();
        owner.clearTrackInfoItem();

        // Same fields as the null case in onTrackInfo: only title and description come from the
        // track, the rest are cleared.
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum  = "";
        owner.trackInfoYear   = "";
        owner.trackInfoShoutcast = "";
        // Title and description are copied unchecked, so a null in the track stays null in the
        // owner.
        owner.trackInfoDescription = track.description;

        owner.resetTrackInfoScroll();

        // Set before showDialog(2) so the flag is already true when the dialog is built.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
