package com.drarovik.flute;

/**
 * Fills the track info fields from a lookup result and then shows dialog 2.
 */
final class Audio584184TrackInfoCallback
        implements TrackInfoCallback {
    final Audio584184 outer;

    final AudioItem item;

    Audio584184TrackInfoCallback(final Audio584184 _this,
                                 final AudioItem item) {
        outer = _this;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);

        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;

        // A null result clears artist, album and year so no values from an earlier track remain.
        if (info == null) {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        else {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }

        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        outer.applyTrackInfoLayout();

        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();

        outer.showDialog(2);
    }
}
