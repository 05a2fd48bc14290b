/*
 * Replaces dialog 3 with dialog 2 on an Audio584181. clearTrackInfoTask and clearTrackInfoItem
 * both run before any field is written, and showingTrackInfo is set just before showDialog(2).
 */
package com.drarovik.flute;

final class Audio584181ShowTrackInfoRunnable implements Runnable {

    final Audio584181 audio;
    final AudioItem item;

    Audio584181ShowTrackInfoRunnable(Audio584181 audio,
        AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as the track-info callback but with no lookup result. Only the item's title
        // and description are filled in, and the rest is blanked.
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.clearTrackInfoItem();
        // Title and description are copied from the item as they are, nulls included.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
