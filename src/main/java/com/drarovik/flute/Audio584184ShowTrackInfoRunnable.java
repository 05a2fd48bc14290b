package com.drarovik.flute;

/**
 * Shows track info using only the item's own title and description, with every looked-up field
 * cleared.
 */
final class Audio584184ShowTrackInfoRunnable
        implements Runnable {
    final Audio584184 outer;

    final AudioItem item;

    Audio584184ShowTrackInfoRunnable(final Audio584184 _this,
                                     final AudioItem item) {
        this.outer = _this;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.clearTrackInfo();

        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.applyTrackInfoLayout();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
