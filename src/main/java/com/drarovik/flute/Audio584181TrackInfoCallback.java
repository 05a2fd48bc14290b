/*
 * Applies a finished track-info lookup for one AudioItem to an Audio584181 and shows dialog 2. The
 * order is fixed: remove dialog 3, clear the task, fill every field, set showingTrackInfo, clear
 * the item, then show the dialog.
 */
package com.drarovik.flute;

final class Audio584181TrackInfoCallback implements TrackInfoCallback {

    final Audio584181 audio;
    final AudioItem item;

    Audio584181TrackInfoCallback(Audio584181 audio,
        AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item.
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year instead of failing.
        if (trackInfo != null) {
            // The fields of a non-null trackInfo are copied unchecked, nulls included.
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is blanked on every call, whether or not trackInfo is null.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearTrackInfoItem();
        audio.showDialog(2);
    }

}
