/*
 * Applies a finished track-info lookup for one AudioItem to an Audio584183. Dialog 3 goes and
 * clearTrackInfoTask runs. Title and description come from the track, and artist, album and year
 * come from trackInfo. Then clearTrackInfoItem runs and dialog 2 opens.
 */
package com.drarovik.flute;

/**
 * Shows the track info once it has been retrieved.
 */
final class Audio584183TrackInfoCallback implements TrackInfoCallback {
    final Audio584183 owner;
    final AudioItem track;

    Audio584183TrackInfoCallback(final Audio584183 owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);

        owner.clearTrackInfoTask();

        owner.trackInfoTitle = track.title;
        // With no track info, the artist, album and year become empty strings so the dialog never
        // shows values from an earlier track.
        if (trackInfo != null) {
            // A non-null trackInfo is copied field by field without checks, so a null album there
            // leaves trackInfoAlbum null.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum  = trackInfo.album;
            owner.trackInfoYear   = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum  = "";
            owner.trackInfoYear   = "";
        }
        // Always cleared for this kind of track info.
        owner.trackInfoShoutcast = "";
        // The description always comes from the track, never from trackInfo.
        owner.trackInfoDescription = track.description;

        owner.resetTrackInfoScroll();

        // Set before showDialog(2) so the flag is already true when the dialog is built.
        owner.showingTrackInfo = true;

        owner.clearTrackInfoItem();
        owner.showDialog(2);
    }
}
